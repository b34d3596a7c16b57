/*
 * Holds one process-wide instance, created on the first instance() call, whose public activity
 * field callers assign and read directly.
 */
package com.drarito.app.mp3wav.cache;

import com.drarito.app.mp3wav.HomeActivity;

public class HomeActivityContext {
    static HomeActivityContext obj = null;
    public HomeActivity activity;

    private HomeActivityContext() {
        //prevent class from creating multiple objects
    }

    public static HomeActivityContext instance() {
        if (obj == null) {
            obj = new HomeActivityContext();
        }
        return obj;
    }
}

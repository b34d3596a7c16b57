/*
 * Holds one process-wide instance, created on the first instance() call, that carries a mutable
 * list of Conversion records shared between callers.
 */
package com.drarito.app.mp3wav.cache;

import com.drarito.app.mp3wav.model.Conversion;

import java.util.ArrayList;

public class ConversionsList {
    static ConversionsList obj = null;
    public ArrayList<Conversion> conversion = new ArrayList<>();

    private ConversionsList()
    {
        //prevent class from creating multiple objects
    }

    public static ConversionsList instance()
    {
        if(obj == null)
        {
            obj = new ConversionsList();
        }
        return obj;
    }
}

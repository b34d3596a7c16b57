/*
 * Holds one process-wide instance, created on the first instance() call, whose mutable position
 * field defaults to -1.
 */
package com.drarito.app.mp3wav.cache;

public class ConversionPosition {
    static ConversionPosition obj = null;
    public int position = -1;

    private ConversionPosition()
    {
        //prevent class from creating multiple objects
    }

    public static ConversionPosition instance()
    {
        if(obj == null)
        {
            obj = new ConversionPosition();
        }
        return obj;
    }
}

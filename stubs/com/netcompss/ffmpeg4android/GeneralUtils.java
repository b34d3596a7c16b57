package com.netcompss.ffmpeg4android;

import android.net.Uri;

/**
 * Stand-in for ffmpeg4android's GeneralUtils (that library is not served): only the member the app
 * calls.
 */
public class GeneralUtils {

    /** Splits a command at its spaces and Uri-decodes each part, so an encoded path stays whole. */
    public static String[] utilConvertToComplex(String command) {
        String[] args = command.trim().split(" +");
        for (int i = 0; i < args.length; i++) {
            args[i] = Uri.decode(args[i]);
        }
        return args;
    }
}

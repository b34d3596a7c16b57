package com.netcompss.loader;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for ffmpeg4android's LoadJNI (that library is not served): runs the machine's ffmpeg
 * (Debian's ffmpeg package) instead of the bundled native one.
 */
public class LoadJNI {

    /** Written to the log once ffmpeg has ended, whatever its result. */
    public static final String END = "ffmpeg exited with code ";

    /**
     * Runs ffmpeg with args (args[0] is "ffmpeg"), its output going to a fresh workFolder + "vk.log"
     * as it runs, and returns when it ends; throws when ffmpeg fails.
     */
    public void run(String[] args, String workFolder, Context context) throws IOException, InterruptedException {
        File log = new File(workFolder + "vk.log");
        Process process = new ProcessBuilder(args)
                .redirectErrorStream(true)
                .redirectOutput(log)
                .redirectInput(new File("/dev/null"))
                .start();
        int code = process.waitFor();
        try (FileWriter writer = new FileWriter(log, true)) {
            writer.write("\n" + END + code + "\n");
        }
        if (code != 0) {
            throw new IOException(END + code);
        }
    }
}

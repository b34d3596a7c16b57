package com.netcompss.ffmpeg4android;

import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ffmpeg4android's ProgressCalculator (that library is not served): reads the progress
 * of the ffmpeg run that LoadJNI logs to vk.log.
 */
public class ProgressCalculator {

    static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.?\\d*)");
    static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.?\\d*)");

    String logPath;
    // the log of a run that had already ended when this calculator was readied; it counts as 0
    String endedLog;

    public ProgressCalculator(String logPath) {
        this.logPath = logPath;
        initCalcParamsForNextInter();
    }

    /** Readies the calculator for the next run: a log that has ended by now is an old run's. */
    public void initCalcParamsForNextInter() {
        String log = readLog();
        endedLog = log.contains(LoadJNI.END) ? log : null;
    }

    /** The percent done: 0 before ffmpeg reports, 100 once it has ended. */
    public int calcProgress() {
        String log = readLog();
        if (log.equals(endedLog)) {
            return 0;
        }
        if (log.contains(LoadJNI.END)) {
            return 100;
        }
        Matcher duration = DURATION.matcher(log);
        Matcher time = TIME.matcher(log);
        double done = -1;
        while (time.find()) {
            done = seconds(time);
        }
        if (!duration.find() || done < 0) {
            return 0;
        }
        double total = seconds(duration);
        return total <= 0 ? 0 : (int) Math.min(99, done * 100 / total);
    }

    static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }

    String readLog() {
        try {
            return new String(Files.readAllBytes(new File(logPath).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}

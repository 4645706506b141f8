package com.ixsanor.tv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Subtitle timing shifts for downloaded SRT files. */
final class SrtOffset {
    static final int LIMIT_MS = 30_000;
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{3})");

    private SrtOffset() {}

    static int bound(int ms) {
        return Math.max(-LIMIT_MS, Math.min(LIMIT_MS, ms));
    }

    /** For example 500 gives "+0.5 s" and -1500 gives "-1.5 s". */
    static String display(int ms) {
        return String.format(Locale.US, "%+.1f s", ms / 1000.0);
    }

    /**
     * Writes a copy of the SRT into dir with every cue time moved by ms (times stop at zero) and
     * returns it. The source file is left as it is, so shifts never add up.
     */
    static File shifted(File file, File dir, int ms) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(text.length());
        for (String line : text.split("\n", -1)) {
            if (line.contains("-->")) {
                Matcher m = TIME.matcher(line);
                StringBuffer shiftedLine = new StringBuffer();
                while (m.find()) {
                    long time = ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
                            + Long.parseLong(m.group(3))) * 1000 + Long.parseLong(m.group(4));
                    time = Math.max(0L, time + ms);
                    m.appendReplacement(shiftedLine, String.format(Locale.US, "%02d:%02d:%02d,%03d",
                            time / 3_600_000, time / 60_000 % 60, time / 1000 % 60, time % 1000));
                }
                m.appendTail(shiftedLine);
                line = shiftedLine.toString();
            }
            out.append(line).append('\n');
        }
        String base = file.getName().replaceAll("(?i)\\.srt$", "");
        File target = new File(dir, base + ".shift" + (ms < 0 ? "m" : "p") + Math.abs(ms) + ".srt");
        Files.write(target.toPath(), out.substring(0, out.length() - 1).getBytes(StandardCharsets.UTF_8));
        return target;
    }
}

/*
 * Writes one stopwatch reading to a new text file under rainbowtimer/saved-stopwatches in the game
 * directory and returns its path. The file name combines the current local time with a sanitized
 * label, and uniquePath adds a counter so an earlier export is not overwritten.
 */
package de.eltetix.rainbowtimer.storage;

import de.eltetix.rainbowtimer.timer.TimerFormatter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class StopwatchFileExporter {
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    private StopwatchFileExporter() { }

    /**
     * I/O errors from creating the directory or writing the file propagate to the caller; a
     * negative elapsed time is written as 0 in the milliseconds line.
     */
    public static Path save(long elapsedMillis, boolean running, String label) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        String safeLabel = sanitize(label);
        String fileName = "stopwatch-" + FILE_TIME.format(now)
                + (safeLabel.isEmpty() ? "" : "-" + safeLabel)
                + ".txt";
        Path directory = GamePaths.gameDirectory().resolve("rainbowtimer").resolve("saved-stopwatches");
        Files.createDirectories(directory);

        Path target = uniquePath(directory.resolve(fileName));
        List<String> lines = new ArrayList<>();
        lines.add("RainbowTimer Stopwatch Save");
        lines.add("Version: 1.6.6");
        lines.add("Saved at: " + DISPLAY_TIME.format(now));
        lines.add("Time: " + TimerFormatter.format(elapsedMillis));
        lines.add("Elapsed milliseconds: " + Math.max(0L, elapsedMillis));
        lines.add("Running while saved: " + running);
        Files.write(target, lines, StandardCharsets.UTF_8);
        return target;
    }

    /**
     * Inserts a counter before the extension, e.g. a.txt becomes a-2.txt, then a-3.txt; after
     * index 9999 it returns base-copy plus the extension.
     */
    private static Path uniquePath(Path target) {
        if (!Files.exists(target)) {
            return target;
        }
        String name = target.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? "" : name.substring(dot);
        for (int index = 2; index < 10_000; index++) {
            Path candidate = target.resolveSibling(base + "-" + index + extension);
            if (!Files.exists(candidate)) {
                return candidate;
            }
        }
        return target.resolveSibling(base + "-copy" + extension);
    }

    /**
     * Strips edge quotes, turns each run of other characters into one hyphen, trims edge hyphens
     * and cuts to 40 characters, e.g. ' "My run #1" ' becomes My-run-1. Umlauts and ß are kept.
     */
    private static String sanitize(String label) {
        if (label == null || label.isBlank()) {
            return "";
        }
        String safe = label.trim()
                .replaceAll("^[\\\"\']+|[\\\"\']+$", "")
                .replaceAll("[^a-zA-Z0-9äöüÄÖÜß_-]+", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");
        if (safe.length() > 40) {
            safe = safe.substring(0, 40);
        }
        return safe;
    }
}

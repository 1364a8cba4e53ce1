package de.eltetix.rainbowtimer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FmlClientMain;

/** Starts the NeoForge mod through the stand-in FML main and drives it as the console does. */
final class NeoGame {
    /**
     * clean() deletes everything under this directory, so it refuses to run unless the directory
     * is named test-run.
     */
    static final Path DIR = Path.of("").toAbsolutePath();
    static Minecraft mc;

    private NeoGame() {
    }

    /** Empties the game directory, writes the given files (path, text, path, text...), then launches. */
    static Minecraft start(String... files) throws IOException {
        clean();
        // files alternates path and text; an odd count throws ArrayIndexOutOfBoundsException on
        // the last pair.
        for (int i = 0; i < files.length; i += 2) write(files[i], files[i + 1]);
        // Kept static so act and hudText drive the most recently launched game.
        mc = FmlClientMain.launch();
        return mc;
    }

    static void clean() throws IOException {
        if (!DIR.getFileName().toString().equals("test-run")) throw new IllegalStateException("not in test-run: " + DIR);
        try (Stream<Path> all = Files.walk(DIR)) {
            // Reverse order puts children before their parent, so each directory is empty when it
            // is deleted; DIR itself stays.
            for (Path path : all.sorted(Comparator.reverseOrder()).toList()) if (!path.equals(DIR)) Files.delete(path);
        }
    }

    static void write(String file, String text) throws IOException {
        Path path = DIR.resolve(file);
        // Creates folders such as config/, which an emptied directory no longer has.
        Files.createDirectories(path.getParent());
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }

    static String read(String file) throws IOException {
        return Files.readString(DIR.resolve(file), StandardCharsets.UTF_8);
    }

    /** The saved main timer of the one world or server profile played so far. */
    static String savedTimer() throws IOException {
        try (Stream<Path> files = Files.list(DIR.resolve("config/rainbowtimer-timers"))) {
            // Profile files are named by 64 hex characters; with none, orElseThrow throws
            // NoSuchElementException.
            return Files.readString(files.filter(path -> path.getFileName().toString().matches("[0-9a-f]{64}\\.properties"))
                    .findFirst().orElseThrow());
        }
    }

    /** Runs console actions and returns what they printed, one line each. */
    static String act(String... actions) {
        // Only lines printed after this point are returned, so earlier output never leaks into the
        // result.
        int from = mc.printed.size();
        for (String action : actions) mc.action(action);
        return String.join("\n", mc.printed.subList(from, mc.printed.size()));
    }

    /** Asserts that the printed text holds each of the expected pieces. */
    static void assertShows(String out, String... expected) {
        for (String piece : expected) assertTrue(out.contains(piece), () -> "missing " + piece + " in\n" + out);
    }

    /** The characters the HUD drew with a shadow (each one once), in drawing order. */
    static String hudText() {
        // Keeps the text between the first and last quote, so quotes inside the drawn text
        // survive.
        return act("hud").lines().filter(line -> line.contains(" shadow \""))
                .map(line -> line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'))).collect(Collectors.joining());
    }

    /** The client config toml with the given "key = value" lines set in their sections. */
    static String clientToml(String display, String colors, String sounds) {
        // Empty arguments still give their section header, so a test can fill only one section.
        return "[display]\n" + display + "\n[colors]\n" + colors + "\n[sounds]\n" + sounds + "\n";
    }
}

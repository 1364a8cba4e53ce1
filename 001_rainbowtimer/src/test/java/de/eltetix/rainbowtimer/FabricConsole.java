package de.eltetix.rainbowtimer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.launch.FabricClientMain;
import net.minecraft.client.Minecraft;

/**
 * Starts the Fabric mod through the stand-in loader in a clean game directory (the working
 * directory) and drives it with console actions. Each test class runs in its own JVM.
 */
final class FabricConsole {
    /**
     * Set by start and shared by every helper; null until start runs.
     */
    static Minecraft minecraft;

    private FabricConsole() {}

    /** Cleans the game directory, writes the given files (path, text, path, text, ...) and starts the client. */
    static void start(String... files) throws IOException {
        // Starting from nothing keeps files from an earlier run out of this class.
        clean();
        write(files);
        minecraft = FabricClientMain.launch();
    }

    static void clean() throws IOException {
        // Only these four entries are removed; anything else in the working directory stays.
        for (String name : new String[] {"config", "saves", "rainbowtimer", "options.txt"}) {
            if (!Files.exists(Path.of(name))) continue;
            try (Stream<Path> paths = Files.walk(Path.of(name))) {
                // Reverse order deletes children before their folder, since Files.delete fails on
                // a non-empty directory.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
    }

    static void write(String... files) throws IOException {
        // Takes pairs of path and text; an odd count throws ArrayIndexOutOfBoundsException on the
        // last path.
        for (int i = 0; i < files.length; i += 2) {
            Path path = Path.of(files[i]);
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            // Writes UTF-8 and replaces any existing file.
            Files.writeString(path, files[i + 1]);
        }
    }

    static String read(String path) throws IOException {
        return Files.readString(Path.of(path));
    }

    /** The timer file of a world or server profile: its key hashed with SHA-256. */
    static String profileFile(String key) throws Exception {
        // The key is hashed as UTF-8 bytes, e.g. "world:Test", and the file name is 64 lowercase
        // hex characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return "config/rainbowtimer-timers/" + HexFormat.of().formatHex(hash) + ".properties";
    }

    /** Runs console actions and returns what they printed. */
    static String run(String... actions) {
        // Only lines printed from here on are returned; earlier output stays in printed.
        int from = minecraft.printed.size();
        for (String action : actions) minecraft.action(action);
        return String.join("\n", minecraft.printed.subList(from, minecraft.printed.size()));
    }

    /** Runs the README's start command in a new JVM, with the given console input; returns its output. */
    static String console(String input) throws IOException, InterruptedException {
        // Uses the same JDK and classpath as the test JVM, with FabricClientMain as the main
        // class.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), FabricClientMain.class.getName())
                .redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of input after the given text.
        process.getOutputStream().close();
        // Reads all output, stderr included, before waiting, so a full pipe cannot stall the
        // child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // exitValue is read only after waitFor reports the exit.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, output);
        return output;
    }

    /** Asserts that the output holds each expected text, in this order. */
    static void check(String output, String... expected) {
        int at = 0;
        for (String text : expected) {
            int found = output.indexOf(text, at);
            assertTrue(found >= 0, () -> "Missing \"" + text + "\" (in this order) in:\n" + output);
            // The next search starts after this match, so a text listed twice must appear twice.
            at = found + text.length();
        }
    }

    /** Asserts that the text holds each expected part, in any order. */
    static void has(String text, String... expected) {
        for (String part : expected) assertTrue(text.contains(part), () -> "Missing \"" + part + "\" in:\n" + text);
    }

    /** Asserts that the output holds none of the texts. */
    static void checkNot(String output, String... unexpected) {
        for (String text : unexpected) assertTrue(!output.contains(text), () -> "Unexpected \"" + text + "\" in:\n" + output);
    }
}

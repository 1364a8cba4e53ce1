/*
 * Copies the main config file to a fixed backup name beside it, once only: nothing happens if the
 * config is missing or the backup already exists, and a copy failure is only logged.
 */
package de.eltetix.rainbowtimer.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class ConfigMigration {
    private ConfigMigration() { }

    public static void backupVersion14Config() {
        Path configFile = GamePaths.gameDirectory()
                .resolve("config")
                .resolve("rainbowtimer.properties");
        Path backup = configFile.resolveSibling("rainbowtimer.properties.v1.4.0.bak");
        if (!Files.isRegularFile(configFile) || Files.exists(backup)) {
            return;
        }

        try {
            Files.copy(configFile, backup, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException exception) {
            System.err.println("[RainbowTimer] Config-Sicherung konnte nicht erstellt werden: " + exception.getMessage());
        }
    }
}

/*
 * Stores the independent stopwatch and countdown per profile, each in a properties file named from
 * a hash of the profile key, plus one shared marker file recording that the older single file has
 * been handled. activate switches profiles: it saves the outgoing timers, then reads the new
 * profile's file or seeds it from an alias file, the legacy file or defaults. The active key, name
 * and file are shared state set by activate and cleared by deactivate. Every write goes through
 * storeAtomically, which keeps a .bak copy that readWithBackup falls back to.
 */
package de.eltetix.rainbowtimer.storage;

import de.eltetix.rainbowtimer.feature.SavedCountdown;
import de.eltetix.rainbowtimer.feature.SavedStopwatch;
import de.eltetix.rainbowtimer.sync.GlobalSyncMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Separate local persistence for the independent stopwatch and countdown, stored as one
 * Java Properties file per profile, with a one-time import of the older single legacy file.
 */
public final class AuxiliaryTimerStorage {
    /**
     * Written into each profile file and the marker; tryRead does not check it.
     */
    private static final String STORAGE_VERSION = "3";

    public record SavedAuxiliaryTimers(SavedStopwatch stopwatch, SavedCountdown countdown) {
    }

    /**
     * Zero times, stopped and hidden; stands in for null arguments and for missing or unreadable
     * files.
     */
    private static final SavedAuxiliaryTimers DEFAULTS = new SavedAuxiliaryTimers(
            new SavedStopwatch(0L, false, false),
            new SavedCountdown(0L, 0L, false, false));

    /**
     * Read only as a one-time source while the migration marker does not exist.
     */
    private final Path legacyFile;
    private final Path profilesDirectory;
    private final Path migrationMarker;
    /**
     * All three active fields are null until activate and again after deactivate; save writes
     * nothing while they are null.
     */
    private String activeProfileKey;
    private String activeProfileName;
    private Path activeFile;

    public AuxiliaryTimerStorage() {
        Path configDirectory = GamePaths.gameDirectory().resolve("config");
        this.legacyFile = configDirectory.resolve("rainbowtimer-extra-timers.properties");
        this.profilesDirectory = configDirectory.resolve("rainbowtimer-timers");
        this.migrationMarker = profilesDirectory.resolve("legacy-extra-timers-imported.properties");
    }

    /**
     * Always returns the defaults without touching disk; stored timers come back through activate.
     */
    public SavedAuxiliaryTimers load() {
        return DEFAULTS;
    }

    /**
     * Passes no aliases, so a profile without a file is seeded only from the legacy file or
     * defaults.
     */
    public synchronized SavedAuxiliaryTimers activate(String profileKey, String profileName, SavedStopwatch currentStopwatch, SavedCountdown currentCountdown) {
        return activate(profileKey, profileName, currentStopwatch, currentCountdown, new String[0]);
    }

    /**
     * Activates the timer state for the given profile after saving the previously active one.
     * If the profile has no file yet, its timers are taken from the first alias that has one,
     * or else from the legacy file if it has not been imported yet.
     */
    public synchronized SavedAuxiliaryTimers activate(String profileKey, String profileName, SavedStopwatch currentStopwatch, SavedCountdown currentCountdown, String... previousAliases) {
        // Null or blank keys throw IllegalArgumentException; keys are trimmed, so " a " and "a"
        // share one file.
        String normalizedKey = requireProfileKey(profileKey);
        String normalizedName = safeProfileName(profileName, normalizedKey);
        // Re-activating the active profile neither saves nor reads; the caller's timers come back
        // with null replaced by defaults.
        if (normalizedKey.equals(activeProfileKey)) {
            SavedStopwatch resolvedStopwatch = currentStopwatch == null ? DEFAULTS.stopwatch() : currentStopwatch;
            SavedCountdown resolvedCountdown = currentCountdown == null ? DEFAULTS.countdown() : currentCountdown;
            return new SavedAuxiliaryTimers(resolvedStopwatch, resolvedCountdown);
        }

        // Must run before the fields change: save writes to the active file, so afterwards it
        // would put the outgoing timers into the new profile.
        save(currentStopwatch, currentCountdown);
        activeProfileKey = normalizedKey;
        activeProfileName = normalizedName;
        activeFile = profileFile(normalizedKey);

        // A profile is new only when neither its file nor its .bak exists, so a surviving backup
        // is read below instead of being replaced with seed data.
        if (!Files.isRegularFile(activeFile) && !Files.isRegularFile(backupFile(activeFile))) {
            // A matching alias file wins over the legacy file: its timers, read with backup
            // fallback, are copied into the new file with the alias key recorded as
            // migratedFromProfileKey.
            LegacyProfile aliasProfile = findLegacyProfile(normalizedKey, previousAliases);
            if (aliasProfile != null) {
                SavedAuxiliaryTimers migrated = readWithBackup(aliasProfile.file());
                write(
                        activeFile,
                        normalizedKey,
                        normalizedName,
                        migrated.stopwatch(),
                        migrated.countdown(),
                        aliasProfile.key()
                );
                // Writing the marker if absent makes later activations skip the legacy file.
                markLegacyImportedIfNeeded(normalizedKey, normalizedName);
                return migrated;
            }

            // The legacy file is imported only while no marker exists and it is a regular file;
            // otherwise the profile starts from defaults. The marker is then rewritten either way,
            // naming the legacy file or none.
            Path legacyToImport = Files.exists(migrationMarker) || !Files.isRegularFile(legacyFile)
                    ? null
                    : legacyFile;
            SavedAuxiliaryTimers migrated = legacyToImport == null ? DEFAULTS : readWithBackup(legacyToImport);
            write(
                    activeFile,
                    normalizedKey,
                    normalizedName,
                    migrated.stopwatch(),
                    migrated.countdown(),
                    null
            );
            markLegacyImported(normalizedKey, normalizedName, legacyToImport);
            return migrated;
        }

        // Even for an existing profile the marker is written if absent, so a later new profile
        // skips the legacy file.
        markLegacyImportedIfNeeded(normalizedKey, normalizedName);
        return readWithBackup(activeFile);
    }

    /**
     * Saves under the active profile, then clears it; save does nothing until the next activate.
     */
    public synchronized void deactivate(SavedStopwatch stopwatch, SavedCountdown countdown) {
        save(stopwatch, countdown);
        activeProfileKey = null;
        activeProfileName = null;
        activeFile = null;
    }

    /**
     * Skipped while global sync suppresses local storage or no profile is active; null timers are
     * stored as defaults.
     */
    public synchronized void save(SavedStopwatch stopwatch, SavedCountdown countdown) {
        if (GlobalSyncMode.suppressLocalStorage()) {
            return;
        }
        if (activeFile == null || activeProfileKey == null) {
            return;
        }
        SavedStopwatch resolvedStopwatch = stopwatch == null ? DEFAULTS.stopwatch() : stopwatch;
        SavedCountdown resolvedCountdown = countdown == null ? DEFAULTS.countdown() : countdown;
        write(activeFile, activeProfileKey, activeProfileName, resolvedStopwatch, resolvedCountdown, null);
    }

    /**
     * Aliases are trimmed, null, blank and duplicate ones dropped, and the target key removed, so
     * a profile never migrates from its own file. The first alias in the given order whose file or
     * backup exists is returned.
     */
    private LegacyProfile findLegacyProfile(String targetProfileKey, String... previousAliases) {
        Set<String> aliases = new LinkedHashSet<>();
        if (previousAliases != null) {
            for (String alias : previousAliases) {
                if (alias != null && !alias.isBlank()) {
                    aliases.add(alias.trim());
                }
            }
        }
        aliases.remove(targetProfileKey);

        for (String alias : aliases) {
            Path aliasFile = profileFile(alias);
            if (Files.isRegularFile(aliasFile) || Files.isRegularFile(backupFile(aliasFile))) {
                return new LegacyProfile(alias, aliasFile);
            }
        }
        return null;
    }

    /**
     * SHA-256 hex turns any key, including characters unusable in file names, into a fixed
     * 64-character name; the same key always maps to the same file.
     */
    private Path profileFile(String profileKey) {
        return profilesDirectory.resolve(hashProfileKey(profileKey) + "-extra.properties");
    }

    private void markLegacyImportedIfNeeded(String profileKey, String profileName) {
        if (!Files.exists(migrationMarker)) {
            markLegacyImported(profileKey, profileName, null);
        }
    }

    /**
     * Overwrites any existing marker; activate only checks that the file exists, not what it says.
     */
    private void markLegacyImported(String profileKey, String profileName, Path importedSource) {
        Properties properties = new Properties();
        properties.setProperty("storageVersion", STORAGE_VERSION);
        properties.setProperty("importedProfileKey", profileKey);
        properties.setProperty("importedProfileName", profileName);
        properties.setProperty("legacySource", importedSource == null ? "none" : importedSource.getFileName().toString());
        properties.setProperty("savedAtEpochMillis", Long.toString(System.currentTimeMillis()));
        storeAtomically(
                migrationMarker,
                properties,
                "RainbowTimer extra-timer migration / Zusatz-Timer-Migration"
        );
    }

    /**
     * Tries the file, then its .bak, then defaults; a missing file and an unreadable one are
     * handled alike.
     */
    private SavedAuxiliaryTimers readWithBackup(Path primaryFile) {
        SavedAuxiliaryTimers primary = tryRead(primaryFile);
        if (primary != null) {
            return primary;
        }

        Path backup = backupFile(primaryFile);
        SavedAuxiliaryTimers backupTimers = tryRead(backup);
        if (backupTimers != null) {
            System.err.println("[RainbowTimer] Restored extra-timer backup / Zusatz-Timer-Sicherung wiederhergestellt: " + backup.getFileName());
            return backupTimers;
        }
        return DEFAULTS;
    }

    /**
     * Null signals missing or unreadable so readWithBackup can try the backup; absent keys take
     * their fallbacks, so a partial file still loads.
     */
    private SavedAuxiliaryTimers tryRead(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
            SavedStopwatch stopwatch = new SavedStopwatch(
                    parseLong(properties, "stopwatch.elapsedMillis", 0L),
                    parseBoolean(properties, "stopwatch.running", false),
                    parseBoolean(properties, "stopwatch.visible", false)
            );
            SavedCountdown countdown = new SavedCountdown(
                    parseLong(properties, "countdown.durationMillis", 0L),
                    parseLong(properties, "countdown.remainingMillis", 0L),
                    parseBoolean(properties, "countdown.running", false),
                    parseBoolean(properties, "countdown.visible", false)
            );
            return new SavedAuxiliaryTimers(stopwatch, countdown);
        } catch (IOException | RuntimeException exception) {
            System.err.println("[RainbowTimer] Extra timers could not be read / Zusatz-Timer konnten nicht gelesen werden: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Always writes the full state; a blank name falls back to the key, and migratedFromProfileKey
     * appears only after an alias migration.
     */
    private void write(Path file, String profileKey, String profileName, SavedStopwatch stopwatch, SavedCountdown countdown, String importedFromLegacyKey) {
        Properties properties = new Properties();
        properties.setProperty("storageVersion", STORAGE_VERSION);
        properties.setProperty("profileKey", profileKey);
        properties.setProperty("profileName", safeProfileName(profileName, profileKey));
        properties.setProperty("stopwatch.elapsedMillis", Long.toString(stopwatch.elapsedMillis()));
        properties.setProperty("stopwatch.running", Boolean.toString(stopwatch.running()));
        properties.setProperty("stopwatch.visible", Boolean.toString(stopwatch.visible()));
        properties.setProperty("countdown.durationMillis", Long.toString(countdown.durationMillis()));
        properties.setProperty("countdown.remainingMillis", Long.toString(countdown.remainingMillis()));
        properties.setProperty("countdown.running", Boolean.toString(countdown.running()));
        properties.setProperty("countdown.visible", Boolean.toString(countdown.visible()));
        properties.setProperty("savedAtEpochMillis", Long.toString(System.currentTimeMillis()));
        if (importedFromLegacyKey != null && !importedFromLegacyKey.isBlank()) {
            properties.setProperty("migratedFromProfileKey", importedFromLegacyKey);
        }

        storeAtomically(
                file,
                properties,
                "RainbowTimer stopwatch/countdown per world/server / Stoppuhr/Countdown pro Welt/Server"
        );
    }

    /**
     * Writes a sibling .tmp first, copies the current target to .bak, then moves the temp over the
     * target, atomically where the file system supports it and as a plain replace otherwise.
     * Failures are only logged and the temp file is deleted, so an error while writing it leaves
     * the target untouched.
     */
    private static void storeAtomically(Path target, Properties properties, String comment) {
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, comment);
            }

            if (Files.isRegularFile(target)) {
                Files.copy(target, backupFile(target), StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            System.err.println("[RainbowTimer] Extra timers could not be saved / Zusatz-Timer konnten nicht gespeichert werden: " + exception.getMessage());
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Best-effort cleanup of the temporary file.
            }
        }
    }

    private static Path backupFile(Path primaryFile) {
        return primaryFile.resolveSibling(primaryFile.getFileName() + ".bak");
    }

    /**
     * Negatives clamp to zero, e.g. "-500" reads as 0; non-numeric text gives the fallback.
     */
    private static long parseLong(Properties properties, String key, long fallback) {
        try {
            return Math.max(0L, Long.parseLong(properties.getProperty(key, Long.toString(fallback))));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    /**
     * Any present value except a case-insensitive "true" reads as false; only an absent key uses
     * the fallback.
     */
    private static boolean parseBoolean(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    private static String requireProfileKey(String profileKey) {
        if (profileKey == null || profileKey.isBlank()) {
            throw new IllegalArgumentException("profileKey must not be blank");
        }
        return profileKey.trim();
    }

    private static String safeProfileName(String profileName, String fallback) {
        return profileName == null || profileName.isBlank() ? fallback : profileName.trim();
    }

    private static String hashProfileKey(String profileKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(profileKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // value & 0xFF passes the byte as 0 to 255, so %02x always gives two digits, e.g.
                // byte -1 becomes ff.
                result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * The alias key goes into the migrated file's record; the path is where its timers are read
     * from.
     */
    private record LegacyProfile(String key, Path file) {
    }
}

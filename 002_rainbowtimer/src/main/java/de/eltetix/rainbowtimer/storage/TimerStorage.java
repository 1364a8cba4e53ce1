/*
 * Keeps one timer per profile in a properties file named by the SHA-256 hex of the trimmed profile
 * key, inside a timers folder under the game's config directory. activate first saves the outgoing
 * profile's timer, then switches the active key, name and file and reads the new file. If the new
 * profile has neither a file nor a backup, it copies the first older key's profile or, once only,
 * a legacy global file, and writes a marker that blocks later legacy imports. Every write goes
 * through storeAtomically, which keeps the previous file as .bak. Reads fall back to that .bak,
 * then to a stopped zero timer.
 */
package de.eltetix.rainbowtimer.storage;

import de.eltetix.rainbowtimer.sync.GlobalSyncMode;
import de.eltetix.rainbowtimer.timer.SavedTimer;
import de.eltetix.rainbowtimer.timer.TimerState;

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
 * Stores one independent timer per world/server profile.
 *
 * <p>The old global timer file is copied once into a newly discovered profile.</p>
 */
public final class TimerStorage {
    /**
     * Written into every profile file and into the marker; tryRead never checks it.
     */
    private static final String STORAGE_VERSION = "3";
    /**
     * Returned when data is absent or unreadable, and written in place of a null timer.
     */
    private static final SavedTimer DEFAULT_TIMER = new SavedTimer(0L, TimerState.STOPPED);

    private final Path legacyFile;
    private final Path legacyNeoFile;
    private final Path profilesDirectory;
    private final Path migrationMarker;

    /**
     * The active profile's key, name and file are all null until the first activate and again
     * after deactivate; save writes nothing while they are null.
     */
    private String activeProfileKey;
    private String activeProfileName;
    private Path activeFile;

    public TimerStorage() {
        Path config = GamePaths.gameDirectory().resolve("config");
        this.legacyFile = config.resolve("rainbowtimer-timer.properties");
        this.legacyNeoFile = config.resolve("rainbowtimer-state.properties");
        this.profilesDirectory = config.resolve("rainbowtimer-timers");
        // The marker sits inside the profiles directory, and its presence alone stops any further
        // import of the legacy global files.
        this.migrationMarker = profilesDirectory.resolve("legacy-main-timer-imported.properties");
    }

    /** Returns the default timer. Prefer {@link #activate(String, String, SavedTimer)}. */
    public SavedTimer load() {
        // Reads nothing from disk and always returns the shared zero, stopped timer.
        return DEFAULT_TIMER;
    }

    /** Saves the old timer, opens another profile and loads or creates its timer. */
    public synchronized SavedTimer activate(String profileKey, String profileName, SavedTimer currentTimer) {
        // Delegates with an empty list of older keys, so a new profile can only take the legacy
        // global timer.
        return activate(profileKey, profileName, currentTimer, new String[0]);
    }

    /**
     * Activates a timer profile.
     *
     * @param legacyKeys older profile keys. The first matching file is copied once into the new profile.
     */
    public synchronized SavedTimer activate(String profileKey, String profileName, SavedTimer currentTimer, String... legacyKeys) {
        // Throws IllegalArgumentException for a null or blank key before any state changes.
        // Trimming means " a " and "a" share one file.
        String normalizedKey = requireProfileKey(profileKey);
        String normalizedName = safeProfileName(profileName, normalizedKey);

        // Re-activating the current profile neither saves nor reads, so the caller's in-memory
        // time is not replaced by older file contents.
        if (normalizedKey.equals(activeProfileKey)) {
            return currentTimer == null ? DEFAULT_TIMER : currentTimer;
        }

        // Runs before the fields switch, so currentTimer lands in the profile being left. On the
        // first activation activeFile is null and nothing is written.
        save(currentTimer);

        this.activeProfileKey = normalizedKey;
        this.activeProfileName = normalizedName;
        this.activeFile = profileFile(normalizedKey);

        // A surviving .bak counts as an existing profile, so readWithBackup restores it instead of
        // migration overwriting it.
        if (!Files.isRegularFile(activeFile) && !Files.isRegularFile(backupFile(activeFile))) {
            LegacyProfile legacyProfile = findLegacyProfile(normalizedKey, legacyKeys);
            if (legacyProfile != null) {
                SavedTimer migrated = readWithBackup(legacyProfile.file());
                // Copies the older profile's timer into the new file and records the source key as
                // migratedFromProfileKey; the older file is left in place.
                write(activeFile, normalizedKey, normalizedName, migrated, legacyProfile.key());
                markLegacyImportedIfNeeded(normalizedKey, normalizedName);
                return migrated;
            }

            // Returns null once the marker exists, so only the first new profile can take the
            // legacy global timer and later ones start at zero.
            Path legacySource = legacySourceForImport();
            SavedTimer migrated = legacySource == null ? DEFAULT_TIMER : readWithBackup(legacySource);
            write(activeFile, normalizedKey, normalizedName, migrated, null);
            // Writes the marker even when no legacy file was found, recording "none", and
            // overwrites any existing marker with this profile's key.
            markLegacyImported(normalizedKey, normalizedName, legacySource);
            return migrated;
        }

        // Even an existing profile writes the marker if it is missing, so no profile created later
        // imports the legacy files.
        markLegacyImportedIfNeeded(normalizedKey, normalizedName);
        return readWithBackup(activeFile);
    }

    /** Saves the currently active profile and clears it. */
    public synchronized void deactivate(SavedTimer timer) {
        // Saves before clearing so the timer goes to the profile being left; with no active
        // profile this only clears the fields.
        save(timer);
        this.activeProfileKey = null;
        this.activeProfileName = null;
        this.activeFile = null;
    }

    /** Persists the timer to the currently active profile. */
    public synchronized void save(SavedTimer timer) {
        // While global sync is active no file is written, and that includes the saves done inside
        // activate and deactivate.
        if (GlobalSyncMode.suppressLocalStorage()) {
            return;
        }
        if (activeFile == null || activeProfileKey == null) {
            return;
        }
        write(activeFile, activeProfileKey, activeProfileName, timer == null ? DEFAULT_TIMER : timer, null);
    }

    private LegacyProfile findLegacyProfile(String profileKey, String... legacyKeys) {
        // The LinkedHashSet drops duplicate keys but keeps the caller's order, so the first listed
        // key that has a file wins.
        Set<String> candidates = new LinkedHashSet<>();
        if (legacyKeys != null) {
            for (String legacyKey : legacyKeys) {
                if (legacyKey != null && !legacyKey.isBlank()) {
                    candidates.add(legacyKey.trim());
                }
            }
        }
        // Removing the new key stops a profile from migrating from itself. Both sides are trimmed,
        // so they compare alike.
        candidates.remove(profileKey);

        for (String candidate : candidates) {
            Path candidateFile = profileFile(candidate);
            // A key whose only remaining file is the .bak still qualifies; readWithBackup then
            // restores from that backup.
            if (Files.isRegularFile(candidateFile) || Files.isRegularFile(backupFile(candidateFile))) {
                return new LegacyProfile(candidate, candidateFile);
            }
        }
        return null;
    }

    private Path profileFile(String profileKey) {
        // Hashing turns any key into a fixed 64-character hex name, so the key's own characters
        // never reach the path.
        return profilesDirectory.resolve(hashProfileKey(profileKey) + ".properties");
    }

    private Path legacySourceForImport() {
        if (Files.exists(migrationMarker)) {
            return null;
        }
        // When both legacy files exist, legacyFile is preferred over legacyNeoFile.
        if (Files.isRegularFile(legacyFile)) {
            return legacyFile;
        }
        if (Files.isRegularFile(legacyNeoFile)) {
            return legacyNeoFile;
        }
        return null;
    }

    private void markLegacyImportedIfNeeded(String profileKey, String profileName) {
        if (!Files.exists(migrationMarker)) {
            markLegacyImported(profileKey, profileName, null);
        }
    }

    private void markLegacyImported(String profileKey, String profileName, Path legacySource) {
        Properties properties = new Properties();
        properties.setProperty("storageVersion", STORAGE_VERSION);
        properties.setProperty("importedProfileKey", profileKey);
        properties.setProperty("importedProfileName", profileName);
        // Stores only the source's file name, not its full path.
        properties.setProperty("legacySource", legacySource == null ? "none" : legacySource.getFileName().toString());
        properties.setProperty("savedAtEpochMillis", Long.toString(System.currentTimeMillis()));
        storeAtomically(migrationMarker, properties, "RainbowTimer profile migration / RainbowTimer-Profilmigration");
    }

    /**
     * Never returns null: it tries the file, then its .bak (logging the restore), then falls back
     * to DEFAULT_TIMER.
     */
    private SavedTimer readWithBackup(Path file) {
        SavedTimer primary = tryRead(file);
        if (primary != null) {
            return primary;
        }

        Path backup = backupFile(file);
        SavedTimer backed = tryRead(backup);
        if (backed != null) {
            System.err.println("[RainbowTimer] Restored timer backup / Timer-Sicherung wiederhergestellt: " + backup.getFileName());
            return backed;
        }

        return DEFAULT_TIMER;
    }

    private SavedTimer tryRead(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
            // Missing keys default to 0 and STOPPED. A negative count is clamped to 0. A
            // non-numeric value throws NumberFormatException, which is caught below so the backup
            // gets tried.
            long elapsed = Math.max(0L, Long.parseLong(properties.getProperty("elapsedMillis", "0")));
            TimerState state = parseState(properties.getProperty("state", TimerState.STOPPED.name()));
            return new SavedTimer(elapsed, state);
        } catch (IOException | RuntimeException exception) {
            System.err.println("[RainbowTimer] Timer state could not be read / Timerstand konnte nicht gelesen werden: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Expects a non-null timer; both callers substitute DEFAULT_TIMER for null. The name is
     * cleaned again so a blank name falls back to the key.
     */
    private void write(Path file, String profileKey, String profileName, SavedTimer timer, String migratedFrom) {
        Properties properties = new Properties();
        properties.setProperty("storageVersion", STORAGE_VERSION);
        properties.setProperty("profileKey", profileKey);
        properties.setProperty("profileName", safeProfileName(profileName, profileKey));
        properties.setProperty("elapsedMillis", Long.toString(Math.max(0L, timer.elapsedMillis())));
        properties.setProperty("state", timer.state().name());
        properties.setProperty("savedAtEpochMillis", Long.toString(System.currentTimeMillis()));
        // Set only when the data was copied from another profile key.
        if (migratedFrom != null && !migratedFrom.isBlank()) {
            properties.setProperty("migratedFromProfileKey", migratedFrom);
        }
        storeAtomically(file, properties, "RainbowTimer per-world/per-server timer / Timer pro Welt und Server");
    }

    private static void storeAtomically(Path target, Properties properties, String comment) {
        // The temporary file is the target name plus ".tmp" in the same folder, so the move below
        // stays within one directory.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            // Creates the profiles directory on the first write.
            Files.createDirectories(target.getParent());
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, comment);
            }
            // The current file is copied to .bak before being replaced, so a failure after this
            // point still leaves the last good version readable; the very first write has no .bak.
            if (Files.isRegularFile(target)) {
                Files.copy(target, backupFile(target), StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                // Not every file system supports ATOMIC_MOVE, so a failed atomic move is retried
                // as a plain replacing move.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            System.err.println("[RainbowTimer] Timer state could not be saved / Timerstand konnte nicht gespeichert werden: " + exception.getMessage());
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
        }
    }

    private static Path backupFile(Path timerFile) {
        return timerFile.resolveSibling(timerFile.getFileName() + ".bak");
    }

    private static String requireProfileKey(String profileKey) {
        if (profileKey == null || profileKey.isBlank()) {
            throw new IllegalArgumentException("profileKey must not be blank");
        }
        return profileKey.trim();
    }

    private static String safeProfileName(String profileName, String fallback) {
        if (profileName == null || profileName.isBlank()) {
            return fallback;
        }
        return profileName.trim();
    }

    private static String hashProfileKey(String profileKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(profileKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                // Each byte is masked to 0..255 and printed as two lowercase hex digits: -1
                // becomes 255 and then "ff", so 32 bytes give 64 characters.
                text.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException exception) {
            // Java SE requires every platform to provide SHA-256, so this branch should not occur.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static TimerState parseState(String stored) {
        try {
            // Matching ignores case, so "stopped" parses as STOPPED; any unknown name also falls
            // back to STOPPED.
            return TimerState.valueOf(stored.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return TimerState.STOPPED;
        }
    }

    /**
     * Pairs an older profile key with its resolved file.
     */
    private record LegacyProfile(String key, Path file) {
    }
}

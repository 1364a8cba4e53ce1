/*
 * Holds the milestone settings in static fields and persists them to a properties file in the game
 * directory's config folder. The fields are loaded lazily on first access. Every public method is
 * synchronized and calls loadIfNeeded first. Every mutator then rewrites the whole file through
 * save. Custom milestones are kept sorted by time, unique per time and capped at
 * MAX_CUSTOM_MILESTONES. Interval values outside ALLOWED_INTERVALS are replaced by
 * DEFAULT_INTERVAL_MINUTES.
 */
package de.eltetix.rainbowtimer.feature;

import de.eltetix.rainbowtimer.storage.GamePaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class MilestoneSettings {
    private static final String ENABLED_KEY = "hourlyMilestonesEnabled";
    private static final String RECURRING_ENABLED_KEY = "recurringMilestonesEnabled";
    private static final String INTERVAL_KEY = "milestoneIntervalMinutes";
    private static final String CUSTOM_COUNT_KEY = "customMilestoneCount";
    private static final String CUSTOM_PREFIX = "customMilestone.";
    public static final int DEFAULT_INTERVAL_MINUTES = 60;
    public static final int MAX_CUSTOM_MILESTONES = 20;
    /**
     * The order here is the cycle order used by cycleIntervalMinutes, and it is also the whitelist
     * used by normalizeInterval.
     */
    private static final int[] ALLOWED_INTERVALS = {10, 15, 30, 45, 60};

    /**
     * Set before the file is read, so a missing or unreadable file is not retried until
     * resetForTests clears it.
     */
    private static boolean loaded;
    private static boolean enabled = true;
    private static boolean recurringEnabled = true;
    private static int intervalMinutes = DEFAULT_INTERVAL_MINUTES;
    /**
     * Always holds an immutable list: loaders and mutators assign either List.of or the result of
     * List.copyOf.
     */
    private static List<CustomMilestone> customMilestones = List.of();

    private MilestoneSettings() {
    }

    public static synchronized boolean enabled() {
        loadIfNeeded();
        return enabled;
    }

    public static synchronized void setEnabled(boolean value) {
        loadIfNeeded();
        enabled = value;
        save();
    }

    public static synchronized boolean recurringEnabled() {
        loadIfNeeded();
        return recurringEnabled;
    }

    public static synchronized void setRecurringEnabled(boolean value) {
        loadIfNeeded();
        recurringEnabled = value;
        save();
    }

    public static synchronized int intervalMinutes() {
        loadIfNeeded();
        return intervalMinutes;
    }

    public static synchronized long intervalMillis() {
        // MINUTE_MILLIS is a long, so the product is too; for example 60 minutes gives 3,600,000 ms.
        return intervalMinutes() * HourlyMilestoneTracker.MINUTE_MILLIS;
    }

    public static synchronized void setIntervalMinutes(int value) {
        loadIfNeeded();
        intervalMinutes = normalizeInterval(value);
        save();
    }

    /**
     * Leaves recurringEnabled and the custom milestones unchanged.
     */
    public static synchronized void set(boolean enabledValue, int minutesValue) {
        loadIfNeeded();
        enabled = enabledValue;
        intervalMinutes = normalizeInterval(minutesValue);
        save();
    }

    public static synchronized void setAll(boolean enabledValue, boolean recurringEnabledValue, int minutesValue, List<CustomMilestone> milestones) {
        loadIfNeeded();
        enabled = enabledValue;
        recurringEnabled = recurringEnabledValue;
        intervalMinutes = normalizeInterval(minutesValue);
        // Drops null entries and non-positive times, and keeps the last entry for a duplicated
        // time. It also sorts by time and keeps only the earliest 20.
        customMilestones = normalizeCustomMilestones(milestones);
        save();
    }

    public static synchronized List<CustomMilestone> customMilestones() {
        loadIfNeeded();
        return List.copyOf(customMilestones);
    }

    /**
     * A milestone whose time already exists has its message replaced, even when the list is full.
     * A new time is refused once 20 exist; false is returned and nothing is saved.
     */
    public static synchronized boolean addCustomMilestone(long timeMillis, String message) {
        loadIfNeeded();
        List<CustomMilestone> values = new ArrayList<>(customMilestones);
        CustomMilestone candidate = new CustomMilestone(timeMillis, message);
        for (int index = 0; index < values.size(); index++) {
            if (values.get(index).timeMillis() == timeMillis) {
                values.set(index, candidate);
                customMilestones = normalizeCustomMilestones(values);
                save();
                return true;
            }
        }
        if (values.size() >= MAX_CUSTOM_MILESTONES) {
            return false;
        }
        values.add(candidate);
        customMilestones = normalizeCustomMilestones(values);
        save();
        return true;
    }

    /**
     * The index refers to the time-sorted order returned by customMilestones.
     */
    public static synchronized boolean removeCustomMilestone(int index) {
        loadIfNeeded();
        if (index < 0 || index >= customMilestones.size()) {
            return false;
        }
        List<CustomMilestone> values = new ArrayList<>(customMilestones);
        values.remove(index);
        // Removing one entry keeps the list sorted and unique, so no renormalization is needed.
        customMilestones = List.copyOf(values);
        save();
        return true;
    }

    public static synchronized void clearCustomMilestones() {
        loadIfNeeded();
        customMilestones = List.of();
        save();
    }

    /**
     * setEnabled already saves, so the field read afterwards is the new value.
     */
    public static synchronized boolean toggle() {
        setEnabled(!enabled());
        return enabled;
    }

    public static synchronized int cycleIntervalMinutes() {
        loadIfNeeded();
        for (int index = 0; index < ALLOWED_INTERVALS.length; index++) {
            if (ALLOWED_INTERVALS[index] == intervalMinutes) {
                // Wraps around: 60 sits at index 4, and (4 + 1) % 5 = 0 selects 10.
                intervalMinutes = ALLOWED_INTERVALS[(index + 1) % ALLOWED_INTERVALS.length];
                save();
                return intervalMinutes;
            }
        }
        // Reached only if intervalMinutes is not in the list.
        intervalMinutes = DEFAULT_INTERVAL_MINUTES;
        save();
        return intervalMinutes;
    }

    /**
     * Changes memory only and leaves the file alone. The next access rereads the file.
     */
    static synchronized void resetForTests() {
        loaded = false;
        enabled = true;
        recurringEnabled = true;
        intervalMinutes = DEFAULT_INTERVAL_MINUTES;
        customMilestones = List.of();
    }

    private static void loadIfNeeded() {
        if (loaded) {
            return;
        }
        loaded = true;
        Path path = path();
        // With no file, the current in-memory values, initially the defaults, stay in effect.
        if (!Files.isRegularFile(path)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
            // Absent keys count as enabled. Any text other than a case-insensitive "true" counts
            // as false.
            enabled = Boolean.parseBoolean(properties.getProperty(ENABLED_KEY, "true"));
            recurringEnabled = Boolean.parseBoolean(properties.getProperty(RECURRING_ENABLED_KEY, "true"));
            try {
                intervalMinutes = normalizeInterval(Integer.parseInt(properties.getProperty(INTERVAL_KEY, Integer.toString(DEFAULT_INTERVAL_MINUTES))));
            } catch (NumberFormatException ignored) {
                intervalMinutes = DEFAULT_INTERVAL_MINUTES;
            }
            customMilestones = loadCustomMilestones(properties);
        } catch (IOException ignored) {
            enabled = true;
            recurringEnabled = true;
            intervalMinutes = DEFAULT_INTERVAL_MINUTES;
            customMilestones = List.of();
        }
    }

    /**
     * Writes the full state to a sibling ".tmp" file, then moves it over the real file. A reader
     * never sees a half-written settings file.
     */
    private static void save() {
        Path path = path();
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Properties properties = new Properties();
        properties.setProperty(ENABLED_KEY, Boolean.toString(enabled));
        properties.setProperty(RECURRING_ENABLED_KEY, Boolean.toString(recurringEnabled));
        properties.setProperty(INTERVAL_KEY, Integer.toString(intervalMinutes));
        properties.setProperty(CUSTOM_COUNT_KEY, Integer.toString(customMilestones.size()));
        for (int index = 0; index < customMilestones.size(); index++) {
            CustomMilestone milestone = customMilestones.get(index);
            properties.setProperty(CUSTOM_PREFIX + index + ".timeMillis", Long.toString(milestone.timeMillis()));
            properties.setProperty(CUSTOM_PREFIX + index + ".message", milestone.message());
        }
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(tmp)) {
                properties.store(output, "RainbowTimer milestone settings");
            }
            try {
                // Not every file system supports ATOMIC_MOVE, so a plain replacing move is tried
                // next.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            try { Files.deleteIfExists(tmp); } catch (IOException ignoredAgain) { }
        }
    }

    private static Path path() {
        return GamePaths.gameDirectory().resolve("config").resolve("rainbowtimer-milestones.properties");
    }

    /**
     * Example: 20 is not allowed and becomes 60, while 45 is kept.
     */
    private static int normalizeInterval(int minutes) {
        for (int allowed : ALLOWED_INTERVALS) {
            if (allowed == minutes) {
                return minutes;
            }
        }
        return DEFAULT_INTERVAL_MINUTES;
    }

    private static List<CustomMilestone> loadCustomMilestones(Properties properties) {
        int count;
        try {
            // The stored count is clamped to the range 0 to 20. For example, 35 reads 20 entries
            // and -3 reads none.
            count = Math.max(0, Math.min(MAX_CUSTOM_MILESTONES, Integer.parseInt(properties.getProperty(CUSTOM_COUNT_KEY, "0"))));
        } catch (NumberFormatException ignored) {
            count = 0;
        }
        List<CustomMilestone> values = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            try {
                long timeMillis = Long.parseLong(properties.getProperty(CUSTOM_PREFIX + index + ".timeMillis", "0"));
                // Missing, unparsable, zero or negative times skip that slot. A missing message
                // becomes an empty string.
                if (timeMillis > 0L) {
                    values.add(new CustomMilestone(timeMillis, properties.getProperty(CUSTOM_PREFIX + index + ".message", "")));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return normalizeCustomMilestones(values);
    }

    private static List<CustomMilestone> normalizeCustomMilestones(List<CustomMilestone> milestones) {
        // The TreeMap orders the entries by ascending time, and a later entry with the same time
        // overwrites an earlier one.
        Map<Long, CustomMilestone> unique = new TreeMap<>();
        if (milestones != null) {
            for (CustomMilestone milestone : milestones) {
                if (milestone != null && milestone.timeMillis() > 0L) {
                    unique.put(milestone.timeMillis(), new CustomMilestone(milestone.timeMillis(), milestone.message()));
                }
            }
        }
        // The entries are already sorted, so this cap keeps the 20 earliest milestones.
        List<CustomMilestone> values = new ArrayList<>(Math.min(unique.size(), MAX_CUSTOM_MILESTONES));
        for (CustomMilestone milestone : unique.values()) {
            if (values.size() >= MAX_CUSTOM_MILESTONES) {
                break;
            }
            values.add(milestone);
        }
        return List.copyOf(values);
    }
}

/*
 * Holds the one shared stopwatch and countdown and swaps their state with AuxiliaryTimerStorage as
 * profiles change. Activating a profile snapshots both timers, hands the snapshots to storage and
 * restores what storage returns. Deactivating stores them and resets both timers. Profile changes
 * and save are synchronized on the class, so they never interleave.
 */
package de.eltetix.rainbowtimer.feature;

import de.eltetix.rainbowtimer.storage.AuxiliaryTimerStorage;
import de.eltetix.rainbowtimer.storage.ConfigMigration;

public final class AuxiliaryTimers {

    private static final AuxiliaryTimerStorage STORAGE = new AuxiliaryTimerStorage();
    /**
     * Both timers start empty; real state arrives through activateProfile.
     */
    private static final LocalStopwatch STOPWATCH = new LocalStopwatch(null);
    private static final LocalCountdown COUNTDOWN = new LocalCountdown(null);

    static {
        // Runs once, when the class is first used. It backs up the version 14 config, then
        // registers a hook that saves both timers when the JVM shuts down.
        ConfigMigration.backupVersion14Config();
        Runtime.getRuntime().addShutdownHook(new Thread(AuxiliaryTimers::save, "RainbowTimer-Extra-Save"));
    }

    private AuxiliaryTimers() {
    }

    public static LocalStopwatch stopwatch() {
        return STOPWATCH;
    }

    public static LocalCountdown countdown() {
        return COUNTDOWN;
    }

    public static synchronized void activateProfile(String id, String displayName) {
        activateProfile(id, displayName, new String[0]);
    }

    public static synchronized void activateProfile(String id, String displayName, String... legacyIdentifiers) {
        AuxiliaryTimerStorage.SavedAuxiliaryTimers next = STORAGE.activate(id, displayName,
                STOPWATCH.snapshot(), COUNTDOWN.snapshot(), legacyIdentifiers);
        STOPWATCH.restore(next.stopwatch());
        COUNTDOWN.restore(next.countdown());
    }

    public static synchronized void deactivateProfile() {
        STORAGE.deactivate(STOPWATCH.snapshot(), COUNTDOWN.snapshot());
        // Null restores zero, stopped and hidden.
        STOPWATCH.restore(null);
        COUNTDOWN.restore(null);
    }

    public static synchronized void save() {
        STORAGE.save(STOPWATCH.snapshot(), COUNTDOWN.snapshot());
    }
}

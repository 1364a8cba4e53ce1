/*
 * Lists the timer events that can each trigger a UI sound.
 */
package de.eltetix.rainbowtimer.sound;

public enum TimerSoundAction {
    START,
    PAUSE,
    RESUME,
    STOP,
    RESET,
    SET_TIME
}

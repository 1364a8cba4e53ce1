/*
 * Names the sound themes the timer can choose from.
 */
package de.eltetix.rainbowtimer.config;

public enum TimerSoundTheme {
    SUBTLE,
    CRYSTAL,
    ARCADE
}

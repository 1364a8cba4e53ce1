/*
 * Names the ready-made timer setups, plus a custom one.
 */
package de.eltetix.rainbowtimer.config;

public enum TimerPreset {
    SMOOTH_RAINBOW,
    MINIMAL,
    OPSUCHT_STYLE,
    SPEEDRUN,
    RETRO,
    CHALLENGE,
    ABOVE_HOTBAR,
    CUSTOM
}

/*
 * Names the colour styles the timer text can use.
 */
package de.eltetix.rainbowtimer.config;

public enum TimerColorMode {
    SMOOTH_RAINBOW,
    CLASSIC_RAINBOW,
    SOLID,
    GRADIENT,
    FLOWING_GRADIENT,
    PULSE
}

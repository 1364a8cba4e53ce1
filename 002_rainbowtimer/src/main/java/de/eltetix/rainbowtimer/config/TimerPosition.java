/*
 * Names the screen places where the timer can be drawn.
 */
package de.eltetix.rainbowtimer.config;

public enum TimerPosition {
    ABOVE_HOTBAR,
    TOP_CENTER,
    CENTER,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}

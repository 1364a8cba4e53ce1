/*
 * Names the two formats, units or digital, for writing a time.
 */
package de.eltetix.rainbowtimer.config;

public enum TimerDisplayFormat {
    UNITS,
    DIGITAL
}

/*
 * Timer lifecycle states; LocalTimer hides only STOPPED timers.
 */
package de.eltetix.rainbowtimer.timer;

public enum TimerState {
    STOPPED,
    RUNNING,
    PAUSED
}

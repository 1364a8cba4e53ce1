/*
 * Holds an immutable milestone time with a one-line message, ordered by time alone. Equal times
 * compare as equal whatever the message.
 */
package de.eltetix.rainbowtimer.feature;

public record CustomMilestone(long timeMillis, String message) implements Comparable<CustomMilestone> {

    public static final int MAX_MESSAGE_LENGTH = 32;

    public CustomMilestone {
        if (timeMillis <= 0L) {
            throw new IllegalArgumentException("Milestone time must be greater than zero");
        }
        // Because this runs in the compact constructor, every instance holds a non-null message of
        // at most 32 characters.
        message = sanitizeMessage(message);
    }

    @Override
    public int compareTo(CustomMilestone other) {
        return Long.compare(this.timeMillis, other.timeMillis);
    }

    public static String sanitizeMessage(String message) {
        if (message == null) return "";
        // Line breaks become spaces before trimming. Longer text is cut to 32 characters rather
        // than rejected.
        String clean = message.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= MAX_MESSAGE_LENGTH ? clean : clean.substring(0, MAX_MESSAGE_LENGTH);
    }
}

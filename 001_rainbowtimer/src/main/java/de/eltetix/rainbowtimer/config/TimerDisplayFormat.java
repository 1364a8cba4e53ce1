/*
 * Choices for how the elapsed time is written out, either with unit letters or as colon-separated
 * digits.
 */
package de.eltetix.rainbowtimer.config;

import de.eltetix.rainbowtimer.i18n.LanguageText;

public enum TimerDisplayFormat {
    UNITS("Mit Buchstaben (1w 4t 8st 52min 14sek)", "With letters (1w 4d 8h 52min 14s)"),
    DIGITAL("Digital (TT:HH:MM:SS)", "Digital (DD:HH:MM:SS)");

    private final String germanName;
    private final String englishName;

    TimerDisplayFormat(String germanName, String englishName) {
        this.germanName = germanName;
        this.englishName = englishName;
    }

    /**
     * The labels include a sample of each format, picked for the language by LanguageText.tr.
     */
    public String displayName() {
        return LanguageText.tr(germanName, englishName);
    }
}

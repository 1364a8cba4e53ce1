/*
 * Sound styles the timer can use, each with a German and an English label.
 */
package de.eltetix.rainbowtimer.config;

import de.eltetix.rainbowtimer.i18n.LanguageText;

public enum TimerSoundTheme {
    SUBTLE("Dezent", "Subtle"),
    CRYSTAL("Kristall", "Crystal"),
    ARCADE("Arcade", "Arcade");

    private final String germanName;
    private final String englishName;

    TimerSoundTheme(String germanName, String englishName) {
        this.germanName = germanName;
        this.englishName = englishName;
    }

    /**
     * Returns the label chosen by LanguageText.tr.
     */
    public String displayName() {
        return LanguageText.tr(germanName, englishName);
    }
}

/*
 * Lists the ways the timer text can be coloured, each with a German and an English label.
 */
package de.eltetix.rainbowtimer.config;

import de.eltetix.rainbowtimer.i18n.LanguageText;

public enum TimerColorMode {
    SMOOTH_RAINBOW("Smooth Rainbow", "Smooth Rainbow"),
    CLASSIC_RAINBOW("Classic Rainbow", "Classic Rainbow"),
    SOLID("Einfarbig", "Solid"),
    GRADIENT("Zweifarbiger Verlauf", "Two-color gradient"),
    FLOWING_GRADIENT("Fließender HEX-Verlauf", "Flowing HEX gradient"),
    PULSE("Pulsierend", "Pulsing");

    private final String germanName;
    private final String englishName;

    TimerColorMode(String germanName, String englishName) {
        this.germanName = germanName;
        this.englishName = englishName;
    }

    /**
     * Returns the label chosen by LanguageText.tr; both rainbow modes keep the same wording in
     * either language.
     */
    public String displayName() {
        return LanguageText.tr(germanName, englishName);
    }
}

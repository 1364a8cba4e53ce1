/*
 * Named bundles of timer appearance settings, with CUSTOM first, each carrying a German and an
 * English label.
 */
package de.eltetix.rainbowtimer.config;

import de.eltetix.rainbowtimer.i18n.LanguageText;

public enum TimerPreset {
    CUSTOM("Benutzerdefiniert", "Custom"),
    SMOOTH_RAINBOW("Smooth Rainbow", "Smooth Rainbow"),
    MINIMAL("Minimal", "Minimal"),
    OPSUCHT_STYLE("OPSUCHT Style", "OPSUCHT Style"),
    SPEEDRUN("Speedrun", "Speedrun"),
    RETRO("Retro", "Retro"),
    CHALLENGE("Großer Challenge-Timer", "Large challenge timer"),
    ABOVE_HOTBAR("Über der Hotbar", "Above the hotbar");

    private final String germanName;
    private final String englishName;

    TimerPreset(String germanName, String englishName) {
        this.germanName = germanName;
        this.englishName = englishName;
    }

    /**
     * Returns the label chosen by LanguageText.tr; several presets use the same wording in both
     * languages.
     */
    public String displayName() {
        return LanguageText.tr(germanName, englishName);
    }
}

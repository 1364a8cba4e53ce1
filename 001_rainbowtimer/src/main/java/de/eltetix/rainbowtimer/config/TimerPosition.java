/*
 * Places on screen where the timer can be drawn, each with a German and an English label.
 */
package de.eltetix.rainbowtimer.config;

import de.eltetix.rainbowtimer.i18n.LanguageText;

public enum TimerPosition {
    ABOVE_HOTBAR("Über der Hotbar", "Above the hotbar"),
    TOP_CENTER("Oben mittig", "Top center"),
    CENTER("Bildschirmmitte", "Screen center"),
    BOTTOM_LEFT("Unten links", "Bottom left"),
    BOTTOM_RIGHT("Unten rechts", "Bottom right");

    private final String germanName;
    private final String englishName;

    TimerPosition(String germanName, String englishName) {
        this.germanName = germanName;
        this.englishName = englishName;
    }

    /**
     * Returns the German or English label as chosen by LanguageText.tr.
     */
    public String displayName() {
        return LanguageText.tr(germanName, englishName);
    }
}

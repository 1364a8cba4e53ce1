/*
 * Lists the directions a colour gradient can travel across the timer text, each with a German and
 * an English label.
 */
package de.eltetix.rainbowtimer.config;

import de.eltetix.rainbowtimer.i18n.LanguageText;

public enum GradientDirection {
    RIGHT_TO_LEFT("Rechts → Links", "Right → Left"),
    LEFT_TO_RIGHT("Links → Rechts", "Left → Right"),
    PING_PONG("Hin und her", "Back and forth"),
    OUTSIDE_TO_CENTER("Außen → Mitte", "Outside → Center"),
    CENTER_TO_OUTSIDE("Mitte → Außen", "Center → Outside");

    private final String germanName;
    private final String englishName;

    GradientDirection(String germanName, String englishName) {
        this.germanName = germanName;
        this.englishName = englishName;
    }

    /**
     * Hands both labels to LanguageText.tr, which chooses the one shown; no two constants share a
     * label.
     */
    public String displayName() {
        return LanguageText.tr(germanName, englishName);
    }
}

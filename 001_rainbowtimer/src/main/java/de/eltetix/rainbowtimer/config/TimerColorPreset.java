/*
 * Named colour choices, each with German and English labels and a packed 0xRRGGBB value.
 */
package de.eltetix.rainbowtimer.config;

import de.eltetix.rainbowtimer.i18n.LanguageText;

public enum TimerColorPreset {
    WHITE("Weiß", "White", 0xFFFFFF),
    BLACK("Schwarz", "Black", 0x000000),
    RED("Rot", "Red", 0xFF3B30),
    ORANGE("Orange", "Orange", 0xFF9500),
    YELLOW("Gelb", "Yellow", 0xFFD60A),
    LIME("Limette", "Lime", 0x7CFF00),
    GREEN("Grün", "Green", 0x34C759),
    CYAN("Cyan", "Cyan", 0x00E5FF),
    BLUE("Blau", "Blue", 0x2980FF),
    PURPLE("Lila", "Purple", 0xA855F7),
    PINK("Pink", "Pink", 0xFF2D95),
    /**
     * These last two reuse the Blue and Purple labels with different colour values, so only the
     * constant or rgb() tells them apart from BLUE and PURPLE.
     */
    OPSUCHT_BLUE("Blau", "Blue", 0x35B8FF),
    OPSUCHT_PURPLE("Lila", "Purple", 0x7C4DFF);

    private final String germanName;
    private final String englishName;
    private final int rgb;

    TimerColorPreset(String germanName, String englishName, int rgb) {
        this.germanName = germanName;
        this.englishName = englishName;
        this.rgb = rgb;
    }

    public String displayName() {
        return LanguageText.tr(germanName, englishName);
    }

    /**
     * Holds only the 24 colour bits with no alpha byte; RED's 0xFF3B30 splits into red 0xFF, green
     * 0x3B and blue 0x30.
     */
    public int rgb() {
        return rgb;
    }
}

/*
 * Chooses between a German and an English string by reading the translated key
 * "rainbowtimer.language.code". English is used only when it equals "en", ignoring case; any other
 * value gives German.
 */
package de.eltetix.rainbowtimer.i18n;

import net.minecraft.client.resources.language.I18n;

public final class LanguageText {
    private LanguageText() {
    }

    public static boolean isEnglish() {
        return "en".equalsIgnoreCase(I18n.get("rainbowtimer.language.code"));
    }

    public static String tr(String german, String english) {
        return isEnglish() ? english : german;
    }
}

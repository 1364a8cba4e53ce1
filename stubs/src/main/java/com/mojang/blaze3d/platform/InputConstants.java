// Stand-in for Minecraft's InputConstants: keys named after the real GLFW key constants.
package com.mojang.blaze3d.platform;

import java.util.Locale;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(GLFW.GLFW_KEY_UNKNOWN, "UNKNOWN");

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return getKey(event.key());
    }

    /** Stand-in: the key with that GLFW code (letters, digits, F1-F25 and a few named keys). */
    public static Key getKey(int code) {
        String name = null;
        if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z || code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9) {
            name = String.valueOf((char) code);
        } else if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) {
            name = "F" + (code - GLFW.GLFW_KEY_F1 + 1);
        } else {
            for (int index = 0; index < NAMED.length; index++) if (NAMED_CODES[index] == code) name = NAMED[index];
        }
        // Codes outside letters, digits, F1-F25 and these twelve names give UNKNOWN here;
        // Minecraft also names keys such as shift and the keypad.
        return name == null ? UNKNOWN : new Key(code, name);
    }

    /** Stand-in: a key by its GLFW name ("F6", "K", "ESCAPE") or saved name ("key.keyboard.f6"); null if unknown. */
    public static Key byName(String name) {
        String upper = name.replaceFirst("^key\\.keyboard\\.", "").toUpperCase(Locale.ROOT);
        if (upper.equals("UNKNOWN")) return UNKNOWN;
        for (int code = 0; code <= GLFW.GLFW_KEY_LAST; code++) {
            Key key = getKey(code);
            if (key != UNKNOWN && key.displayName().equals(upper)) return key;
        }
        return null;
    }

    private static final String[] NAMED = {"SPACE", "ESCAPE", "ENTER", "TAB", "BACKSPACE", "DELETE", "RIGHT", "LEFT", "DOWN", "UP", "HOME", "END"};
    private static final int[] NAMED_CODES = {GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_TAB,
            GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN,
            GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_HOME, GLFW.GLFW_KEY_END};

    public enum Type { KEYSYM }

    public record Key(int getValue, String displayName) {
        public String getName() {
            return "key.keyboard." + displayName.toLowerCase(Locale.ROOT);
        }
    }
}

// Stand-in for Minecraft's KeyMapping: a named binding that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    final String name;
    InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        // The type and category are ignored here, while Minecraft's KeyMapping keeps both.
        this.key = InputConstants.getKey(keyCode);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** Bindings are looked up on each press, so there is nothing to rebuild. */
    public static void resetMapping() {
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(key == InputConstants.UNKNOWN ? "Not bound" : key.displayName());
    }

    void click() {
        clickCount++;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}

// Stand-in for Minecraft's Component: text with styled parts; translatable text is resolved at once.
package net.minecraft.network.chat;

import java.util.function.BiConsumer;
import net.minecraft.client.resources.language.I18n;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(I18n.get(key, args));
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    String getString();

    /** Stand-in: each run of text with its effective style, in order. */
    void visit(Style parent, BiConsumer<String, Style> visitor);
}

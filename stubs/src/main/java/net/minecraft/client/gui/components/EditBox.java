// Stand-in for Minecraft's EditBox: a text field with a length limit, hint and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * The box holds only its value string, with no cursor, selection or input filter as the real one
 * has.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public String describe() {
        return "[edit] " + getMessage().getString() + " = \"" + value + "\""
                + (value.isEmpty() && hint != null ? " (hint " + hint.getString() + ")" : "")
                + String.format(" #%06X", textColor & 0xFFFFFF) + (active ? "" : " (inactive)");
    }
}

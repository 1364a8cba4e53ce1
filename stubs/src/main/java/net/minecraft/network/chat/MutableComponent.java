// Stand-in for Minecraft's MutableComponent: own text and style plus appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder();
        visit(Style.EMPTY, (part, partStyle) -> builder.append(part));
        return builder.toString();
    }

    @Override
    public void visit(Style parent, BiConsumer<String, Style> visitor) {
        Style own = style.inherit(parent);
        if (!text.isEmpty()) visitor.accept(text, own);
        for (Component sibling : siblings) sibling.visit(own, visitor);
    }

    /**
     * This gives the plain text, where Minecraft's MutableComponent prints a debug form with its
     * contents, style and siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}

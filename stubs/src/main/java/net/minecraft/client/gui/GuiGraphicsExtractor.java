// Stand-in for Minecraft's GuiGraphicsExtractor: records each text and fill with its pose; no pixels.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import net.minecraft.network.chat.Component;

/**
 * Points are recorded after the pose maps them. After translate 10,5 then scale 2, point 1,1 is
 * recorded as 12,7.
 */
public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final Pose pose = new Pose();
    /** Stand-in: one line per text or fill drawn, as the console prints it. */
    public final List<String> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Pose pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        drawn.add(String.format(Locale.ROOT, "fill %s..%s #%08X", pose.at(x1, y1), pose.at(x2, y2), argb));
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        List<String> charColors = new ArrayList<>();
        boolean[] bold = {false};
        text.visit(net.minecraft.network.chat.Style.EMPTY, (part, style) -> {
            String color = String.format("#%06X", style.color() != null ? style.color() : argb & 0xFFFFFF);
            bold[0] |= Boolean.TRUE.equals(style.bold());
            for (int index = 0; index < part.length(); index++) charColors.add(color);
        });
        StringBuilder colors = new StringBuilder();
        for (int start = 0, end; start < charColors.size(); start = end) {
            for (end = start + 1; end < charColors.size() && charColors.get(end).equals(charColors.get(start)); end++) {
            }
            colors.append(' ').append(charColors.get(start)).append(end - start > 1 ? "x" + (end - start) : "");
        }
        drawn.add(String.format(Locale.ROOT, "text %s%s%s%s \"%s\"%s", pose.at(x, y),
                pose.scale == 1 ? "" : String.format(Locale.ROOT, " scale %.2f", pose.scale),
                shadow ? " shadow" : "", bold[0] ? " bold" : "", text.getString(), colors));
    }

    /** Stand-in for the 2D matrix stack: translation and uniform scale. */
    public static final class Pose {
        private final Deque<float[]> stack = new ArrayDeque<>();
        private float x;
        private float y;
        private float scale = 1;

        public Pose pushMatrix() {
            stack.push(new float[] {x, y, scale});
            return this;
        }

        public Pose popMatrix() {
            float[] top = stack.pop();
            x = top[0];
            y = top[1];
            scale = top[2];
            return this;
        }

        public Pose translate(float dx, float dy) {
            x += dx * scale;
            y += dy * scale;
            return this;
        }

        /**
         * sy is ignored, so y is scaled by sx too, while the real matrix stack scales the two axes
         * separately.
         */
        public Pose scale(float sx, float sy) {
            scale *= sx;
            return this;
        }

        String at(int px, int py) {
            return Math.round(x + px * scale) + "," + Math.round(y + py * scale);
        }
    }
}

/*
 * Draws the timer HUD each time render is given a GUI render event. It shows the stopwatch,
 * countdown and main timer as stacked lines coloured per character at a configured anchor, plus a
 * large centred milestone clock with an optional message. Game classes are reached only by
 * reflection, through ReflectionUtil and drawString's own method search, so differently named
 * drawing and matrix methods are handled and drawing is skipped when none fit. Each frame reads
 * the resolved config and one timestamp, builds and measures Line objects, transforms the pose for
 * position and scale, draws, and pops the pose before the separately transformed milestone
 * overlay. Colours come from color, which picks a mode and blends through paletteGradient, mix and
 * hsb.
 */
package de.eltetix.rainbowtimer.render;

import de.eltetix.rainbowtimer.config.NeoTimerConfig;
import de.eltetix.rainbowtimer.config.TimerColorMode;
import de.eltetix.rainbowtimer.config.TimerPosition;
import de.eltetix.rainbowtimer.feature.AuxiliaryTimers;
import de.eltetix.rainbowtimer.feature.LocalCountdown;
import de.eltetix.rainbowtimer.feature.LocalStopwatch;
import de.eltetix.rainbowtimer.feature.MilestoneSettings;
import de.eltetix.rainbowtimer.i18n.LanguageText;
import de.eltetix.rainbowtimer.sound.TimerSoundAction;
import de.eltetix.rainbowtimer.sound.TimerSounds;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.TimerFormatter;
import de.eltetix.rainbowtimer.timer.TimerState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class TimerHudRenderer {
    /**
     * Vertical distance in unscaled pixels between stacked lines; each line's background box also
     * ends this far below the line's y.
     */
    private static final int LINE_SPACING = 12;
    /**
     * Fixed RGB colours cycled by CLASSIC_RAINBOW; drawRainbow adds full alpha later.
     */
    private static final int[] CLASSIC = {0xFF004C, 0xFF9F00, 0xFFF200, 0x00E676, 0x00B0FF, 0x7C4DFF, 0xFF00E5};
    /**
     * Main timer, whose visibility, state, elapsed time and milestones drive the NORMAL line, the
     * PAUSED label and the overlay.
     */
    private final LocalTimer timer;

    public TimerHudRenderer(LocalTimer timer) {
        this.timer = timer;
    }

    /**
     * event must offer getGuiGraphics. Nothing is drawn without it, without a player, or without a
     * font. Any Throwable is swallowed, so a failure only ends this HUD draw.
     */
    public void render(Object event) {
        try {
            Object graphics = ReflectionUtil.invoke(event, "getGuiGraphics");
            if (graphics == null) return;
            // Called directly rather than through ReflectionUtil, so a missing class or method
            // throws and is caught at the end instead of returning null.
            Object minecraft = Class.forName("net.minecraft.client.Minecraft").getMethod("getInstance").invoke(null);
            if (ReflectionUtil.field(minecraft, "player") == null) return;
            Object font = ReflectionUtil.field(minecraft, "font");
            // Falls back to a no-argument font method when no such field can be read.
            if (font == null) font = ReflectionUtil.invoke(minecraft, "font");
            if (font == null) return;

            LocalCountdown countdown = AuxiliaryTimers.countdown();
            LocalStopwatch stopwatch = AuxiliaryTimers.stopwatch();
            // Polled every frame before any visibility check, so a completed countdown is saved
            // and plays the STOP sound even when its line is hidden.
            if (countdown.consumeCompletionEvent()) {
                AuxiliaryTimers.save();
                TimerSounds.play(TimerSoundAction.STOP);
            }
            NeoTimerConfig.Resolved config = NeoTimerConfig.resolved();
            // One timestamp for the whole frame keeps the milestone checks and all colour
            // animations in step.
            long now = System.currentTimeMillis();
            long milestoneMillis = timer.milestoneMillis(MilestoneSettings.enabled(),
                    MilestoneSettings.recurringEnabled(), MilestoneSettings.intervalMillis(),
                    MilestoneSettings.customMilestones(), now);
            // May be null or blank, in which case drawMilestone shows only the clock.
            String milestoneMessage = timer.milestoneMessage(now);
            // A negative value (NO_MILESTONE) means no milestone is showing, and the centre clock is
            // skipped.
            String milestoneTime = milestoneMillis < 0 ? null : TimerFormatter.formatMilestone(milestoneMillis, config.format());
            // Order is stopwatch, countdown, main timer. Layout indexes from this order, and the
            // main timer's row anchors the PAUSED label.
            List<Line> lines = new ArrayList<>();
            if (stopwatch.isVisible()) {
                String prefix = LanguageText.tr("STOPPUHR ", "STOPWATCH ");
                String value = prefix + TimerFormatter.format(stopwatch.elapsedMillis(), config.format());
                if (!stopwatch.isRunning()) value += "  STOP";
                lines.add(new Line(value, Type.STOPWATCH));
            }
            if (countdown.isVisible()) {
                String value = "COUNTDOWN " + TimerFormatter.format(countdown.remainingMillis(), config.format());
                // DONE is appended only when the countdown has stopped at exactly zero, not when
                // it is paused with time left.
                if (!countdown.isRunning() && countdown.remainingMillis() == 0) {
                    value += LanguageText.tr("  FERTIG", "  DONE");
                }
                lines.add(new Line(value, Type.COUNTDOWN));
            }
            if (timer.isVisible()) {
                lines.add(new Line(TimerFormatter.format(timer.elapsedMillis(), config.format()), Type.NORMAL));
            }
            // Returning here avoids pushing a pose when there is nothing to draw.
            if (lines.isEmpty() && milestoneTime == null) return;
            int maxWidth = 0;
            for (Line line : lines) {
                line.width = width(font, line.text);
                maxWidth = Math.max(maxWidth, line.width);
            }
            // sizePercent 150 gives scale 1.5. Widths are measured unscaled, so visualWidth is the
            // on-screen width that the corner anchors need.
            float scale = config.sizePercent() / 100.0F;
            // 320 by 240 is used when the calls yield no Number.
            int screenWidth = ReflectionUtil.intValue(ReflectionUtil.invoke(graphics, "guiWidth"), 320);
            int screenHeight = ReflectionUtil.intValue(ReflectionUtil.invoke(graphics, "guiHeight"), 240);
            int visualWidth = Math.round(maxWidth * scale);
            Position position = resolve(config.position(), screenWidth, screenHeight, visualWidth);
            int originX = position.x + config.xOffset();
            int originY = position.y + config.yOffset();
            boolean topCentered = config.position() == TimerPosition.TOP_CENTER;
            Object pose = ReflectionUtil.invoke(graphics, "pose");
            // When this succeeds, drawing is relative to (0,0) in a pose already moved to the
            // origin and scaled. Otherwise coordinates stay in screen space at scale 1, so the
            // size setting has no effect.
            boolean transformed = pushAndTransform(pose, originX, originY, scale);
            int x = transformed ? 0 : originX;
            int y = transformed ? 0 : originY;
            int mainTimerY = Integer.MIN_VALUE;
            // With three lines and any anchor other than TOP_CENTER, indexes 0, 1 and 2 give
            // offsets -24, -12 and 0, so the last line sits on the origin. At TOP_CENTER the
            // offsets are 0, 12 and 24.
            for (int index = 0; index < lines.size(); index++) {
                Line line = lines.get(index);
                // Top-anchored lines grow downwards, all other anchors grow upwards
                int lineY = topCentered
                        ? y + index * LINE_SPACING
                        : y + (index - (lines.size() - 1)) * LINE_SPACING;
                // The box is centred on x with 4 pixels of padding on each side, and it runs from
                // 3 pixels above the text to LINE_SPACING below its top, in translucent black.
                if (config.background()) fill(graphics,
                        x - line.width / 2 - 4,
                        lineY - 3,
                        x + line.width / 2 + 4,
                        lineY + LINE_SPACING,
                        0x66000000);
                // The text starts half its measured width left of x, so it is centred.
                drawRainbow(graphics, font, line.text, x - line.width / 2, lineY, config, now);
                if (line.type == Type.NORMAL) mainTimerY = lineY;
            }
            // PAUSED goes one row below the main timer, and only if that row was drawn. For
            // upward-growing anchors it therefore lands below the origin.
            if (timer.state() == TimerState.PAUSED && mainTimerY != Integer.MIN_VALUE) {
                int pauseY = mainTimerY + LINE_SPACING;
                String pausedText = LanguageText.tr("PAUSIERT", "PAUSED");
                drawPlain(graphics, font, pausedText, x - width(font, pausedText) / 2, pauseY, 0xFFFFD54F, config.shadow(), config.bold());
            }
            // Popped before the milestone overlay, which builds its own transforms from screen
            // coordinates.
            if (transformed) pop(pose);
            if (milestoneTime != null) {
                drawMilestone(graphics, font, milestoneTime, milestoneMessage, screenWidth, screenHeight, config, now);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws the clock at 3x scale around a point 10 pixels above screen centre, and a non-blank
     * message at 1.5x scale 22 pixels below centre, each with its own push and pop. Without a
     * working pose both draw unscaled at those points.
     */
    private static void drawMilestone(Object graphics, Object font, String value,
                                      String message, int screenWidth, int screenHeight,
                                      NeoTimerConfig.Resolved config, long now) {
        int clockWidth = width(font, value);
        Object pose = ReflectionUtil.invoke(graphics, "pose");
        boolean transformed = pushAndTransform(pose, screenWidth / 2, screenHeight / 2 - 10, 3.0F);
        // In pose space the text starts half its unscaled width to the left, and the 3x scale
        // turns that into centring on screen.
        int x = transformed ? -clockWidth / 2 : screenWidth / 2 - clockWidth / 2;
        int y = transformed ? 0 : screenHeight / 2 - 10;
        if (config.background()) {
            fill(graphics, x - 5, y - 4, x + clockWidth + 5, y + 13, 0x88000000);
        }
        drawRainbow(graphics, font, value, x, y, config, now);
        if (transformed) pop(pose);
        if (message != null && !message.isBlank()) {
            int messageWidth = width(font, message);
            // Reuses the pose from the clock step; if this push fails, the message is drawn
            // unscaled in screen coordinates.
            transformed = pushAndTransform(pose, screenWidth / 2, screenHeight / 2 + 22, 1.5F);
            x = transformed ? -messageWidth / 2 : screenWidth / 2 - messageWidth / 2;
            y = transformed ? 0 : screenHeight / 2 + 22;
            if (config.background()) {
                fill(graphics, x - 5, y - 4, x + messageWidth + 5, y + 13, 0x88000000);
            }
            drawRainbow(graphics, font, message, x, y, config, now);
            if (transformed) pop(pose);
        }
    }

    /**
     * Draws one character at a time so each can take its own colour by index. The cursor advances
     * by each character's measured width.
     */
    private static void drawRainbow(Object graphics, Object font, String value, int x, int y,
                                    NeoTimerConfig.Resolved config, long now) {
        int cursor = x;
        for (int index = 0; index < value.length(); index++) {
            String character = String.valueOf(value.charAt(index));
            // The colour functions return bare RGB, so full alpha is OR-ed in to make the glyph
            // opaque.
            int color = color(config, index, Math.max(1, value.length()), now) | 0xFF000000;
            // The outline is four black copies offset one pixel left, right, up and down, drawn
            // first so the coloured glyph covers them.
            if (config.outline()) {
                drawString(graphics, font, character, cursor - 1, y, 0xFF000000, false);
                drawString(graphics, font, character, cursor + 1, y, 0xFF000000, false);
                drawString(graphics, font, character, cursor, y - 1, 0xFF000000, false);
                drawString(graphics, font, character, cursor, y + 1, 0xFF000000, false);
            }
            drawPlain(graphics, font, character, cursor, y, color, config.shadow(), config.bold());
            cursor += width(font, character);
        }
    }

    /**
     * Bold is imitated by redrawing one pixel to the right without shadow, so the shadow is not
     * doubled.
     */
    private static void drawPlain(Object graphics, Object font, String value, int x, int y, int color, boolean shadow, boolean bold) {
        drawString(graphics, font, value, x, y, color, shadow);
        if (bold) drawString(graphics, font, value, x + 1, y, color, false);
    }

    // Tries the known six-argument text drawing methods, wrapping the text in a Component where needed
    private static void drawString(Object graphics, Object font, String value, int x, int y, int color, boolean shadow) {
        // drawString overloads are tried before text ones. Within each name, the first
        // six-parameter method whose first parameter accepts the font is used, and any failure
        // moves on to the next candidate. If none works, nothing is drawn.
        for (String methodName : new String[]{"drawString", "text"}) {
            for (Method method : graphics.getClass().getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 6) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (!parameters[0].isInstance(font)) continue;
                Object text = value;
                try {
                    // A second parameter that accepts String (String itself or a supertype) takes
                    // the raw text; any other type gets the wrapped Component.
                    if (parameters[1] != String.class && !parameters[1].isAssignableFrom(String.class)) {
                        Class<?> component = Class.forName("net.minecraft.network.chat.Component");
                        Method literal = component.getMethod("literal", String.class);
                        text = literal.invoke(null, value);
                    }
                    // Position and colour are boxed to each parameter's declared numeric type. The
                    // shadow flag goes in unchecked, so a type mismatch throws and the next method
                    // is tried.
                    method.invoke(graphics, font, text, number(parameters[2], x), number(parameters[3], y), number(parameters[4], color), shadow);
                    return;
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Widens to float, double or long as declared; any other type, int included, receives the
     * Integer unchanged.
     */
    private static Object number(Class<?> type, int value) {
        if (type == float.class || type == Float.class) return (float) value;
        if (type == double.class || type == Double.class) return (double) value;
        if (type == long.class || type == Long.class) return (long) value;
        return value;
    }

    /**
     * Falls back to 6 pixels per character, e.g. 48 for an eight-character string, when the font's
     * width call gives no Number.
     */
    private static int width(Object font, String value) {
        Object result = ReflectionUtil.invoke(font, "width", value);
        return result instanceof Number number ? number.intValue() : value.length() * 6;
    }

    /**
     * ReflectionUtil converts the five ints to whatever the first accepting fill overload takes.
     */
    private static void fill(Object graphics, int x1, int y1, int x2, int y2, int color) {
        ReflectionUtil.invoke(graphics, "fill", x1, y1, x2, y2, color);
    }

    /**
     * Pushes the pose, then translates to (x, y) and scales, trying a three-argument form before a
     * two-argument one for each step. If the push works but the translate or scale does not, the
     * push is undone and false returned. Callers then draw in screen coordinates and skip their
     * pop, which keeps the stack balanced.
     */
    private static boolean pushAndTransform(Object pose, int x, int y, float scale) {
        if (pose == null) return false;
        boolean pushed = ReflectionUtil.invokePresent(pose, "pushPose") || ReflectionUtil.invokePresent(pose, "pushMatrix");
        if (!pushed) return false;
        boolean moved = ReflectionUtil.invokePresent(pose, "translate", (double) x, (double) y, 0.0)
                || ReflectionUtil.invokePresent(pose, "translate", (float) x, (float) y);
        boolean scaled = ReflectionUtil.invokePresent(pose, "scale", scale, scale, scale)
                || ReflectionUtil.invokePresent(pose, "scale", scale, scale);
        if (!moved || !scaled) {
            pop(pose);
            return false;
        }
        return true;
    }

    /**
     * Tries popPose before popMatrix, the same order pushAndTransform uses to push.
     */
    private static void pop(Object pose) {
        if (!ReflectionUtil.invokePresent(pose, "popPose")) {
            ReflectionUtil.invokePresent(pose, "popMatrix");
        }
    }

    /**
     * Returns bare RGB for character index out of total at time now. Animated modes scale their
     * speed by speedPercent / 100.
     */
    private static int color(NeoTimerConfig.Resolved config, int index, int total, long now) {
        return switch (config.colorMode()) {
            // At 100% speed the hue moves 0.12 of the wheel per second, with speed floored at 5%.
            // Each character sits 0.075 further round, so 8 characters span 0.525 of the wheel.
            case SMOOTH_RAINBOW -> hsb((float) mod1(now / 1000.0 * 0.12 * Math.max(0.05, config.speedPercent() / 100.0) + index * 0.075), 0.92F, 1.0F);
            // Steps one palette entry every 13000 / speedPercent ms, but no faster than every 35
            // ms: 100% gives 130 ms and 500% is held at 35 ms. Neighbouring characters are one
            // entry apart.
            case CLASSIC_RAINBOW -> CLASSIC[Math.floorMod((int) (now / Math.max(35, Math.round(13000.0 / Math.max(1, config.speedPercent())))) + index, CLASSIC.length)];
            case SOLID -> config.primaryRgb();
            // Static gradient: the first character gets the first palette colour and the last
            // character the last; index 2 of 5 gets progress 0.5.
            case GRADIENT -> paletteGradient(config.gradientRgb(), total <= 1 ? 0.0F : (float) index / (total - 1), false);
            case FLOWING_GRADIENT -> flowingGradient(config, index, total, now);
            case PULSE -> {
                // The whole string shares one colour that swings between the palette ends along a
                // sine. At 100% speed a full cycle takes 2π × 700 ms, about 4.4 s.
                float progress = (float) ((Math.sin(now / 700.0 * Math.max(0.1, config.speedPercent() / 100.0)) + 1.0) * 0.5);
                yield paletteGradient(config.gradientRgb(), progress, false);
            }
        };
    }

    /**
     * The string spans 1.35 of the palette loop, and the pattern drifts 0.22 of a loop per second
     * at 100% speed. mod1 wraps the value, and cyclic blending fades the last colour back into the
     * first.
     */
    private static int flowingGradient(NeoTimerConfig.Resolved config, int index, int total, long now) {
        double position = total <= 1 ? 0.0 : (double) index / (total - 1);
        double flow = now / 1000.0 * 0.22 * Math.max(0.05, config.speedPercent() / 100.0);
        return paletteGradient(config.gradientRgb(), (float) mod1(position * 1.35 + flow), true);
    }

    /**
     * Blends between palette colours with smoothstep. Without cycling, n colours give n-1 segments
     * on [0,1]; cycling adds one segment from the last colour back to the first. With 3 colours,
     * no cycling and progress 0.75: scaled is 1.5, first is 1, local is 0.5 and eases to 0.5, an
     * even mix of colours 1 and 2.
     */
    private static int paletteGradient(int[] palette, float progress, boolean cyclic) {
        if (palette == null || palette.length == 0) return 0xFFFFFF;
        if (palette.length == 1) return palette[0];
        progress = Math.max(0.0F, Math.min(1.0F, progress));
        int segments = cyclic ? palette.length : palette.length - 1;
        float scaled = progress * segments;
        // The clamp keeps progress 1.0 in the last segment, with local 1, instead of indexing past
        // the end.
        int first = Math.min(segments - 1, (int) Math.floor(scaled));
        float local = scaled - first;
        // Smoothstep 3t² − 2t³ eases in and out, e.g. 0.25 becomes 0.15625.
        local = local * local * (3.0F - 2.0F * local);
        return mix(palette[first], cyclic ? palette[(first + 1) % palette.length] : palette[first + 1], local);
    }

    /**
     * Linear blend per channel; bits above the low 24 are dropped. Mixing 0x000000 and 0xFF0000 at
     * 0.5 gives red 128, since 127.5 rounds up.
     */
    private static int mix(int first, int second, float progress) {
        progress = Math.max(0.0F, Math.min(1.0F, progress));
        int r1 = (first >> 16) & 255;
        int g1 = (first >> 8) & 255;
        int b1 = first & 255;
        int r2 = (second >> 16) & 255;
        int g2 = (second >> 8) & 255;
        int b2 = second & 255;
        return (Math.round(r1 + (r2 - r1) * progress) << 16) | (Math.round(g1 + (g2 - g1) * progress) << 8) | Math.round(b1 + (b2 - b1) * progress);
    }

    /**
     * HSB to RGB: the hue wheel splits into six sectors, and p, q and t are the floor, falling and
     * rising channel levels within a sector. Hue 0.25 at full saturation and brightness gives
     * sector 1 and fraction 0.5, hence RGB (128, 255, 0).
     */
    private static int hsb(float hue, float saturation, float brightness) {
        hue = (float) mod1(hue);
        float scaled = hue * 6.0F;
        int sector = (int) Math.floor(scaled);
        float fraction = scaled - sector;
        float p = brightness * (1.0F - saturation);
        float q = brightness * (1.0F - saturation * fraction);
        float t = brightness * (1.0F - saturation * (1.0F - fraction));
        float r;
        float g;
        float b;
        // A hue just below 1 can round to 1.0F as a float, giving sector 6; floorMod wraps that to
        // 0, so it shows as red.
        switch (Math.floorMod(sector, 6)) {
            case 0 -> {
                r = brightness;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = brightness;
                b = p;
            }
            case 2 -> {
                r = p;
                g = brightness;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = brightness;
            }
            case 4 -> {
                r = t;
                g = p;
                b = brightness;
            }
            default -> {
                r = brightness;
                g = p;
                b = q;
            }
        }
        return (Math.round(r * 255.0F) << 16) | (Math.round(g * 255.0F) << 8) | Math.round(b * 255.0F);
    }

    /**
     * Fractional part in [0,1), negatives included: -0.25 gives 0.75.
     */
    private static double mod1(double value) {
        return value - Math.floor(value);
    }

    private static Position resolve(TimerPosition anchor, int screenWidth, int screenHeight, int width) {
        return switch (anchor) {
            case TOP_CENTER -> new Position(screenWidth / 2, 8);
            case CENTER -> new Position(screenWidth / 2, screenHeight / 2 - 5);
            case BOTTOM_LEFT -> new Position(8 + width / 2, screenHeight - 18);
            case BOTTOM_RIGHT -> new Position(screenWidth - 8 - width / 2, screenHeight - 18);
            case ABOVE_HOTBAR -> new Position(screenWidth / 2, screenHeight - 50);
        };
    }

    /**
     * NORMAL marks the main timer row, which anchors the PAUSED label.
     */
    private enum Type { STOPWATCH, COUNTDOWN, NORMAL }

    /**
     * width is filled in by render after construction, once the font is known.
     */
    private static final class Line {
        final String text;
        final Type type;
        int width;

        Line(String text, Type type) {
            this.text = text;
            this.type = type;
        }
    }

    private record Position(int x, int y) {}
}

/*
 * Draws the timer HUD each frame. It stacks optional stopwatch, countdown and main-timer lines,
 * colors each character by the configured color mode, and places the stack at a screen anchor with
 * an offset and a scale. extractRenderState also consumes the countdown's completion event, which
 * saves the auxiliary timers and plays the stop sound, so that side effect runs during rendering.
 * A pause label follows a paused main timer. An active milestone is drawn large at screen center,
 * outside the HUD's scale.
 */
package de.eltetix.rainbowtimer.render;

import de.eltetix.rainbowtimer.config.TimerConfig;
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

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class TimerHudRenderer {
    /**
     * Palette for CLASSIC_RAINBOW; each character starts one entry further along, and all of them
     * advance one entry per time step.
     */
    private static final int[] CLASSIC_COLORS = { 0xFF004C, 0xFF9F00, 0xFFF200, 0x00E676, 0x00B0FF, 0x7C4DFF, 0xFF00E5 };
    /**
     * Vertical distance between stacked lines in unscaled units; it also sets the bottom edge of
     * each line's background.
     */
    private static final int LINE_SPACING = 12;
    private static final float MILESTONE_SCALE = 3.0F;
    private final LocalTimer timer;
    private final TimerConfig config;
    public TimerHudRenderer(LocalTimer timer, TimerConfig config) { this.timer = timer; this.config = config; }
    public void extractRenderState(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalCountdown countdown = AuxiliaryTimers.countdown();
        LocalStopwatch stopwatch = AuxiliaryTimers.stopwatch();
        // Checked before any visibility test, so a finishing countdown is saved and sounds even
        // when its line is hidden.
        if (countdown.consumeCompletionEvent()) { AuxiliaryTimers.save(); TimerSounds.play(config, TimerSoundAction.STOP); }
        // One timestamp is shared by the milestone check and all color animation, so the whole
        // frame stays consistent.
        long now = System.currentTimeMillis();
        long milestone = timer.milestoneMillis(MilestoneSettings.enabled(), MilestoneSettings.recurringEnabled(), MilestoneSettings.intervalMillis(), MilestoneSettings.customMilestones(), now);
        String milestoneMessage = timer.milestoneMessage(now);
        // A negative milestone value means no milestone is active.
        String milestoneText = milestone < 0 ? null : TimerFormatter.formatMilestone(milestone, config.displayFormat());
        List<DisplayLine> lines = new ArrayList<>();
        // Lines are added as stopwatch, countdown, main timer; with a bottom anchor the last one,
        // the main timer, sits on the anchor itself.
        if (stopwatch.isVisible()) { String text = LanguageText.tr("STOPPUHR ", "STOPWATCH ") + TimerFormatter.format(stopwatch.elapsedMillis(), config.displayFormat()); if (!stopwatch.isRunning()) text += "  STOP"; lines.add(new DisplayLine(text, LineType.STOPWATCH)); }
        if (countdown.isVisible()) { String text = "COUNTDOWN " + TimerFormatter.format(countdown.remainingMillis(), config.displayFormat()); if (!countdown.isRunning() && countdown.remainingMillis() == 0L) text += LanguageText.tr("  FERTIG", "  DONE"); lines.add(new DisplayLine(text, LineType.COUNTDOWN)); }
        if (timer.isVisible()) lines.add(new DisplayLine(TimerFormatter.format(timer.elapsedMillis(), config.displayFormat()), LineType.NORMAL));
        if (lines.isEmpty() && milestoneText == null) return;
        int maxWidth = 0;
        // Styled text and width are cached on each line for centering and backgrounds; the widest
        // line sets the width used for corner anchors.
        for (DisplayLine line : lines) { line.styled = createStyledText(line.text, config, now); line.width = minecraft.font.width(line.styled); maxWidth = Math.max(maxWidth, line.width); }
        float scale = config.sizePercent() / 100.0F;
        // With sizePercent 150 and a widest line of 80, scale is 1.5 and scaledWidth is 120, so
        // BOTTOM_LEFT centers at 8 + 60 = 68.
        int scaledWidth = Math.round(maxWidth * scale);
        Position origin = resolvePosition(config.position(), graphics.guiWidth(), graphics.guiHeight(), scaledWidth);
        int x = origin.centerX + config.xOffset();
        int y = origin.y + config.yOffset();
        boolean topAnchored = config.position() == TimerPosition.TOP_CENTER;
        int count = lines.size();
        int mainTimerY = Integer.MIN_VALUE;
        // Translation comes before scaling, so line coordinates below are unscaled offsets around
        // the anchor.
        graphics.pose().pushMatrix(); graphics.pose().translate(x, y); graphics.pose().scale(scale, scale);
        for (int i = 0; i < count; i++) {
            // Top-anchored stacks grow downward, all others grow upward from the anchor
            DisplayLine line = lines.get(i); int lineY = topAnchored ? i * LINE_SPACING : (i - (count - 1)) * LINE_SPACING;
            // Background spans 3 units above the text to the next line's start, with 4 units of
            // padding on each side.
            if (config.backgroundEnabled()) graphics.fill(-line.width / 2 - 4, lineY - 3, line.width / 2 + 4, lineY + LINE_SPACING, 0x66000000);
            drawCenteredText(graphics, minecraft.font, line.text, line.styled, lineY, config);
            if (line.type == LineType.NORMAL) mainTimerY = lineY;
        }
        // The label goes one line below the main timer and appears only when that line was drawn.
        if (timer.state() == TimerState.PAUSED && mainTimerY != Integer.MIN_VALUE) { int pauseY = mainTimerY + LINE_SPACING; MutableComponent pause = Component.literal(LanguageText.tr("PAUSIERT", "PAUSED")).withStyle(style -> style.withColor(0xFFD54F).withBold(config.boldText())); drawCenteredComponent(graphics, minecraft.font, pause, pauseY, config.textShadow()); }
        graphics.pose().popMatrix();
        // Drawn after popMatrix, so the milestone ignores the HUD scale and offsets.
        if (milestoneText != null) drawMilestone(graphics, minecraft.font, milestoneText, milestoneMessage, config, now);
    }
    /**
     * The milestone is drawn at triple size, 10 units above screen center; an optional message
     * goes at 1.5x size, 22 units below center.
     */
    private static void drawMilestone(GuiGraphicsExtractor graphics, Font font, String text, String message, TimerConfig config, long now) {
        MutableComponent styled = createStyledText(text, config, now); int width = font.width(styled);
        graphics.pose().pushMatrix(); graphics.pose().translate(graphics.guiWidth() / 2.0F, graphics.guiHeight() / 2.0F - 10.0F); graphics.pose().scale(MILESTONE_SCALE, MILESTONE_SCALE);
        if (config.backgroundEnabled()) graphics.fill(-width / 2 - 5, -4, width / 2 + 5, 13, 0x88000000);
        drawCenteredText(graphics, font, text, styled, 0, config);
        graphics.pose().popMatrix();
        if (message != null && !message.isBlank()) {
            MutableComponent styledMessage = createStyledText(message, config, now); int messageWidth = font.width(styledMessage);
            graphics.pose().pushMatrix(); graphics.pose().translate(graphics.guiWidth() / 2.0F, graphics.guiHeight() / 2.0F + 22.0F); graphics.pose().scale(1.5F, 1.5F);
            if (config.backgroundEnabled()) graphics.fill(-messageWidth / 2 - 5, -4, messageWidth / 2 + 5, 13, 0x88000000); drawCenteredText(graphics, font, message, styledMessage, 0, config); graphics.pose().popMatrix();
        }
    }
    public static MutableComponent createStyledText(final String text, final TimerConfig config) { return createStyledText(text, config, System.currentTimeMillis()); }
    public static MutableComponent createStyledText(final String text, final TimerConfig config, final long now) {
        // Empty text yields an empty component because the loop never runs; the minimum of 1 only
        // matters for the divisions in the color functions.
        MutableComponent result = Component.empty(); int length = Math.max(1, text.length());
        for (int i = 0; i < text.length(); i++) { final int color = colorForCharacter(config, i, length, now); result.append(Component.literal(String.valueOf(text.charAt(i))).withStyle(style -> style.withColor(color).withBold(config.boldText()))); }
        return result;
    }
    private static int colorForCharacter(TimerConfig config, int index, int length, long now) {
        return switch (config.colorMode()) {
            // GRADIENT spreads the palette across the text: with 5 characters, index 2 gets t =
            // 0.5.
            case SOLID -> config.primaryRgb(); case FLOWING_GRADIENT -> flowingGradient(config, index, length, now); case GRADIENT -> { float t = length <= 1 ? 0F : (float) index / (length - 1); yield paletteGradient(config.activeGradientColors(), t, false); }
            case SMOOTH_RAINBOW -> smoothRainbow(config, index, now); case CLASSIC_RAINBOW -> classicRainbow(config, index, now);
            // PULSE gives all characters one color that swings through the palette; at 100% speed
            // the period is 2π·700 ≈ 4398 ms, and speed is floored at 10%.
            case PULSE -> { float p = (float) (0.5 + 0.5 * Math.sin(now / 700.0D * Math.max(0.1D, config.rainbowSpeedPercent() / 100.0D))); yield paletteGradient(config.activeGradientColors(), p, false); }
        };
    }
    private static int flowingGradient(TimerConfig config, int index, int length, long now) {
        // At 100% speed the phase moves 0.22 palette cycles per second; base is stretched by 1.35,
        // so the text spans more than one cycle.
        double speed = Math.max(0.05D, config.rainbowSpeedPercent() / 100.0D); double base = length <= 1 ? 0.0D : (double) index / (length - 1); double phase = now / 1000.0D * 0.22D * speed; double position;
        switch (config.gradientDirection()) {
            // The outside and center modes use distance from the middle, so mirrored characters
            // share a color; PING_PONG swings by a sine of amplitude 0.65 instead of drifting, and
            // any direction not listed drifts by subtracting the phase.
            case RIGHT_TO_LEFT -> position = floorModOne(base * 1.35D + phase); case OUTSIDE_TO_CENTER -> position = floorModOne(Math.abs(base - 0.5D) * 2.0D * 1.35D + phase); case CENTER_TO_OUTSIDE -> position = floorModOne(Math.abs(base - 0.5D) * 2.0D * 1.35D - phase); case PING_PONG -> position = floorModOne(base * 1.35D + Math.sin(now / 1000.0D * 0.75D * speed) * 0.65D); default -> position = floorModOne(base * 1.35D - phase);
        }
        return paletteGradient(config.activeGradientColors(), (float) position, true);
    }
    /**
     * An empty palette gives white and a single color stays constant. Cyclic mode adds an interval
     * from the last color back to the first. Non-cyclic with 3 colors at 0.75: scaled = 1.5, index
     * 1, local 0.5, eased 0.5, the midpoint of colors 1 and 2. At 1.0 the index is capped to 1 and
     * local is 1, giving the last color.
     */
    private static int paletteGradient(int[] colors, float position, boolean cyclic) {
        if (colors == null || colors.length == 0) return 0xFFFFFF; if (colors.length == 1) return colors[0]; float clamped = Math.max(0.0F, Math.min(1.0F, position));
        int intervals = cyclic ? colors.length : colors.length - 1; float scaled = clamped * intervals; int index = Math.min(intervals - 1, (int) Math.floor(scaled)); float local = scaled - index;
        float eased = local * local * (3.0F - 2.0F * local); return mix(colors[index], cyclic ? colors[(index + 1) % colors.length] : colors[index + 1], eased);
    }
    private static int smoothRainbow(TimerConfig config, int index, long now) {
        // Hue moves 0.12 cycles per second at 100% speed, and neighbouring characters are 0.075
        // apart, so about 13 characters span the full hue circle.
        float hue = (float) floorModOne((now / 1000.0D) * 0.12D * Math.max(0.05D, config.rainbowSpeedPercent() / 100.0D) + index * 0.075D);
        return hsbToRgb(hue, 0.92f, 1.0f);
    }
    /**
     * Step length is 13000/speed ms, at least 35: 100% gives 130 ms, 400% rounds 32.5 to 33 and is
     * raised to 35, and speeds below 1 count as 1.
     */
    private static int classicRainbow(TimerConfig config, int index, long now) { long phase = now / Math.max(35L, Math.round(13_000.0 / Math.max(1, config.rainbowSpeedPercent()))); return CLASSIC_COLORS[Math.floorMod((int) phase + index, CLASSIC_COLORS.length)]; }
    private static void drawCenteredText(GuiGraphicsExtractor graphics, Font font, String text, Component component, int y, TimerConfig config) {
        int x = -font.width(component) / 2;
        // Black copies at four 1-unit offsets are drawn first, so the colored text drawn last
        // covers them and leaves an outline.
        if (config.outlineEnabled()) { MutableComponent outline = Component.literal(text).withStyle(style -> style.withColor(0x000000).withBold(config.boldText())); graphics.text(font, outline, x - 1, y, 0xFFFFFFFF, false); graphics.text(font, outline, x + 1, y, 0xFFFFFFFF, false); graphics.text(font, outline, x, y - 1, 0xFFFFFFFF, false); graphics.text(font, outline, x, y + 1, 0xFFFFFFFF, false); }
        graphics.text(font, component, x, y, 0xFFFFFFFF, config.textShadow());
    }
    private static void drawCenteredComponent(GuiGraphicsExtractor graphics, Font font, Component component, int y, boolean shadow) { graphics.text(font, component, -font.width(component) / 2, y, 0xFFFFFFFF, shadow); }
    /**
     * Interpolates each RGB channel linearly after clamping amount to 0..1; the result carries no
     * alpha bits.
     */
    private static int mix(int c1, int c2, float amount) { float t = Math.max(0.0F,Math.min(1.0F,amount)); int r=(c1>>16&255), g=(c1>>8&255), b=(c1&255); int r2=(c2>>16&255), g2=(c2>>8&255), b2=(c2&255); return (Math.round(r+(r2-r)*t)<<16)|(Math.round(g+(g2-g)*t)<<8)|Math.round(b+(b2-b)*t); }
    /**
     * Wraps hue into [0,1), splits it into six sectors and builds RGB from the sector's fixed,
     * rising and falling channels.
     */
    private static int hsbToRgb(float hue,float saturation,float brightness){float h=floorModOne(hue)*6.0F;int sector=(int)Math.floor(h);float fraction=h-sector;float p=brightness*(1.0F-saturation);float q=brightness*(1.0F-saturation*fraction);float t=brightness*(1.0F-saturation*(1.0F-fraction));float r,g,b;switch(Math.floorMod(sector,6)){case 0->{r=brightness;g=t;b=p;}case 1->{r=q;g=brightness;b=p;}case 2->{r=p;g=brightness;b=t;}case 3->{r=p;g=q;b=brightness;}case 4->{r=t;g=p;b=brightness;}default->{r=brightness;g=p;b=q;}}return (Math.round(r*255.0F)<<16)|(Math.round(g*255.0F)<<8)|Math.round(b*255.0F);}    private static float floorModOne(float value) { return value - (float) Math.floor(value); }
    private static double floorModOne(double value) { return value - Math.floor(value); }
    /**
     * Corner anchors are offset by half the scaled width, so the text edge stays 8 units from the
     * screen edge; y is the anchor line the stack grows from.
     */
    private static Position resolvePosition(TimerPosition position,int screenWidth,int screenHeight,int textWidth){return switch(position){case TOP_CENTER->new Position(screenWidth/2,8);case BOTTOM_LEFT->new Position(8+textWidth/2,screenHeight-18);case BOTTOM_RIGHT->new Position(screenWidth-8-textWidth/2,screenHeight-18);case CENTER->new Position(screenWidth/2,screenHeight/2-5);case ABOVE_HOTBAR->new Position(screenWidth/2,screenHeight-50);};}
    private record Position(int centerX,int y){}
    /**
     * styled and width start unset and are filled in by the render pass before anything reads
     * them.
     */
    private enum LineType { STOPWATCH, COUNTDOWN, NORMAL } private static final class DisplayLine { private final String text; private final LineType type; private MutableComponent styled; private int width; private DisplayLine(String text, LineType type){this.text=text;this.type=type;}}
}

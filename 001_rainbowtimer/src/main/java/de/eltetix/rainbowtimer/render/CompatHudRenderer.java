/*
 * Draws the HUD lines for the stopwatch, countdown and main timer, giving each character its own
 * color from the configured color mode, and resolves every game call by reflection. render gathers
 * the visible lines and measures them. It then places the block from the configured anchor and
 * offsets, pushes a pose that translates and scales, draws each line and an optional paused label,
 * and pops the pose. drawPreview uses the same per-character drawing for one string. The color
 * helpers turn a character index and the current time into RGB through palettes, a fixed
 * seven-entry table or an HSB hue rotation.
 */
package de.eltetix.rainbowtimer.render;

import de.eltetix.rainbowtimer.compat.LegacyReflection;
import de.eltetix.rainbowtimer.config.TimerColorMode;
import de.eltetix.rainbowtimer.config.TimerConfig;
import de.eltetix.rainbowtimer.config.TimerPosition;
import de.eltetix.rainbowtimer.feature.AuxiliaryTimers;
import de.eltetix.rainbowtimer.feature.LocalCountdown;
import de.eltetix.rainbowtimer.feature.LocalStopwatch;
import de.eltetix.rainbowtimer.i18n.LanguageText;
import de.eltetix.rainbowtimer.sound.TimerSoundAction;
import de.eltetix.rainbowtimer.sound.TimerSounds;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.TimerFormatter;
import de.eltetix.rainbowtimer.timer.TimerState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * All client APIs used by this renderer are resolved through {@link LegacyReflection}; any failure while rendering
 * is swallowed so the host screen keeps working.
 */
public final class CompatHudRenderer {
    /**
     * Table stepped through by CLASSIC_RAINBOW mode: one entry per character and one more per
     * elapsed time slice.
     */
    private static final int[] CLASSIC = {0xFF004C, 0xFF9F00, 0xFFF200, 0x00E676, 0x00B0FF, 0x7C4DFF, 0xFF00E5};
    /**
     * Vertical step between stacked lines, also used as the height of each background box.
     */
    private static final int LINE_SPACING = 12;

    private final LocalTimer timer; private final TimerConfig config;
    public CompatHudRenderer(LocalTimer timer, TimerConfig config) { this.timer=timer; this.config=config; }

    public void render(Object graphics) {
        try {
            // Nothing is drawn until a client instance with a player exists.
            Object mc = LegacyReflection.minecraft(); if (mc==null || LegacyReflection.field(mc,"player","field_1724")==null) return;
            Object font=LegacyReflection.field(mc,"font","field_1772"); if (font==null) return;
            LocalCountdown countdown=AuxiliaryTimers.countdown(); LocalStopwatch stopwatch=AuxiliaryTimers.stopwatch();
            // The save and the stop sound run only on frames where the countdown reports a
            // completion event.
            if (countdown.consumeCompletionEvent()) { AuxiliaryTimers.save(); TimerSounds.play(config,TimerSoundAction.STOP); }
            // The order lines are added in (stopwatch, countdown, main timer) is the order they
            // stack in.
            List<Line> lines=new ArrayList<>();
            if (stopwatch.isVisible()) { String text=LanguageText.tr("STOPPUHR ","STOPWATCH ")+TimerFormatter.format(stopwatch.elapsedMillis(),config.displayFormat()); if (!stopwatch.isRunning()) text+="  STOP"; lines.add(new Line(text,Type.STOPWATCH)); }
            if (countdown.isVisible()) { String text="COUNTDOWN "+TimerFormatter.format(countdown.remainingMillis(),config.displayFormat()); if (!countdown.isRunning() && countdown.remainingMillis()==0) text+=LanguageText.tr("  FERTIG","  DONE"); lines.add(new Line(text,Type.COUNTDOWN)); }
            if (timer.isVisible()) lines.add(new Line(TimerFormatter.format(timer.elapsedMillis(),config.displayFormat()),Type.NORMAL));
            if (lines.isEmpty()) return;
            // Widths are unscaled, and each is stored on its line so centering can reuse it. The
            // maximum is scaled only for anchoring.
            int max=0; for (Line line:lines) { line.width=width(font,line.text,config.boldText()); max=Math.max(max,line.width); }
            float scale=config.sizePercent()/100f;
            // The second argument is the fallback intValue gets when the size call yields nothing
            // usable.
            int sw=LegacyReflection.intValue(LegacyReflection.invoke(graphics,new String[]{"guiWidth","method_51421"}),320);
            int sh=LegacyReflection.intValue(LegacyReflection.invoke(graphics,new String[]{"guiHeight","method_51443"}),240);
            // Example: a widest line of 100 at 150% size gives 150, so BOTTOM_LEFT centers the
            // block at x = 8 + 75 = 83.
            Position pos=resolve(config.position(),sw,sh,Math.round(max*scale));
            int x=pos.x+config.xOffset(),y=pos.y+config.yOffset(); boolean stacksDown=config.position()==TimerPosition.TOP_CENTER;
            // When the pose applies the transform, drawing happens around the origin in scaled
            // space; otherwise it happens at x,y without scaling.
            Object pose=LegacyReflection.invoke(graphics,new String[]{"pose","method_51448"}); boolean matrix=pushAndTransform(pose,x,y,scale); int cx=matrix?0:x, cy=matrix?0:y;
            int normalY=Integer.MIN_VALUE; long now=System.currentTimeMillis();
            for (int i=0;i<lines.size();i++) {
                // TOP_CENTER stacks downward (i*12). Other anchors stack upward so the last line
                // sits on the anchor: with three lines the offsets are -24, -12, 0.
                Line line=lines.get(i); int ty=cy+(stacksDown?i*LINE_SPACING:(i-(lines.size()-1))*LINE_SPACING);
                // The box reaches 4 px past the text on each side, 3 px above it, and down to
                // where the next line starts.
                if (config.backgroundEnabled()) fill(graphics,cx-(line.width/2)-4,ty-3,cx+(line.width/2)+4,ty+LINE_SPACING,0x66000000);
                drawRainbow(graphics,font,line.text,cx-(line.width/2),ty,config,now);
                if (line.type==Type.NORMAL) normalY=ty;
            }
            // The paused label goes one line below the main timer line, in a fixed amber color
            // whatever the color mode.
            if (timer.state()==TimerState.PAUSED && normalY!=Integer.MIN_VALUE) { String paused=LanguageText.tr("PAUSIERT","PAUSED"); drawPlain(graphics,font,paused,cx-width(font,paused,config.boldText())/2,normalY+LINE_SPACING,0xFFFFD54F,config.textShadow(),config.boldText()); }
            if (matrix) pop(pose);
        } catch (Throwable ignored) {}
    }

    /**
     * Centers text on x. With the transform, the offset is -w/2 in scaled space. Without it, half
     * the scaled width is subtracted but the text is drawn unscaled.
     */
    public static void drawPreview(Object graphics, Object font, String text, int x, int y, TimerConfig config) {
        try {
            int w=width(font,text,config.boldText()); float scale=config.sizePercent()/100f; Object pose=LegacyReflection.invoke(graphics,new String[]{"pose","method_51448"});
            boolean matrix=pushAndTransform(pose,x,y,scale); int cx=matrix?-w/2:x-Math.round(w*scale)/2,cy=matrix?0:y; drawRainbow(graphics,font,text,cx,cy,config,System.currentTimeMillis()); if (matrix) pop(pose);
        } catch (Throwable ignored) {}
    }

    /**
     * Each character is drawn on its own so it gets its own color. The length is clamped to at
     * least 1, alpha is forced opaque, and the cursor advances by the non-bold width of each
     * character.
     */
    private static void drawRainbow(Object graphics, Object font, String text, int x, int y, TimerConfig config, long now) {
        int cursor=x; for (int i=0;i<text.length();i++) { String s=String.valueOf(text.charAt(i)); int color=color(config,i,Math.max(1,text.length()),now)|0xFF000000; if (config.outlineEnabled()) { drawString(graphics,font,s,cursor-1,y,0xFF000000,false); drawString(graphics,font,s,cursor+1,y,0xFF000000,false); drawString(graphics,font,s,cursor,y-1,0xFF000000,false); drawString(graphics,font,s,cursor,y+1,0xFF000000,false); } drawPlain(graphics,font,s,cursor,y,color,config.textShadow(),config.boldText()); cursor+=width(font,s,false); }
    }
    /**
     * Bold is imitated by a second shadowless copy one pixel to the right, which is why width adds
     * 1 for bold.
     */
    private static void drawPlain(Object graphics, Object font, String text, int x, int y, int color, boolean shadow, boolean bold) { drawString(graphics,font,text,x,y,color,shadow); if (bold) drawString(graphics,font,text,x+1,y,color,false); }

    /**
     * Tries each public six-parameter method with a matching name whose first parameter accepts
     * the font. The text goes in as a String or, if that type is not accepted, as a built
     * component. Each number is converted to its declared type. The first call that succeeds ends
     * the search; failed calls fall through to the next candidate, and if none succeeds nothing is
     * drawn.
     */
    private static void drawString(Object graphics, Object font, String text, int x, int y, int color, boolean shadow) {
        for (Method method : graphics.getClass().getMethods()) { String name=method.getName(); if (!(name.equals("drawString")||name.equals("text")||name.equals("method_51433")) || method.getParameterCount()!=6) continue; Class<?>[] p=method.getParameterTypes(); if (!p[0].isInstance(font)) continue; Object message=text; if (!(p[1]==String.class||p[1].isAssignableFrom(String.class))) { message=LegacyReflection.component(text); if (!p[1].isInstance(message)) continue; }
            try { method.invoke(graphics,font,message,number(p[2],x),number(p[3],y),number(p[4],color),shadow); return; } catch (Throwable ignored) {} }
    }
    /**
     * Boxes the int as the declared numeric type so the reflective call accepts it. Any other type
     * receives an Integer.
     */
    private static Object number(Class<?> type,int value) { if (type==float.class||type==Float.class) return (float)value; if (type==double.class||type==Double.class) return (double)value; if (type==long.class||type==Long.class) return (long)value; return value; }
    /**
     * Falls back to 6 px per character when the font width call gives no usable result.
     */
    private static int width(Object font,String text,boolean bold) { return LegacyReflection.intValue(LegacyReflection.invoke(font,new String[]{"width","method_1727"},text),text.length()*6)+(bold?1:0); }
    private static void fill(Object graphics,int x1,int y1,int x2,int y2,int color) { LegacyReflection.invokePresent(graphics,new String[]{"fill","method_25294"},x1,y1,x2,y2,color); }
    /**
     * Returns true only if push, translate and scale all succeed. Translate and scale each try a
     * three-argument form before a two-argument form. On partial failure the pose is popped so the
     * stack stays balanced and the caller draws untransformed.
     */
    private static boolean pushAndTransform(Object pose,int x,int y,float scale) { if (pose==null || !LegacyReflection.invokePresent(pose,new String[]{"pushPose","pushMatrix","method_22903"})) return false; boolean t=LegacyReflection.invokePresent(pose,new String[]{"translate","method_22904"},(double)x,(double)y,0.0D)||LegacyReflection.invokePresent(pose,new String[]{"translate"},(float)x,(float)y); boolean s=LegacyReflection.invokePresent(pose,new String[]{"scale","method_22905"},scale,scale,scale)||LegacyReflection.invokePresent(pose,new String[]{"scale"},scale,scale); if (t&&s) return true; pop(pose); return false; }
    private static void pop(Object pose) { LegacyReflection.invokePresent(pose,new String[]{"popPose","popMatrix","method_22909"}); }

    /**
     * GRADIENT spreads index over 0..1 across the text. PULSE follows a sine of time: at 100%
     * speed its period is 2π*700 ≈ 4398 ms. For CLASSIC_RAINBOW, 100% speed gives slices of
     * 13000/100 = 130 ms, never shorter than 35 ms; floorMod keeps the table index non-negative.
     */
    private static int color(TimerConfig cfg,int index,int total,long now) { return switch(cfg.colorMode()) { case SOLID->cfg.primaryRgb(); case FLOWING_GRADIENT->flowing(cfg,index,total,now); case GRADIENT->palette(cfg.activeGradientColors(),total<=1?0f:(float)index/(total-1),false); case PULSE->palette(cfg.activeGradientColors(),(float)((Math.sin(now/700.0*Math.max(.1,cfg.rainbowSpeedPercent()/100.0))+1)*.5),false); case CLASSIC_RAINBOW->{ long c=Math.max(35,Math.round(13000.0/Math.max(1,cfg.rainbowSpeedPercent()))); yield CLASSIC[Math.floorMod((int)(now/c)+index,CLASSIC.length)]; } case SMOOTH_RAINBOW->smooth(cfg,index,now); }; }
    /**
     * The position across the text is stretched by 1.35 so the looping palette spans more than one
     * cycle. The shift grows by 0.22 per second at 100% speed. Example: after 1 s, LEFT_TO_RIGHT
     * gives the first character mod1(-0.22) = 0.78. PING_PONG swings the offset by a sine of
     * amplitude 0.65.
     */
    private static int flowing(TimerConfig c,int i,int n,long now) { double speed=Math.max(.05,c.rainbowSpeedPercent()/100.0), p=n<=1?0:(double)i/(n-1); double shift=now/1_000.0*.22*speed; double pos=switch(c.gradientDirection()) { case LEFT_TO_RIGHT -> mod1(p*1.35-shift); case RIGHT_TO_LEFT -> mod1(p*1.35+shift); case CENTER_TO_OUTSIDE -> mod1(Math.abs(p-.5)*2*1.35-shift); case OUTSIDE_TO_CENTER -> mod1(Math.abs(p-.5)*2*1.35+shift); case PING_PONG -> mod1(p*1.35+Math.sin(now/1_000.0*.75*speed)*.65); }; return palette(c.activeGradientColors(),(float)pos,true); }
    /**
     * Null or empty gives white, and one color is returned as is. Loop mode adds a segment from
     * the last color back to the first. Example: three colors, no loop, progress 0.75 → scaled
     * 1.5, i = 1, eased 0.5, halfway from colors[1] to colors[2]. Progress 1 clamps i to 1 with
     * local 1, giving colors[2].
     */
    private static int palette(int[] colors,float progress,boolean loop) { if (colors==null||colors.length==0) return 0xFFFFFF; if (colors.length==1) return colors[0]; float x=Math.max(0,Math.min(1,progress)); int segments=loop?colors.length:colors.length-1; float scaled=x*segments; int i=Math.min(segments-1,(int)Math.floor(scaled)); float local=scaled-i; float smooth=local*local*(3-2*local); return mix(colors[i],loop?colors[(i+1)%colors.length]:colors[i+1],smooth); }
    /**
     * The hue moves 0.12 per second at 100% speed and 0.075 per character, at fixed saturation
     * 0.92 and full brightness.
     */
    private static int smooth(TimerConfig c,int i,long now) { double speed=Math.max(.05,c.rainbowSpeedPercent()/100.0); float h=(float)mod1((now/1_000.0)*.12*speed+i*.075); return hsb(h,.92f,1f); }
    /**
     * Interpolates each channel linearly. Bits above blue-red-green are dropped, so the result
     * carries no alpha.
     */
    private static int mix(int a,int b,float p) { float x=Math.max(0,Math.min(1,p)); int ar=(a>>16)&255,ag=(a>>8)&255,ab=a&255,br=(b>>16)&255,bg=(b>>8)&255,bb=b&255; return(Math.round(ar+(br-ar)*x)<<16)|(Math.round(ag+(bg-ag)*x)<<8)|Math.round(ab+(bb-ab)*x); }
    /**
     * Six-sector HSB-to-RGB conversion; mod1 keeps hh in [0,6).
     */
    private static int hsb(float h,float s,float v) { float hh=(float)mod1(h)*6; int sector=(int)Math.floor(hh); float f=hh-sector,p=v*(1-s),q=v*(1-s*f),t=v*(1-s*(1-f)); float r,g,b; switch(Math.floorMod(sector,6)){case 0->{r=v;g=t;b=p;}case 1->{r=q;g=v;b=p;}case 2->{r=p;g=v;b=t;}case 3->{r=p;g=q;b=v;}case 4->{r=t;g=p;b=v;}default->{r=v;g=p;b=q;}} return(Math.round(r*255)<<16)|(Math.round(g*255)<<8)|Math.round(b*255); }
    /**
     * Fractional part in [0,1), including for negatives: -0.22 gives 0.78.
     */
    private static double mod1(double value) { return value-Math.floor(value); }
    /**
     * x is the horizontal center of the block. The bottom anchors add or subtract half the width
     * so the block edge sits 8 px from the screen side.
     */
    private static Position resolve(TimerPosition p,int sw,int sh,int w) { return switch(p){case TOP_CENTER->new Position(sw/2,8);case CENTER->new Position(sw/2,sh/2-5);case BOTTOM_LEFT->new Position(8+w/2,sh-18);case BOTTOM_RIGHT->new Position(sw-8-w/2,sh-18);case ABOVE_HOTBAR->new Position(sw/2,sh-50);}; }
    private enum Type { STOPWATCH, COUNTDOWN, NORMAL } private record Position(int x,int y) {}
    /**
     * width is mutable because render fills it in after the line is built.
     */
    private static final class Line { final String text; final Type type; int width; Line(String text,Type type){this.text=text;this.type=type;} }
}

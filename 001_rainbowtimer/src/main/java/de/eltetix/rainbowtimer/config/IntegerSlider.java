/*
 * Slider widget that maps the game's 0–1 slider position onto a whole-number range, shows "label:
 * value suffix" and reports each applied value to a callback.
 */
package de.eltetix.rainbowtimer.config;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

final class IntegerSlider extends AbstractSliderButton {
    private final String label;
    private final String suffix;
    private final int minimum;
    private final int maximum;
    private final IntConsumer changeListener;

    IntegerSlider(int x, int y, int width, int height, String label, String suffix,
                  int minimum, int maximum, int value, IntConsumer changeListener) {
        super(x, y, width, height, Component.empty(), normalize(value, minimum, maximum));
        this.label = label;
        this.suffix = suffix;
        this.minimum = minimum;
        this.maximum = maximum;
        this.changeListener = changeListener;
        // Sets the text right away, since the superclass was built with an empty message.
        updateMessage();
    }

    /**
     * Scales the position back to the range and rounds: with minimum 10, maximum 30 and position
     * 0.52, 10 + round(10.4) gives 20.
     */
    int currentValue() {
        return minimum + (int) Math.round(value * (maximum - minimum));
    }

    @Override
    protected void updateMessage() {
        setMessage(Component.literal(label + ": " + currentValue() + suffix));
    }

    @Override
    protected void applyValue() {
        changeListener.accept(currentValue());
    }

    /**
     * Clamps the starting value to the range before scaling, so 35 in a 10–30 range becomes 30 and
     * position 1.0.
     */
    private static double normalize(int value, int minimum, int maximum) {
        int clamped = Math.max(minimum, Math.min(maximum, value));
        return (double) (clamped - minimum) / (maximum - minimum);
    }
}

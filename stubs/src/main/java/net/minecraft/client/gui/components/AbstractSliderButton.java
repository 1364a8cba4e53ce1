// Stand-in for Minecraft's AbstractSliderButton: a value from 0 to 1.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Stand-in: what dragging the slider to a point does. */
    public void slideTo(double target) {
        double clamped = Math.max(0, Math.min(1, target));
        if (clamped != value) {
            value = clamped;
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected String kind() {
        return "slider";
    }
}

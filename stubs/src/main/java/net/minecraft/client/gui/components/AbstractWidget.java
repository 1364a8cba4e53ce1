// Stand-in for Minecraft's AbstractWidget: a labelled control at a position.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean active = true;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** Stand-in: what a click does. */
    public void press() {
    }

    /** Stand-in: the line the console prints for this widget. */
    public String describe() {
        return "[" + kind() + "] " + message.getString() + (active ? "" : " (inactive)");
    }

    /** Stand-in: the kind of widget the console names. */
    protected String kind() {
        return "widget";
    }
}

// Stand-in for Minecraft's KeyEvent: the pressed key's GLFW code.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}

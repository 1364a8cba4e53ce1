// Stand-in for Fabric API's HudElementRegistry: keeps the mod's HUD elements in order; the stand-in loader draws them.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    // No vanilla elements are drawn here, so "before" only keeps the order of attachment.
    private static final List<HudElement> ELEMENTS = new ArrayList<>();

    private HudElementRegistry() {}

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        ELEMENTS.add(element);
    }

    /** Draws every attached element (called by the stand-in loader for each HUD frame). */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (HudElement element : ELEMENTS) {
            element.extractRenderState(graphics, deltaTracker);
        }
    }
}

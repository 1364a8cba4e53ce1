// Stand-in for Minecraft's SoundEvents: the sounds the mods play.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");
    public static final SoundEvent UI_LOOM_SELECT_PATTERN = of("ui.loom.select_pattern");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
    public static final SoundEvent UI_STONECUTTER_SELECT_RECIPE = of("ui.stonecutter.select_recipe");
    public static final SoundEvent UI_CARTOGRAPHY_TABLE_TAKE_RESULT = of("ui.cartography_table.take_result");
    public static final SoundEvent UI_LOOM_TAKE_RESULT = of("ui.loom.take_result");
    public static final SoundEvent ANVIL_HIT = of("block.anvil.hit");
    public static final SoundEvent ANVIL_LAND = of("block.anvil.land");
    public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");
    public static final SoundEvent NOTE_BLOCK_CHIME = of("block.note_block.chime");
    public static final SoundEvent UI_BUTTON_CLICK = of("ui.button.click");

    private SoundEvents() {
    }

    /**
     * Builds the event without registering it, unlike Minecraft, which adds each one to the
     * sound-event registry.
     */
    private static SoundEvent of(String path) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}

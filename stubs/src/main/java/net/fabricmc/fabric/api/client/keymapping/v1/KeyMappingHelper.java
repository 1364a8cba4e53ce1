// Stand-in for Fabric API's KeyMappingHelper: adds a key mapping to the client options.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        Minecraft.getInstance().options.register(mapping);
        return mapping;
    }
}

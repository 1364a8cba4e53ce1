// Stand-in for Minecraft's SoundManager: prints each sound it would play.
package net.minecraft.client.sounds;

import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance instance) {
        // Other SoundInstance types throw ClassCastException here; Minecraft plays any.
        SimpleSoundInstance sound = (SimpleSoundInstance) instance;
        Minecraft.getInstance().print(String.format(Locale.ROOT, "[sound] %s pitch %.2f volume %.2f",
                sound.sound(), sound.pitch(), sound.volume()));
    }
}

/*
 * Starts the game with sound themes set in the client TOML and checks the sound printed for each
 * timer action. The check covers the sound id, its pitch and its volume, and shows that no sound
 * line appears once sounds are disabled.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static org.junit.jupiter.api.Assertions.*;

import de.eltetix.rainbowtimer.config.NeoTimerConfig;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** JOB 11: timer sounds by theme and volume from the client config, none when disabled. */
class SoundTest {
    static final String FILE = "config/rainbowtimer-client.toml";

    @Test
    void soundsFollowThemeAndVolumeAndStayOffWhenDisabled() throws IOException {
        NeoGame.start(FILE, NeoGame.clientToml("", "", "theme = \"ARCADE\"\nvolumePercent = 80"));
        act("world sounds", "wait 0.1");
        // volumePercent 80 becomes the volume factor 0.80.
        assertTrue(act("/timer start").startsWith("[sound] minecraft:entity.experience_orb.pickup pitch 1.35 volume 0.80"));
        assertTrue(act("/timer stop").startsWith("[sound] minecraft:block.anvil.land pitch 0.82 volume 0.80"));

        // Rewriting the file alone does not change the running game; SPEC.load is called next so
        // the new theme and volume take effect.
        NeoGame.write(FILE, NeoGame.clientToml("", "", "theme = \"CRYSTAL\"\nvolumePercent = 25"));
        NeoTimerConfig.SPEC.load(NeoGame.DIR.resolve(FILE));
        assertTrue(act("/timer start").startsWith("[sound] minecraft:block.amethyst_block.chime pitch 1.25 volume 0.25"));

        NeoGame.write(FILE, NeoGame.clientToml("", "", "enabled = false"));
        NeoTimerConfig.SPEC.load(NeoGame.DIR.resolve(FILE));
        // The whole output must equal the chat line, so any "[sound]" line would fail this check.
        assertEquals("[chat] Timer paused at 00s", act("/timer pause"));
    }
}

/*
 * Checks the mod's key mappings in NeoForge. Start/pause, HUD and config keys are preset in
 * options.txt before start, while safe reset begins unbound. Each press is followed by a short
 * wait so the game tick can handle it. Safe reset is bound on the keys screen and then needs a
 * second press within 3 s.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static org.junit.jupiter.api.Assertions.*;

import de.eltetix.rainbowtimer.input.NeoKeyMappings;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** JOB 10: the four key mappings, unbound at first, bound on the keys screen and kept in options.txt. */
class KeyMappingTest {
    @Test
    void boundKeysStartPauseHideHudOpenConfigAndResetSafely() throws IOException {
        // Three of the four actions are bound here. Safe reset is left out on purpose so it starts
        // unbound.
        NeoGame.start("options.txt", "lang:en_us\nkey_key.rainbowtimer.start_pause:key.keyboard.f6\n"
                + "key_key.rainbowtimer.toggle_hud:key.keyboard.h\nkey_key.rainbowtimer.open_config:key.keyboard.k\n");
        assertEquals("Not bound", NeoKeyMappings.safeReset().getTranslatedKeyMessage().getString());
        act("world keys", "wait 0.1");

        // One key cycles through start, pause and resume on successive presses.
        String out = act("press F6", "wait 0.1", "press F6", "wait 0.1", "press F6", "wait 0.1");
        assertTrue(out.contains("[chat] Timer started.\n") && out.contains("[chat] Timer paused.\n")
                && out.endsWith("[chat] Timer resumed."), out);
        assertEquals("[chat] Timer HUD hidden.\n[hud] (nothing drawn)", act("press H", "wait 0.1", "hud"));
        assertTrue(act("press H", "wait 0.1").contains("Timer HUD shown."));

        assertTrue(act("press K", "wait 0.1").contains("[screen] Configuration: rainbowtimer"));
        // Binding R on the keys screen and closing both screens saves it to options.txt.
        act("click Client settings", "click Open keys", "click Safe reset", "press R", "press ESCAPE", "click Done", "click Done");
        assertTrue(NeoGame.read("options.txt").contains("key_key.rainbowtimer.safe_reset:key.keyboard.r"));
        // The first press only asks for confirmation. The second press within 3 s resets the
        // timer.
        out = act("press R", "wait 0.1", "press R", "wait 0.1");
        assertTrue(out.startsWith("[chat] Confirm reset: press the key again within 3 seconds."), out);
        assertTrue(out.endsWith("[chat] Timer reset to 00s."), out);
    }
}

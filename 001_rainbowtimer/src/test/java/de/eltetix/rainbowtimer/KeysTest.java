package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.FabricConsole.check;
import static de.eltetix.rainbowtimer.FabricConsole.checkNot;
import static de.eltetix.rainbowtimer.FabricConsole.has;
import static de.eltetix.rainbowtimer.FabricConsole.read;
import static de.eltetix.rainbowtimer.FabricConsole.run;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 10: the four key mappings, unbound at first, bound on the Keys page and kept in options.txt. */
class KeysTest {
    @BeforeAll
    static void startInWorld() throws Exception {
        FabricConsole.start();
        run("world Test");
    }

    @Test
    void bindOnTheKeysPageThenUseEachKey() throws Exception {
        // No key is bound yet, so K prints nothing.
        checkNot(run("press K", "wait 0.1"), "[chat]");
        // Clicking a key's button shows "> Press a key <" until a key is pressed, which then binds
        // to it.
        check(run("config", "click ← Keys", "click Start", "press K", "click Toggle", "press H", "click Open", "press O",
                        "click Safe", "press R", "click Done"),
                "[button] Start / pause / resume: Not bound", "[button] Safe reset: Not bound",
                "[button] Start / pause / resume: > Press a key <", "[button] Start / pause / resume: K",
                "[button] Toggle timer HUD: H", "[button] Open config: O", "[button] Safe reset: R", "[screen] closed");
        // The bindings are written to options.txt as key.keyboard names.
        has(read("options.txt"), "key_key.rainbowtimer.start_pause:key.keyboard.k",
                "key_key.rainbowtimer.toggle_hud:key.keyboard.h", "key_key.rainbowtimer.open_config:key.keyboard.o",
                "key_key.rainbowtimer.safe_reset:key.keyboard.r");
        // K three times starts, pauses and resumes the timer. H hides and then shows the HUD. The
        // first R only asks for confirmation and a second within 3 s resets, and O opens the
        // config screen.
        check(run("press K", "wait 0.1", "press K", "wait 0.1", "press K", "wait 0.1", "press H", "wait 0.1", "hud",
                        "press H", "wait 0.1", "hud", "press R", "wait 0.1", "press R", "wait 0.1", "press O", "wait 0.1"),
                "[sound] minecraft:entity.experience_orb.pickup", "[chat] Timer started.", "[chat] Timer paused.",
                "[chat] Timer resumed.", "[chat] Timer HUD hidden.", "[hud] (nothing drawn)", "[chat] Timer HUD shown.",
                "[hud] text", "[chat] Confirm reset: press the key again within 3 seconds.",
                "[sound] minecraft:ui.cartography_table.take_result", "[chat] Timer reset to 00s.",
                "[screen] RainbowTimer Settings");
        // With a screen open, keys go to the screen: K does nothing, ESCAPE closes it.
        check(run("press K", "wait 0.1", "press ESCAPE"), "[screen] closed");
        // Even after a tick, the K pressed while the screen was open has not started the timer.
        checkNot(run("wait 0.1"), "Timer started.");
    }

    @Test
    void clearOneOrUnbindAll() throws Exception {
        // X clears only the Start binding, and "Unbind all keys" clears every one.
        check(run("config", "click ← Keys", "click Start", "press J", "click X", "click Toggle", "press G",
                        "click Unbind all keys", "press ESCAPE"),
                "[button] Start / pause / resume: J", "[button] Start / pause / resume: Not bound",
                "[button] Toggle timer HUD: G", "[button] Toggle timer HUD: Not bound", "[button] Open config: Not bound",
                "[button] Safe reset: Not bound", "[screen] closed");
        // Unbinding is saved even though the screen was closed with Escape.
        has(read("options.txt"), "key_key.rainbowtimer.start_pause:key.keyboard.unknown",
                "key_key.rainbowtimer.toggle_hud:key.keyboard.unknown");
    }
}

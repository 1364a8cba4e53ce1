/*
 * Starts with options.txt set to lang:de_de, then checks that chat replies, HUD text, an error,
 * the config screen and the Keys page all come out in German, in order.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.FabricConsole.check;
import static de.eltetix.rainbowtimer.FabricConsole.run;

import org.junit.jupiter.api.Test;

/** Job 15: with the game language German (options.txt), the mod speaks German. */
class GermanTest {
    @Test
    void germanByTheGameLanguage() throws Exception {
        // options.txt is written before launch, so the language is in place at startup.
        FabricConsole.start("options.txt", "lang:de_de\n");
        // "bald" is not a valid time and yields the German error with its examples.
        check(run("/timer", "world Welt", "/timer start", "/timer pause", "hud", "/timer settime bald", "/timer countdown",
                        "config", "click ← Tasten"),
                "[chat] RainbowTimer 1.7.7 – lokal mit optionalem Server-Sync", "settime <Zeit>",
                "[chat] Timer gestartet: 00sek", "[chat] Timer pausiert bei 00sek", "\"00sek\"", "\"PAUSIERT\"",
                "[chat:error] Ungültige Zeit. Beispiele: 90, 1h 30min, 2t 4st oder 01:30:00",
                "[chat] Kein Countdown sichtbar.", "[screen] RainbowTimer Einstellungen", "[cycle] Position: Über der Hotbar",
                "[button] Fertig", "[button] Start / Pause / Weiter: ", "[button] Alle Tasten entfernen");
    }
}

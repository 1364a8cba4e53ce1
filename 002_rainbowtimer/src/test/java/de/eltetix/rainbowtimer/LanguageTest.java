/*
 * Launches the game with lang:de_de in options.txt, enters a world, and checks that chat feedback,
 * the stopwatch HUD label and a config button all come out in German.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** JOB 15: German text with lang:de_de in options.txt (rainbowtimer.language.code in the lang file). */
class LanguageTest {
    @Test
    void germanGameLanguageGivesGermanText() throws IOException {
        NeoGame.start("options.txt", "lang:de_de\n");
        act("world sprache", "wait 0.1");
        // The help line keeps the English command words and translates only the placeholder,
        // <time> becoming <Zeit>.
        assertTrue(act("/timer").contains("[chat] /timer start | stop | reset | pause | resume | config | settime <Zeit>"));
        assertTrue(act("/timer start").contains("[chat] Timer gestartet: 00sek"));
        act("/timer stopwatch start");
        assertTrue(NeoGame.hudText().startsWith("STOPPUHR "));
        assertTrue(act("config", "click Client settings").contains("[button] Tasten öffnen..."));
    }
}

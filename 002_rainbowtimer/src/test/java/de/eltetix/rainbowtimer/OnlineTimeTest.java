package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** JOB 12: the server's play-time chat line sets and starts the main timer and saves it. */
class OnlineTimeTest {
    @Test
    void onlineTimeLineSetsAndStartsTheTimer() throws IOException {
        NeoGame.start();
        act("server play.example.net", "wait 0.1");
        assertTrue(act("chat Onlinezeit: 2 Tage 3 Stunden").startsWith("[chat] Onlinezeit: 2 Tage 3 Stunden"));
        String saved = NeoGame.savedTimer();
        // 2 days 3 hours is 51 h, which is 183,600,000 ms, so the saved value starts with 1836.
        assertTrue(saved.contains("state=RUNNING") && saved.contains("elapsedMillis=1836"), saved);
        assertTrue(act("/timer pause").contains("[chat] Timer paused at 2d 3h"));
    }
}

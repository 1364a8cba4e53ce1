/*
 * Keeps one timer per world and per server, each in a file named by the SHA-256 of its profile
 * key. Startup writes an old single-file timer at 5000 ms paused, plus a server timer at 7000 ms
 * under the key without a port. The tests run in name order, so the old file is imported into
 * world A only, and each later test uses new worlds or servers.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.FabricConsole.check;
import static de.eltetix.rainbowtimer.FabricConsole.has;
import static de.eltetix.rainbowtimer.FabricConsole.profileFile;
import static de.eltetix.rainbowtimer.FabricConsole.read;
import static de.eltetix.rainbowtimer.FabricConsole.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 13: one timer per world and per server, the profile keys, the imports and autosave. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the old single-file timer goes to the first world only
class ProfilesTest {
    @BeforeAll
    static void start() throws Exception {
        // The old single-file timer, and a server timer saved under the older key form (no port).
        FabricConsole.start("config/rainbowtimer-timer.properties", "elapsedMillis=5000\nstate=PAUSED\n",
                profileFile("server:example.org"), "profileKey=server\\:example.org\nelapsedMillis=7000\nstate=PAUSED\n");
    }

    @Test
    void a_worldsKeepTheirOwnTimersAndTheOldFileIsImportedOnce() throws Exception {
        // A shows the imported 5s and is set to 10 s. B starts with nothing drawn, and back in A
        // the timer shows 10s.
        check(run("world A", "hud", "/timer settime 10", "world B", "hud", "/timer start", "/timer pause",
                        "/timer settime 20", "world A", "hud", "leave", "hud"),
                "Joined world A", "\"5s\"", "\"PAUSED\"", "Left the world", "Joined world B",
                "[hud] (nothing drawn)", "Timer paused at 00s", "Joined world A", "\"10s\"", "Left the world",
                "[hud] (nothing drawn)");
        has(read(profileFile("world:B")), "elapsedMillis=20000", "state=PAUSED");
    }

    @Test
    void b_serverKeysAreCanonicalAndTheOlderKeyIsMovedOnce() throws Exception {
        // "Example.org" and "example.org.:25565" both reach the moved 7s timer, since the key is
        // lowercased, the trailing dot dropped and port 25565 added. Port 25566 is a separate,
        // empty profile.
        check(run("server Example.org", "hud", "/timer settime 12", "leave", "server example.org.:25565", "hud",
                        "server EXAMPLE.ORG:25566", "hud", "leave"),
                "\"7s\"", "Left the world", "Joined server example.org.:25565", "\"12s\"",
                "Joined server EXAMPLE.ORG:25566", "[hud] (nothing drawn)");
        has(read(profileFile("server:example.org:25565")), "elapsedMillis=12000");
        has(read(profileFile("server:example.org:25566")), "state=STOPPED");
    }

    @Test
    void c_autosaveEveryFiveSeconds() throws Exception {
        // 5.3 s passes the first 5 s autosave while the timer still runs.
        run("world C", "/timer start", "wait 5.3");
        Properties saved = new Properties();
        // Properties decodes the file's escapes, such as the \\: in keys.
        saved.load(new StringReader(read(profileFile("world:C"))));
        // Allows 100 ms of slack below the 5 s autosave point.
        assertTrue(Long.parseLong(saved.getProperty("elapsedMillis")) >= 4_900L, saved::toString);
        run("leave");
    }
}

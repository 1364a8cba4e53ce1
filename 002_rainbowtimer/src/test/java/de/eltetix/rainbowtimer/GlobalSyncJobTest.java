package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static de.eltetix.rainbowtimer.NeoGame.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import de.eltetix.rainbowtimer.sync.GlobalSyncMode;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** JOB 14 (issue 6): /timerglobal on the NeoForge loader, driven as the console does. */
class GlobalSyncJobTest {
    @Test
    void hostSyncsPausesSavesRefusesGuestsAndGivesTheOwnTimerBack() throws IOException {
        NeoGame.start();
        // The 1 s wait lets the sync come up, so start runs while it is active.
        String out = act("world Test", "/timer settime 10min", "/timerglobal true", "wait 1", "/timer start");
        assertShows(out, "[chat] Timer time set to 10min",
                "[chat] Global timer on: everyone with RainbowTimer now sees the timers of Player.",
                "[chat] Timer started: 10min");
        assertEquals("10min", NeoGame.hudText());
        assertTrue(GlobalSyncMode.isActive() && GlobalSyncMode.isHost());

        // Autosave runs every 5 s: while the sync lasts no timer file is written (the file keeps the stopped 10min).
        Map<String, String> files = timerFiles();
        // 5.5 s covers one autosave at 5 s.
        act("wait 5.5");
        String hud = NeoGame.hudText();
        // The host's own echoed snapshot is not applied: its timer keeps full speed (~20% slow before).
        assertTrue(hud.matches("10min \\d+s") && Integer.parseInt(hud.substring(6, hud.length() - 1)) >= 5, hud);
        assertEquals(files, timerFiles());
        // The saved timer is still the stopped 10min = 600000 ms.
        assertShows(NeoGame.savedTimer(), "state=STOPPED", "elapsedMillis=600000");

        // A guest without operator rights is refused and the host stays.
        MinecraftServer server = NeoGame.mc.getSingleplayerServer();
        // Permission level 0 gives the guest no operator rights.
        ServerPlayer guest = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), "Guest"), 0);
        server.addPlayer(guest);
        // Remember how many lines were printed, so only the guest command's output is checked.
        int from = NeoGame.mc.printed.size();
        assertTrue(server.runCommand(guest, "timerglobal true"));
        out = String.join("\n", NeoGame.mc.printed.subList(from, NeoGame.mc.printed.size())) + act("wait 0.1");
        assertShows(out, "[chat:error to Guest] Unknown or incomplete command");
        assertFalse(out.contains("Global timer on"), out);
        assertTrue(GlobalSyncMode.isActive() && GlobalSyncMode.isHost());
        // Remove the guest so it plays no part in the steps below.
        server.removePlayer(guest);

        // Off: the stopped 10min timer from before the sync is back.
        assertShows(act("/timerglobal false", "wait 0.1"), "[chat] Global timer off: everyone has their own timers again.");
        assertFalse(GlobalSyncMode.isActive());
        // The timer from before the sync is stopped again, so nothing is drawn.
        assertEquals("[hud] (nothing drawn)", act("hud"));
        assertShows(act("/timer start", "/timer stop"), "[chat] Timer started: 10min", "[chat] Timer stopped at 10min");

        // Leaving while on ends the sync; the timer is again the one from before it.
        act("/timerglobal true", "wait 0.1", "/timer start", "wait 0.1");
        assertTrue(GlobalSyncMode.isActive());
        act("leave");
        assertFalse(GlobalSyncMode.isActive());
        // Rejoining does not bring the sync back.
        assertShows(act("world Test", "wait 0.1", "hud", "/timer start"), "[hud] (nothing drawn)", "[chat] Timer started: 10min");
        assertFalse(GlobalSyncMode.isActive());
    }

    /** Name to modification time and content of each file in the timer folder. */
    static Map<String, String> timerFiles() throws IOException {
        // A TreeMap keeps the names sorted, so two snapshots compare equal whatever order the
        // listing gives.
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.list(NeoGame.DIR.resolve("config/rainbowtimer-timers"))) {
            for (Path path : paths.toList())
                files.put(path.getFileName().toString(), Files.getLastModifiedTime(path) + "\n" + Files.readString(path));
        }
        return files;
    }
}

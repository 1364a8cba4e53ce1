package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.FabricConsole.check;
import static de.eltetix.rainbowtimer.FabricConsole.checkNot;
import static de.eltetix.rainbowtimer.FabricConsole.has;
import static de.eltetix.rainbowtimer.FabricConsole.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import de.eltetix.rainbowtimer.sync.GlobalSyncMode;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Job 14 (issue 6): /timerglobal on the Fabric loader, driven as the console does. */
class GlobalSyncTest {
    @Test
    void hostSyncsPausesSavesRefusesGuestsAndGivesTheOwnTimerBack() throws Exception {
        FabricConsole.start();
        // The one-second wait lets the sync take hold before the timer starts.
        check(run("world Test", "/timer settime 10min", "/timerglobal true", "wait 1", "/timer start", "hud"),
                "[chat] Timer time set to 10min",
                "[chat] Global timer on: everyone with RainbowTimer now sees the timers of Player.",
                "[chat] Timer started: 10min", "\"10min\"");
        assertTrue(GlobalSyncMode.isActive() && GlobalSyncMode.isHost());

        // Autosave runs every 5 s: while the sync lasts no timer file is written (the file keeps the stopped 10min).
        Map<String, String> files = timerFiles();
        // 5.5 s after the start, the HUD must read at least 10min 5s.
        Matcher hud = Pattern.compile("\"10min (\\d+)s\"").matcher(run("wait 5.5", "hud"));
        // The host's own echoed snapshot is not applied: its timer keeps full speed (~20% slow before).
        assertTrue(hud.find() && Integer.parseInt(hud.group(1)) >= 5, "the host's timer ran slow");
        // Every file must match in both modification time and content: nothing is written during
        // the sync, even across an autosave.
        assertEquals(files, timerFiles());
        // 10 min is 600000 ms, still stopped.
        has(FabricConsole.read(FabricConsole.profileFile("world:Test")), "state=STOPPED", "elapsedMillis=600000");

        // A guest without operator rights is refused and the host stays.
        MinecraftServer server = FabricConsole.minecraft.getSingleplayerServer();
        ServerPlayer guest = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), "Guest"), 0);
        server.addPlayer(guest);
        int from = FabricConsole.minecraft.printed.size();
        assertTrue(server.runCommand(guest, "timerglobal true"));
        // The guest's command runs on the server, outside run, so its output is taken straight
        // from printed; the wait lets any delayed reply print.
        String out = String.join("\n", FabricConsole.minecraft.printed.subList(from, FabricConsole.minecraft.printed.size()))
                + run("wait 0.1");
        check(out, "[chat:error to Guest] Unknown or incomplete command");
        // "Guest." would appear if the sync announced the guest's timers.
        checkNot(out, "Global timer on", "Guest.");
        assertTrue(GlobalSyncMode.isActive() && GlobalSyncMode.isHost());
        // Removing the guest leaves the host alone for the steps below.
        server.removePlayer(guest);

        // Off: the stopped 10min timer from before the sync is back.
        check(run("/timerglobal false", "wait 0.1", "hud", "/timer start", "/timer stop"),
                "[chat] Global timer off: everyone has their own timers again.", "[hud] (nothing drawn)",
                "[chat] Timer started: 10min", "[chat] Timer stopped at 10min");
        assertFalse(GlobalSyncMode.isActive());

        // Leaving while on ends the sync; the timer is again the one from before it.
        run("/timerglobal true", "wait 0.1", "/timer start", "wait 0.1");
        assertTrue(GlobalSyncMode.isActive());
        run("leave");
        assertFalse(GlobalSyncMode.isActive());
        // After rejoining, the stopped 10min timer is hidden again and starts from 10min, not from
        // the sync's run.
        check(run("world Test", "wait 0.1", "hud", "/timer start"), "Joined world Test", "[hud] (nothing drawn)",
                "[chat] Timer started: 10min");
        assertFalse(GlobalSyncMode.isActive());
    }

    /** Name to modification time and content of each file in the timer folder. */
    static Map<String, String> timerFiles() throws IOException {
        // Sorted by name, so a failing comparison lists the files in a stable order.
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.list(Path.of("config/rainbowtimer-timers"))) {
            for (Path path : paths.toList())
                files.put(path.getFileName().toString(), Files.getLastModifiedTime(path) + "\n" + Files.readString(path));
        }
        return files;
    }
}

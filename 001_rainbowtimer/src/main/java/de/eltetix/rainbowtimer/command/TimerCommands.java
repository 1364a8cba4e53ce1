/*
 * Registers client-side chat commands that drive three timers: the normal timer passed in as
 * LocalTimer, plus a countdown and a stopwatch reached through AuxiliaryTimers. A successful
 * handler changes one timer and saves the result, through TimerStorage for the normal timer or
 * AuxiliaryTimers.save for the others; most also play a TimerSounds action, and each answers in
 * chat and returns 1, or 0 when it refuses. Countdown and stopwatch commands accept a trailing
 * "stop the clock" phrase, which parseStopTheClock splits off and applyStopTheClock turns into a
 * stop of the normal timer. The config command only queues a screen that a client tick callback
 * opens a few ticks later, so the two static pending fields are shared between command code and
 * tick code.
 */
package de.eltetix.rainbowtimer.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import de.eltetix.rainbowtimer.config.RainbowTimerConfigScreen;
import de.eltetix.rainbowtimer.config.TimerConfig;
import de.eltetix.rainbowtimer.feature.AuxiliaryTimers;
import de.eltetix.rainbowtimer.feature.LocalCountdown;
import de.eltetix.rainbowtimer.feature.LocalStopwatch;
import de.eltetix.rainbowtimer.i18n.LanguageText;
import de.eltetix.rainbowtimer.sound.TimerSoundAction;
import de.eltetix.rainbowtimer.sound.TimerSounds;
import de.eltetix.rainbowtimer.storage.StopwatchFileExporter;
import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.TimeParser;
import de.eltetix.rainbowtimer.timer.TimerFormatter;
import de.eltetix.rainbowtimer.timer.TimerState;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.network.chat.Component;

/**
 * Static-only holder; the private constructor blocks instantiation, and the only state is the two
 * static pending fields.
 */
public final class TimerCommands {

    /**
     * Matches the optional suffix at the end of the trimmed input, case-insensitively, with any
     * amount of whitespace between the three words and an optional single or double quote on
     * either side. It must follow whitespace or start the string, so "10min stop the clock"
     * matches from the space after "10min", while "nonstop the clock" does not match because
     * "stop" is joined to "non".
     */
    private static final Pattern STOP_THE_CLOCK =
            Pattern.compile("(?i)(?:\\s+|^)[\\\"']?stop\\s+the\\s+clock[\\\"']?\\s*$");

    /**
     * Config queued by openConfig for the tick callback; null means no screen is waiting. It is
     * set on the command path and cleared on the tick path.
     */
    private static TimerConfig pendingConfigScreen;
    /**
     * Client ticks left before the queued screen opens; it is only read while pendingConfigScreen
     * is non-null.
     */
    private static int pendingConfigDelayTicks;

    private TimerCommands() {}

    /**
     * Hooks the end-of-tick listener that opens queued config screens, and registers both command
     * trees each time the client command registration callback fires. The same timer, storage and
     * config instances are captured by every handler lambda, so all commands act on shared
     * objects.
     */
    public static void register(LocalTimer timer, TimerStorage storage, TimerConfig config) {
        AuxiliaryTimers.stopwatch();

        // Runs after every client tick and returns at once unless openConfig has queued a config.
        // Reading the field into a local first keeps the queued config in hand even though the
        // field is cleared just before the screen is opened.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            TimerConfig pending = pendingConfigScreen;
            if (pending == null) {
                return;
            }
            // Counts down the delay set by openConfig: starting from 2, the first tick leaves 1
            // and the second reaches 0 and opens the screen. The <= 0 test also covers a delay
            // that is already zero or negative.
            pendingConfigDelayTicks--;
            if (pendingConfigDelayTicks <= 0) {
                // The queue is cleared before opening, so the next tick sees null and does not
                // open the screen a second time.
                pendingConfigScreen = null;
                pendingConfigDelayTicks = 0;
                client.setScreenAndShow(new RainbowTimerConfigScreen(null, pending));
            }
        });

        // Two trees are registered: the normal lowercase one and a fully uppercased copy.
        // Brigadier literals match exactly, so "/timer start" and "/TIMER START" both work, but
        // mixed case such as "/Timer start" matches neither.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(commandTree(false, timer, storage, config));
            dispatcher.register(commandTree(true, timer, storage, config));
        });
    }

    /**
     * Builds the whole /timer tree. The uppercase flag only changes literal names through
     * literal(); argument names such as "zeit" stay as written because they only serve as keys for
     * getString. A bare /timer prints help, and settime takes the rest of the line as one greedy
     * string, so input containing spaces reaches TimeParser whole.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> commandTree(boolean uppercase,
                                                                                 LocalTimer timer,
                                                                                 TimerStorage storage,
                                                                                 TimerConfig config) {
        return literal("timer", uppercase)
                .executes(context -> help(context.getSource()))
                .then(literal("start", uppercase)
                        .executes(context -> start(context.getSource(), timer, storage, config)))
                .then(literal("stop", uppercase)
                        .executes(context -> stop(context.getSource(), timer, storage, config)))
                .then(literal("reset", uppercase)
                        .executes(context -> reset(context.getSource(), timer, storage, config)))
                .then(literal("pause", uppercase)
                        .executes(context -> pause(context.getSource(), timer, storage, config)))
                .then(literal("resume", uppercase)
                        .executes(context -> resume(context.getSource(), timer, storage, config)))
                .then(literal("config", uppercase)
                        .executes(context -> openConfig(context.getSource(), config)))
                .then(literal("settime", uppercase)
                        .then(ClientCommands.argument("zeit", StringArgumentType.greedyString())
                                .executes(context -> setTime(context.getSource(), timer, storage, config,
                                        StringArgumentType.getString(context, "zeit")))))
                .then(countdownCommand("countdown", uppercase, timer, storage, config))
                .then(stopwatchCommand(uppercase, timer, storage, config));
    }

    /**
     * Uppercases with Locale.ROOT so the result does not depend on the default locale; under a
     * Turkish default locale, for example, the "i" in "timer" would otherwise become a dotted
     * capital rather than a plain "I".
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name, boolean uppercase) {
        return ClientCommands.literal(uppercase ? name.toUpperCase(Locale.ROOT) : name);
    }

    /**
     * Countdown subtree. The literals stop and restart sit beside a greedy argument that takes
     * time and option as one string, e.g. "/timer countdown 1h12min13s stop the clock" hands
     * "1h12min13s stop the clock" to countdownStart. restart has its own optional greedy option,
     * which only the stop-the-clock phrase may fill. Without further input it reports status.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> countdownCommand(String name,
                                                                                     boolean uppercase,
                                                                                     LocalTimer timer,
                                                                                     TimerStorage storage,
                                                                                     TimerConfig config) {
        return literal(name, uppercase)
                .executes(context -> countdownStatus(context.getSource()))
                .then(literal("stop", uppercase)
                        .executes(context -> countdownStop(context.getSource(), config)))
                .then(literal("restart", uppercase)
                        .executes(context -> countdownRestart(context.getSource(), timer, storage, config, ""))
                        .then(ClientCommands.argument("option", StringArgumentType.greedyString())
                                .executes(context -> countdownRestart(context.getSource(), timer, storage, config,
                                        StringArgumentType.getString(context, "option")))))
                .then(ClientCommands.argument("zeitUndOption", StringArgumentType.greedyString())
                        .executes(context -> countdownStart(context.getSource(), timer, storage, config,
                                StringArgumentType.getString(context, "zeitUndOption"))));
    }

    /**
     * Stopwatch subtree. start and restart take an optional greedy option limited to the
     * stop-the-clock phrase. save takes an optional greedy name that may also end with that
     * phrase, so the text "Run 1" in quotes followed by stop the clock passes Run 1 as the name
     * and stops the normal timer. Without a sub-command it reports status.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> stopwatchCommand(boolean uppercase,
                                                                                      LocalTimer timer,
                                                                                      TimerStorage storage,
                                                                                      TimerConfig config) {
        return literal("stopwatch", uppercase)
                .executes(context -> stopwatchStatus(context.getSource()))
                .then(literal("start", uppercase)
                        .executes(context -> stopwatchStart(context.getSource(), timer, storage, config, ""))
                        .then(ClientCommands.argument("option", StringArgumentType.greedyString())
                                .executes(context -> stopwatchStart(context.getSource(), timer, storage, config,
                                        StringArgumentType.getString(context, "option")))))
                .then(literal("stop", uppercase)
                        .executes(context -> stopwatchStop(context.getSource(), config)))
                .then(literal("restart", uppercase)
                        .executes(context -> stopwatchRestart(context.getSource(), timer, storage, config, ""))
                        .then(ClientCommands.argument("option", StringArgumentType.greedyString())
                                .executes(context -> stopwatchRestart(context.getSource(), timer, storage, config,
                                        StringArgumentType.getString(context, "option")))))
                .then(literal("save", uppercase)
                        .executes(context -> stopwatchSave(context.getSource(), timer, storage, ""))
                        .then(ClientCommands.argument("nameUndOption", StringArgumentType.greedyString())
                                .executes(context -> stopwatchSave(context.getSource(), timer, storage,
                                        StringArgumentType.getString(context, "nameUndOption")))))
                .then(literal("hide", uppercase)
                        .executes(context -> stopwatchHide(context.getSource())));
    }

    /**
     * Prints the usage lines and always returns 1, so a bare /timer counts as success. Lines built
     * without LanguageText.tr are sent as the same text whatever the language.
     */
    private static int help(FabricClientCommandSource source) {
        source.sendFeedback(Component.literal(LanguageText.tr(
                "RainbowTimer 1.7.7 – lokal mit optionalem Server-Sync",
                "RainbowTimer 1.7.7 – local with optional server sync"))
                .withColor(0xFF55FF));
        source.sendFeedback(Component.literal(LanguageText.tr(
                "/timer start | stop | reset | pause | resume | config | settime <Zeit>",
                "/timer start | stop | reset | pause | resume | config | settime <time>")));
        source.sendFeedback(Component.literal(LanguageText.tr(
                "/timer countdown <Zeit> [\"stop the clock\"]",
                "/timer countdown <time> [\"stop the clock\"]")));
        source.sendFeedback(Component.literal(
                "/timer countdown stop | restart [\"stop the clock\"]"));
        source.sendFeedback(Component.literal("/timer stopwatch start | stop | restart | save [Name] | hide"));
        source.sendFeedback(Component.literal(LanguageText.tr(
                "Optional: \"stop the clock\" stoppt und versteckt den normalen Timer. Standard: nein.",
                "Optional: \"stop the clock\" stops and hides the normal timer. Default: no.")));
        return 1;
    }

    /**
     * Only queues the screen and answers at once; the tick callback opens it two ticks later.
     * Calling it again before then resets the delay to 2 and replaces the queued config.
     */
    private static int openConfig(FabricClientCommandSource source, TimerConfig config) {
        pendingConfigScreen = config;
        pendingConfigDelayTicks = 2;
        source.sendFeedback(Component.literal(LanguageText.tr("Config wird geöffnet …", "Opening config…"))
                .withColor(0x55FFFF));
        return 1;
    }

    /**
     * Starts the normal timer. A false return from start is reported as already running, and
     * nothing is saved or played in that case. On success the new state is saved before the sound
     * and the feedback, which shows the elapsed time at the moment of starting.
     */
    private static int start(FabricClientCommandSource source,
                             LocalTimer timer,
                             TimerStorage storage,
                             TimerConfig config) {
        if (!timer.start()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Der normale Timer läuft bereits.",
                    "The normal timer is already running.")));
            return 0;
        }
        save(storage, timer);
        TimerSounds.play(config, TimerSoundAction.START);
        source.sendFeedback(Component.literal(LanguageText.tr("Timer gestartet: ", "Timer started: ")
                        + TimerFormatter.format(timer.elapsedMillis()))
                .withColor(0x55FF55));
        return 1;
    }

    /**
     * Mirrors start: a refused stop leaves storage untouched, while a successful one is saved and
     * the feedback shows the elapsed time at which the timer stopped.
     */
    private static int stop(FabricClientCommandSource source,
                            LocalTimer timer,
                            TimerStorage storage,
                            TimerConfig config) {
        if (!timer.stop()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Der normale Timer ist bereits gestoppt.",
                    "The normal timer is already stopped.")));
            return 0;
        }
        save(storage, timer);
        TimerSounds.play(config, TimerSoundAction.STOP);
        source.sendFeedback(Component.literal(LanguageText.tr("Timer gestoppt bei ", "Timer stopped at ")
                        + TimerFormatter.format(timer.elapsedMillis()))
                .withColor(0xFF5555));
        return 1;
    }

    /**
     * Reset has no refusal path: it runs and saves whatever the current state is, so repeating it
     * still saves again and replays the sound.
     */
    private static int reset(FabricClientCommandSource source,
                             LocalTimer timer,
                             TimerStorage storage,
                             TimerConfig config) {
        timer.reset();
        save(storage, timer);
        TimerSounds.play(config, TimerSoundAction.RESET);
        source.sendFeedback(Component.literal(LanguageText.tr(
                "Timer auf 00sek zurückgesetzt.",
                "Timer reset to 00s.")).withColor(0xFFFF55));
        return 1;
    }

    private static int pause(FabricClientCommandSource source,
                             LocalTimer timer,
                             TimerStorage storage,
                             TimerConfig config) {
        if (!timer.pause()) {
            // A refused pause has two causes, told apart by state(): already PAUSED, or any other
            // state, which is reported as not running.
            if (timer.state() == TimerState.PAUSED) {
                source.sendError(Component.literal(LanguageText.tr(
                        "Der Timer ist bereits pausiert.",
                        "The timer is already paused.")));
            } else {
                source.sendError(Component.literal(LanguageText.tr(
                        "Der Timer läuft gerade nicht.",
                        "The timer is not running.")));
            }
            return 0;
        }
        save(storage, timer);
        TimerSounds.play(config, TimerSoundAction.PAUSE);
        source.sendFeedback(Component.literal(LanguageText.tr("Timer pausiert bei ", "Timer paused at ")
                        + TimerFormatter.format(timer.elapsedMillis()))
                .withColor(0xFFAA00));
        return 1;
    }

    /**
     * A refused resume is always reported as "not paused"; a successful one is saved before the
     * sound and feedback.
     */
    private static int resume(FabricClientCommandSource source,
                              LocalTimer timer,
                              TimerStorage storage,
                              TimerConfig config) {
        if (!timer.resume()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Der Timer ist nicht pausiert.",
                    "The timer is not paused.")));
            return 0;
        }
        save(storage, timer);
        TimerSounds.play(config, TimerSoundAction.RESUME);
        source.sendFeedback(Component.literal(LanguageText.tr("Timer fortgesetzt.", "Timer resumed."))
                .withColor(0x55FF55));
        return 1;
    }

    /**
     * Parses the greedy argument into milliseconds and overwrites the normal timer's elapsed time.
     * Parsing runs first, so an unreadable value throws before setElapsedMillis, storage or sound
     * are touched. Any IllegalArgumentException raised in the try block is shown to the user with
     * its own message, and the command returns 0.
     */
    private static int setTime(FabricClientCommandSource source,
                               LocalTimer timer,
                               TimerStorage storage,
                               TimerConfig config,
                               String value) {
        try {
            long millis = TimeParser.parseMillis(value);
            timer.setElapsedMillis(millis);
            save(storage, timer);
            TimerSounds.play(config, TimerSoundAction.SET_TIME);
            // The feedback formats the parsed value rather than reading the timer back, so it
            // echoes what the user gave.
            source.sendFeedback(Component.literal(LanguageText.tr("Timerzeit gesetzt auf ", "Timer time set to ")
                            + TimerFormatter.format(millis))
                    .withColor(0x55FFFF));
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendError(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Starts the countdown from the time part of the input. Parsing comes first, so a bad time
     * throws before the countdown or the normal timer is touched; the countdown starts before the
     * optional stop of the normal timer, and AuxiliaryTimers.save runs after both. Example:
     * "1h12min13s stop the clock" parses "1h12min13s", starts the countdown and stops the normal
     * timer.
     */
    private static int countdownStart(FabricClientCommandSource source,
                                      LocalTimer timer,
                                      TimerStorage storage,
                                      TimerConfig config,
                                      String value) {
        ParsedInput input = parseStopTheClock(value);
        try {
            long millis = TimeParser.parseMillis(input.value());
            AuxiliaryTimers.countdown().start(millis);
            applyStopTheClock(input.stopTheClock(), timer, storage);
            AuxiliaryTimers.save();
            TimerSounds.play(config, TimerSoundAction.START);
            source.sendFeedback(Component.literal(LanguageText.tr("Countdown gestartet: ", "Countdown started: ")
                    + TimerFormatter.format(millis)
                    + (input.stopTheClock()
                    ? LanguageText.tr(" – normaler Timer wurde gestoppt.", " – normal timer was stopped.")
                    : LanguageText.tr(" – normaler Timer läuft weiter.", " – normal timer keeps running.")))
                    .withColor(0x55FFFF));
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendError(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * A false from stopAndHide is reported as no countdown being visible; only a successful stop
     * is saved and sounded.
     */
    private static int countdownStop(FabricClientCommandSource source, TimerConfig config) {
        if (!AuxiliaryTimers.countdown().stopAndHide()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Es ist kein Countdown sichtbar.",
                    "No countdown is visible.")));
            return 0;
        }
        AuxiliaryTimers.save();
        TimerSounds.play(config, TimerSoundAction.STOP);
        source.sendFeedback(Component.literal(LanguageText.tr(
                "Countdown gestoppt und ausgeblendet.",
                "Countdown stopped and hidden.")).withColor(0xFF5555));
        return 1;
    }

    /**
     * Any text besides the optional phrase is rejected before anything changes, e.g. "restart
     * 5min" fails, while "restart stop the clock" restarts and stops the normal timer. A false
     * from restart is reported as no countdown time having been set, and then the normal timer is
     * not stopped either.
     */
    private static int countdownRestart(FabricClientCommandSource source,
                                        LocalTimer timer,
                                        TimerStorage storage,
                                        TimerConfig config,
                                        String value) {
        ParsedInput input = parseStopTheClock(value);
        if (!input.value().isBlank()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Nach restart ist nur optional \"stop the clock\" erlaubt.",
                    "After restart, only the optional \"stop the clock\" is allowed.")));
            return 0;
        }
        if (!AuxiliaryTimers.countdown().restart()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Es wurde noch keine Countdown-Zeit gesetzt.",
                    "No countdown time has been set yet.")));
            return 0;
        }
        applyStopTheClock(input.stopTheClock(), timer, storage);
        AuxiliaryTimers.save();
        TimerSounds.play(config, TimerSoundAction.RESET);
        source.sendFeedback(Component.literal(LanguageText.tr("Countdown neu gestartet.", "Countdown restarted."))
                .withColor(0x55FF55));
        return 1;
    }

    /**
     * Status never fails: a hidden countdown yields an example hint and a visible one its
     * remaining time, labelled running or, whenever isRunning is false, finished. Both paths
     * return 1.
     */
    private static int countdownStatus(FabricClientCommandSource source) {
        LocalCountdown countdown = AuxiliaryTimers.countdown();
        if (!countdown.isVisible()) {
            source.sendFeedback(Component.literal(LanguageText.tr(
                    "Kein Countdown sichtbar. Beispiel: /timer countdown 1h12min13sek",
                    "No countdown visible. Example: /timer countdown 1h12min13s")));
            return 1;
        }
        source.sendFeedback(Component.literal("Countdown: "
                        + TimerFormatter.format(countdown.remainingMillis())
                        + (countdown.isRunning()
                        ? LanguageText.tr(" (läuft)", " (running)")
                        : LanguageText.tr(" (fertig)", " (finished)")))
                .withColor(0x55FFFF));
        return 1;
    }

    /**
     * Starts the stopwatch; the option may only be the stop-the-clock phrase. The normal timer is
     * stopped only after the stopwatch has really started, so "start stop the clock" on a
     * stopwatch that refuses to start changes nothing.
     */
    private static int stopwatchStart(FabricClientCommandSource source,
                                      LocalTimer timer,
                                      TimerStorage storage,
                                      TimerConfig config,
                                      String value) {
        ParsedInput input = parseStopTheClock(value);
        if (!input.value().isBlank()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Nach start ist nur optional \"stop the clock\" erlaubt.",
                    "After start, only the optional \"stop the clock\" is allowed.")));
            return 0;
        }
        if (!AuxiliaryTimers.stopwatch().start()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Die Stopwatch läuft bereits.",
                    "The stopwatch is already running.")));
            return 0;
        }
        applyStopTheClock(input.stopTheClock(), timer, storage);
        AuxiliaryTimers.save();
        TimerSounds.play(config, TimerSoundAction.START);
        source.sendFeedback(Component.literal(LanguageText.tr("Stopwatch gestartet.", "Stopwatch started.")
                        + (input.stopTheClock()
                        ? LanguageText.tr(" Der normale Timer wurde gestoppt.", " The normal timer was stopped.")
                        : ""))
                .withColor(0x55FF55));
        return 1;
    }

    /**
     * The elapsed time is read after stop() succeeds, so the message shows the value at the moment
     * of stopping, and the feedback tells the user the display stays visible.
     */
    private static int stopwatchStop(FabricClientCommandSource source, TimerConfig config) {
        LocalStopwatch stopwatch = AuxiliaryTimers.stopwatch();
        if (!stopwatch.stop()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Die Stopwatch läuft gerade nicht.",
                    "The stopwatch is not running.")));
            return 0;
        }
        AuxiliaryTimers.save();
        TimerSounds.play(config, TimerSoundAction.STOP);
        source.sendFeedback(Component.literal(LanguageText.tr("Stopwatch gestoppt bei ", "Stopwatch stopped at ")
                        + TimerFormatter.format(stopwatch.elapsedMillis())
                        + LanguageText.tr(". Die Anzeige bleibt sichtbar.", ". The display stays visible."))
                .withColor(0xFFAA00));
        return 1;
    }

    /**
     * Once the option check passes there is no refusal path: the result of restart() is not
     * checked, so the command reports success whatever the stopwatch was doing, then optionally
     * stops the normal timer.
     */
    private static int stopwatchRestart(FabricClientCommandSource source,
                                        LocalTimer timer,
                                        TimerStorage storage,
                                        TimerConfig config,
                                        String value) {
        ParsedInput input = parseStopTheClock(value);
        if (!input.value().isBlank()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Nach restart ist nur optional \"stop the clock\" erlaubt.",
                    "After restart, only the optional \"stop the clock\" is allowed.")));
            return 0;
        }
        AuxiliaryTimers.stopwatch().restart();
        applyStopTheClock(input.stopTheClock(), timer, storage);
        AuxiliaryTimers.save();
        TimerSounds.play(config, TimerSoundAction.RESET);
        source.sendFeedback(Component.literal(LanguageText.tr(
                        "Stopwatch auf 00sek zurückgesetzt und neu gestartet.",
                        "Stopwatch reset to 00s and restarted.")
                        + (input.stopTheClock()
                        ? LanguageText.tr(" Der normale Timer wurde gestoppt.", " The normal timer was stopped.")
                        : ""))
                .withColor(0x55FF55));
        return 1;
    }

    /**
     * Exports the stopwatch's current elapsed time and running flag, passing the remaining text as
     * the name after a second round of quote stripping. The text 'x' in single quotes inside
     * double quotes loses the double quotes in parseStopTheClock and the single ones here, leaving
     * x; with no text the name is empty. The export runs before the normal timer is stopped, so on
     * IOException the normal timer is left as it was and the error text is reported. No sound is
     * played here.
     */
    private static int stopwatchSave(FabricClientCommandSource source,
                                     LocalTimer timer,
                                     TimerStorage storage,
                                     String value) {
        ParsedInput input = parseStopTheClock(value);
        LocalStopwatch stopwatch = AuxiliaryTimers.stopwatch();
        try {
            Path path = StopwatchFileExporter.save(stopwatch.elapsedMillis(), stopwatch.isRunning(),
                    stripWrappingQuotes(input.value()));
            applyStopTheClock(input.stopTheClock(), timer, storage);
            AuxiliaryTimers.save();
            // The feedback shows the absolute form of the path the exporter returned.
            source.sendFeedback(Component.literal(LanguageText.tr("Stopwatch gespeichert: ", "Stopwatch saved: ")
                            + path.toAbsolutePath()
                            + (input.stopTheClock()
                            ? LanguageText.tr(" – normaler Timer wurde gestoppt.", " – normal timer was stopped.")
                            : ""))
                    .withColor(0x55FFFF));
            return 1;
        } catch (IOException exception) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Die Stopwatch-Datei konnte nicht gespeichert werden: ",
                    "The stopwatch file could not be saved: ")
                    + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Refuses only when the stopwatch is already hidden; otherwise hide() is applied and the
     * auxiliary timers are saved, without a sound.
     */
    private static int stopwatchHide(FabricClientCommandSource source) {
        LocalStopwatch stopwatch = AuxiliaryTimers.stopwatch();
        if (!stopwatch.isVisible()) {
            source.sendError(Component.literal(LanguageText.tr(
                    "Die Stopwatch ist bereits ausgeblendet.",
                    "The stopwatch is already hidden.")));
            return 0;
        }
        stopwatch.hide();
        AuxiliaryTimers.save();
        source.sendFeedback(Component.literal(LanguageText.tr("Stopwatch gestoppt und ausgeblendet.",
                        "Stopwatch stopped and hidden."))
                .withColor(0xFF5555));
        return 1;
    }

    /**
     * Like countdownStatus it always returns 1: a hidden stopwatch gets a hint on how to start it,
     * a visible one its elapsed time labelled running or stopped.
     */
    private static int stopwatchStatus(FabricClientCommandSource source) {
        LocalStopwatch stopwatch = AuxiliaryTimers.stopwatch();
        if (!stopwatch.isVisible()) {
            source.sendFeedback(Component.literal(LanguageText.tr(
                    "Stopwatch ist ausgeblendet. Starte sie mit /timer stopwatch start",
                    "Stopwatch is hidden. Start it with /timer stopwatch start")));
            return 1;
        }
        source.sendFeedback(Component.literal("Stopwatch: "
                        + TimerFormatter.format(stopwatch.elapsedMillis())
                        + (stopwatch.isRunning()
                        ? LanguageText.tr(" (läuft)", " (running)")
                        : LanguageText.tr(" (gestoppt)", " (stopped)")))
                .withColor(0x55FFFF));
        return 1;
    }

    /**
     * Shared by every stop-the-clock option: when the flag is set the normal timer is stopped and
     * saved. The result of stop() is ignored, so an already stopped timer is simply saved again
     * and the calling command still succeeds.
     */
    private static void applyStopTheClock(boolean stopTheClock, LocalTimer timer, TimerStorage storage) {
        if (!stopTheClock) {
            return;
        }
        timer.stop();
        save(storage, timer);
    }

    /**
     * Splits the input into the part before the stop-the-clock suffix and a flag; null is treated
     * as an empty string. Example: "1h Stop The Clock" gives value "1h" and true, while "1h" alone
     * gives "1h" and false. In both branches wrapping quotes are stripped from the value that
     * remains.
     */
    private static ParsedInput parseStopTheClock(String raw) {
        String text = raw == null ? "" : raw.trim();
        Matcher matcher = STOP_THE_CLOCK.matcher(text);
        if (!matcher.find()) {
            return new ParsedInput(stripWrappingQuotes(text), false);
        }
        // matcher.start() points at the whitespace or opening quote before "stop", so everything
        // from there on is dropped and the rest trimmed. For Run 1 in double quotes followed by
        // stop the clock, before is the quoted Run 1, which stripWrappingQuotes turns into Run 1.
        String before = text.substring(0, matcher.start()).trim();
        return new ParsedInput(stripWrappingQuotes(before), true);
    }

    /**
     * Removes one matching pair of double or single quotes around the trimmed text and trims what
     * was inside. The length check leaves a lone quote as it is, and ends that differ, such as a
     * double quote at the start and a single quote at the end, are kept. Two double quotes and
     * nothing else become an empty string.
     */
    private static String stripWrappingQuotes(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return value.substring(1, value.length() - 1).trim();
            }
        }
        return value;
    }

    /**
     * Every change this class makes to the normal timer is followed by a call here, saving a
     * snapshot right after the change so the stored state follows each command.
     */
    private static void save(TimerStorage storage, LocalTimer timer) {
        storage.save(timer.snapshot());
    }

    /**
     * Holds the input left after the stop-the-clock suffix is removed, plus whether that suffix
     * was present.
     */
    private record ParsedInput(String value, boolean stopTheClock) {
        /**
         * Normalises value so callers can call isBlank without a null check: null becomes empty
         * and surrounding whitespace is dropped.
         */
        private ParsedInput {
            value = value == null ? "" : value.trim();
        }
    }
}

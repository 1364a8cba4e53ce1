/*
 * Registers client-side slash commands that drive a main count-up timer, a countdown and a
 * stopwatch, each in a lowercase and an uppercase spelling. Each handler changes the timer through
 * LocalTimer or AuxiliaryTimers, persists the change, plays a sound and reports a German or
 * English message chosen by LanguageText. The main timer is persisted as a snapshot through
 * TimerStorage, while countdown and stopwatch changes go through AuxiliaryTimers.save. Most
 * countdown and stopwatch subcommands accept a trailing "stop the clock" phrase, which also stops
 * and saves the main timer. Handlers return 1 when the action happened and 0 when it was refused.
 */
package de.eltetix.rainbowtimer.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import de.eltetix.rainbowtimer.feature.AuxiliaryTimers;
import de.eltetix.rainbowtimer.feature.LocalCountdown;
import de.eltetix.rainbowtimer.feature.LocalStopwatch;
import de.eltetix.rainbowtimer.i18n.LanguageText;
import de.eltetix.rainbowtimer.neoforge.RainbowTimerNeoForge;
import de.eltetix.rainbowtimer.sound.TimerSoundAction;
import de.eltetix.rainbowtimer.sound.TimerSounds;
import de.eltetix.rainbowtimer.storage.StopwatchFileExporter;
import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.TimeParser;
import de.eltetix.rainbowtimer.timer.TimerFormatter;
import de.eltetix.rainbowtimer.timer.TimerState;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Holds only static members; the shared timer and storage are not kept in fields but handed from
 * register down to every handler through the lambdas.
 */
public final class TimerCommands {
    /**
     * Case-insensitive; matches "stop the clock" only at the very end of the text, optionally
     * wrapped in single or double quotes (each side independently), and only when preceded by
     * whitespace or standing at the start. "5min stop the clock" matches from the space before
     * "stop", "5min stop the clocks" and "xstop the clock" do not.
     */
    private static final Pattern STOP_THE_CLOCK = Pattern
            .compile("(?i)(?:\\s+|^)[\\\"']?stop\\s+the\\s+clock[\\\"']?\\s*$");

    private TimerCommands() {
    }

    /**
     * Both trees are registered on the same dispatcher and close over the same timer and storage
     * objects, so "/timer start" and "/TIMER START" act on identical state.
     */
    public static void register(RegisterClientCommandsEvent event, LocalTimer timer, TimerStorage storage) {
        AuxiliaryTimers.stopwatch();
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(commandTree(false, timer, storage));
        dispatcher.register(commandTree(true, timer, storage));
    }

    /**
     * The upper flag uppercases every literal in the tree, so "/TIMER START" works but mixed forms
     * such as "/TIMER start" do not; argument names are never typed and stay unchanged. A bare
     * "/timer" shows help, and settime takes the whole rest of the line, so "1h 12min" with spaces
     * reaches the parser as one string.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> commandTree(boolean upper, LocalTimer timer,
            TimerStorage storage) {
        return literal("timer", upper)
                .executes(context -> help(context.getSource()))
                .then(literal("start", upper).executes(context -> start(context.getSource(), timer, storage)))
                .then(literal("stop", upper).executes(context -> stop(context.getSource(), timer, storage)))
                .then(literal("reset", upper).executes(context -> reset(context.getSource(), timer, storage)))
                .then(literal("pause", upper).executes(context -> pause(context.getSource(), timer, storage)))
                .then(literal("resume", upper).executes(context -> resume(context.getSource(), timer, storage)))
                .then(literal("config", upper).executes(context -> openConfig(context.getSource())))
                .then(literal("settime", upper)
                        .then(Commands.argument("zeit", StringArgumentType.greedyString())
                                .executes(context -> setTime(context.getSource(), timer, storage,
                                        StringArgumentType.getString(context, "zeit")))))
                .then(countdownCommand("countdown", upper, timer, storage))
                .then(stopwatchCommand(upper, timer, storage));
    }

    /**
     * Locale.ROOT keeps the uppercase form independent of the default locale; under a Turkish
     * locale "timer" would otherwise become "TİMER" with a dotted capital I.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> literal(String name, boolean upper) {
        return Commands.literal(upper ? name.toUpperCase(Locale.ROOT) : name);
    }

    /**
     * Besides the stop and restart literals, any other text after "countdown" is handed whole to
     * countdownStart as time plus optional phrase; restart has a variant without a tail that
     * passes an empty option.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> countdownCommand(String name, boolean upper,
            LocalTimer timer, TimerStorage storage) {
        return literal(name, upper)
                .executes(context -> countdownStatus(context.getSource()))
                .then(literal("stop", upper).executes(context -> countdownStop(context.getSource())))
                .then(literal("restart", upper)
                        .executes(context -> countdownRestart(context.getSource(), timer, storage, ""))
                        .then(Commands.argument("option", StringArgumentType.greedyString())
                                .executes(context -> countdownRestart(context.getSource(), timer, storage,
                                        StringArgumentType.getString(context, "option")))))
                .then(Commands.argument("zeitUndOption", StringArgumentType.greedyString())
                        .executes(context -> countdownStart(context.getSource(), timer, storage,
                                StringArgumentType.getString(context, "zeitUndOption"))));
    }

    /**
     * Start, restart and save each have a variant without a tail, which passes an empty string,
     * and one with a greedy tail; stop and hide take no arguments.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> stopwatchCommand(boolean upper, LocalTimer timer,
            TimerStorage storage) {
        return literal("stopwatch", upper)
                .executes(context -> stopwatchStatus(context.getSource()))
                .then(literal("start", upper)
                        .executes(context -> stopwatchStart(context.getSource(), timer, storage, ""))
                        .then(Commands.argument("option", StringArgumentType.greedyString())
                                .executes(context -> stopwatchStart(context.getSource(), timer, storage,
                                        StringArgumentType.getString(context, "option")))))
                .then(literal("stop", upper).executes(context -> stopwatchStop(context.getSource())))
                .then(literal("restart", upper)
                        .executes(context -> stopwatchRestart(context.getSource(), timer, storage, ""))
                        .then(Commands.argument("option", StringArgumentType.greedyString())
                                .executes(context -> stopwatchRestart(context.getSource(), timer, storage,
                                        StringArgumentType.getString(context, "option")))))
                .then(literal("save", upper)
                        .executes(context -> stopwatchSave(context.getSource(), timer, storage, ""))
                        .then(Commands.argument("nameUndOption", StringArgumentType.greedyString())
                                .executes(context -> stopwatchSave(context.getSource(), timer, storage,
                                        StringArgumentType.getString(context, "nameUndOption")))))
                .then(literal("hide", upper).executes(context -> stopwatchHide(context.getSource())));
    }

    /**
     * Purely informational, so it always returns 1; the stopwatch line is identical in both
     * languages and is therefore not translated.
     */
    private static int help(Object source) {
        feedback(source, LanguageText.tr(
                "RainbowTimer 1.7.6 – lokal mit optionalem Server-Sync",
                "RainbowTimer 1.7.6 – local with optional server sync"), false);
        feedback(source, LanguageText.tr(
                "/timer start | stop | reset | pause | resume | config | settime <Zeit>",
                "/timer start | stop | reset | pause | resume | config | settime <time>"), false);
        feedback(source, LanguageText.tr(
                "/timer countdown <Zeit> [\"stop the clock\"]",
                "/timer countdown <time> [\"stop the clock\"]"), false);
        feedback(source,
                "/timer stopwatch start | stop | restart | save [Name] | hide", false);
        return 1;
    }

    /**
     * Only asks for the config screen and reports it; it returns 1 whatever the request leads to.
     */
    private static int openConfig(Object source) {
        RainbowTimerNeoForge.requestConfigScreen();
        feedback(source, LanguageText.tr("Config wird geöffnet …", "Opening config…"), false);
        return 1;
    }

    /**
     * LocalTimer.start returns false when the timer already runs; in that case nothing is saved,
     * no sound plays and 0 signals the failure to Brigadier. The message shows the elapsed time
     * after the start.
     */
    private static int start(Object source, LocalTimer timer, TimerStorage storage) {
        if (!timer.start()) {
            feedback(source, LanguageText.tr("Der normale Timer läuft bereits.", "The normal timer is already running."), true);
            return 0;
        }
        save(storage, timer);
        TimerSounds.play(TimerSoundAction.START);
        feedback(source, LanguageText.tr("Timer gestartet: ", "Timer started: ") + TimerFormatter.format(timer.elapsedMillis()), false);
        return 1;
    }

    /**
     * Mirrors start: a refused stop saves nothing, while a successful one persists the snapshot
     * before reporting the frozen elapsed time.
     */
    private static int stop(Object source, LocalTimer timer, TimerStorage storage) {
        if (!timer.stop()) {
            feedback(source, LanguageText.tr("Der normale Timer ist bereits gestoppt.", "The normal timer is already stopped."), true);
            return 0;
        }
        save(storage, timer);
        TimerSounds.play(TimerSoundAction.STOP);
        feedback(source, LanguageText.tr("Timer gestoppt bei ", "Timer stopped at ") + TimerFormatter.format(timer.elapsedMillis()), false);
        return 1;
    }

    /**
     * Reset has no refused case, so it always saves, plays the sound and returns 1.
     */
    private static int reset(Object source, LocalTimer timer, TimerStorage storage) {
        timer.reset();
        save(storage, timer);
        TimerSounds.play(TimerSoundAction.RESET);
        feedback(source, LanguageText.tr("Timer auf 00sek zurückgesetzt.", "Timer reset to 00s."), false);
        return 1;
    }

    /**
     * When pause is refused, the current state picks the message: PAUSED means already paused, and
     * every other state is reported as not running.
     */
    private static int pause(Object source, LocalTimer timer, TimerStorage storage) {
        if (!timer.pause()) {
            feedback(source, timer.state() == TimerState.PAUSED
                    ? LanguageText.tr("Der Timer ist bereits pausiert.", "The timer is already paused.")
                    : LanguageText.tr("Der Timer läuft gerade nicht.", "The timer is not running."), true);
            return 0;
        }
        save(storage, timer);
        TimerSounds.play(TimerSoundAction.PAUSE);
        feedback(source, LanguageText.tr("Timer pausiert bei ", "Timer paused at ") + TimerFormatter.format(timer.elapsedMillis()), false);
        return 1;
    }

    /**
     * A refused resume leaves storage untouched and returns 0.
     */
    private static int resume(Object source, LocalTimer timer, TimerStorage storage) {
        if (!timer.resume()) {
            feedback(source, LanguageText.tr("Der Timer ist nicht pausiert.", "The timer is not paused."), true);
            return 0;
        }
        save(storage, timer);
        TimerSounds.play(TimerSoundAction.RESUME);
        feedback(source, LanguageText.tr("Timer fortgesetzt.", "Timer resumed."), false);
        return 1;
    }

    /**
     * Parsing happens before any change, so text that TimeParser rejects with
     * IllegalArgumentException leaves the timer and storage untouched and the exception message is
     * shown as an error.
     */
    private static int setTime(Object source, LocalTimer timer, TimerStorage storage, String text) {
        try {
            long millis = TimeParser.parseMillis(text);
            timer.setElapsedMillis(millis);
            save(storage, timer);
            TimerSounds.play(TimerSoundAction.SET_TIME);
            feedback(source, LanguageText.tr("Timerzeit gesetzt auf ", "Timer time set to ") + TimerFormatter.format(millis), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            feedback(source, exception.getMessage(), true);
            return 0;
        }
    }

    /**
     * Example: "1h12min13sek stop the clock" splits into value "1h12min13sek" and a true flag; the
     * countdown starts with the parsed millis, then the main timer is stopped and saved. A parse
     * failure skips everything, so neither timer changes.
     */
    private static int countdownStart(Object source, LocalTimer timer, TimerStorage storage, String text) {
        ParsedInput parsed = parseStopTheClock(text);
        try {
            long millis = TimeParser.parseMillis(parsed.value());
            AuxiliaryTimers.countdown().start(millis);
            applyStopTheClock(parsed.stopTheClock(), timer, storage);
            AuxiliaryTimers.save();
            TimerSounds.play(TimerSoundAction.START);
            feedback(source, LanguageText.tr("Countdown gestartet: ", "Countdown started: ")
                    + TimerFormatter.format(millis)
                    + (parsed.stopTheClock()
                    ? LanguageText.tr(" – normaler Timer wurde gestoppt.", " – normal timer was stopped.")
                    : LanguageText.tr(" – normaler Timer läuft weiter.", " – normal timer keeps running.")), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            feedback(source, exception.getMessage(), true);
            return 0;
        }
    }

    /**
     * stopAndHide reports false when no countdown is visible; only then does the command fail
     * without saving.
     */
    private static int countdownStop(Object source) {
        if (!AuxiliaryTimers.countdown().stopAndHide()) {
            feedback(source, LanguageText.tr("Es ist kein Countdown sichtbar.", "No countdown is visible."), true);
            return 0;
        }
        AuxiliaryTimers.save();
        TimerSounds.play(TimerSoundAction.STOP);
        feedback(source, LanguageText.tr("Countdown gestoppt und ausgeblendet.", "Countdown stopped and hidden."), false);
        return 1;
    }

    /**
     * Any extra text other than the phrase is rejected before the countdown is touched, e.g.
     * "restart 5min" leaves "5min" as value and fails. restart() returning false means no earlier
     * countdown time exists to reuse.
     */
    private static int countdownRestart(Object source, LocalTimer timer, TimerStorage storage, String option) {
        ParsedInput parsed = parseStopTheClock(option);
        if (!parsed.value().isBlank()) {
            feedback(source, LanguageText.tr(
                    "Nach restart ist nur optional \"stop the clock\" erlaubt.",
                    "After restart, only the optional \"stop the clock\" is allowed."), true);
            return 0;
        }
        if (!AuxiliaryTimers.countdown().restart()) {
            feedback(source, LanguageText.tr(
                    "Es wurde noch keine Countdown-Zeit gesetzt.",
                    "No countdown time has been set yet."), true);
            return 0;
        }
        applyStopTheClock(parsed.stopTheClock(), timer, storage);
        AuxiliaryTimers.save();
        TimerSounds.play(TimerSoundAction.RESET);
        feedback(source, LanguageText.tr("Countdown neu gestartet.", "Countdown restarted."), false);
        return 1;
    }

    /**
     * Returns 1 even when nothing is visible, since it only reports; a visible countdown that is
     * not running is shown as finished.
     */
    private static int countdownStatus(Object source) {
        LocalCountdown countdown = AuxiliaryTimers.countdown();
        if (!countdown.isVisible()) {
            feedback(source, LanguageText.tr(
                    "Kein Countdown sichtbar. Beispiel: /timer countdown 1h12min13sek",
                    "No countdown visible. Example: /timer countdown 1h12min13s"), false);
            return 1;
        }
        feedback(source, "Countdown: " + TimerFormatter.format(countdown.remainingMillis()) + (countdown.isRunning()
                ? LanguageText.tr(" (läuft)", " (running)") : LanguageText.tr(" (fertig)", " (finished)")), false);
        return 1;
    }

    /**
     * The tail is validated first and the main timer is stopped only when the stopwatch actually
     * started, so a refused start never stops the main timer.
     */
    private static int stopwatchStart(Object source, LocalTimer timer, TimerStorage storage, String option) {
        ParsedInput parsed = parseStopTheClock(option);
        if (!parsed.value().isBlank()) {
            feedback(source, LanguageText.tr(
                    "Nach start ist nur optional \"stop the clock\" erlaubt.",
                    "After start, only the optional \"stop the clock\" is allowed."), true);
            return 0;
        }
        if (!AuxiliaryTimers.stopwatch().start()) {
            feedback(source, LanguageText.tr("Die Stopwatch läuft bereits.", "The stopwatch is already running."), true);
            return 0;
        }
        applyStopTheClock(parsed.stopTheClock(), timer, storage);
        AuxiliaryTimers.save();
        TimerSounds.play(TimerSoundAction.START);
        feedback(source, LanguageText.tr("Stopwatch gestartet.", "Stopwatch started.")
                + (parsed.stopTheClock()
                ? LanguageText.tr(" Der normale Timer wurde gestoppt.", " The normal timer was stopped.") : ""), false);
        return 1;
    }

    /**
     * Elapsed time is read after stop, so the message shows the frozen value.
     */
    private static int stopwatchStop(Object source) {
        LocalStopwatch stopwatch = AuxiliaryTimers.stopwatch();
        if (!stopwatch.stop()) {
            feedback(source, LanguageText.tr("Die Stopwatch läuft gerade nicht.", "The stopwatch is not running."), true);
            return 0;
        }
        AuxiliaryTimers.save();
        TimerSounds.play(TimerSoundAction.STOP);
        feedback(source, LanguageText.tr("Stopwatch gestoppt bei ", "Stopwatch stopped at ")
                + TimerFormatter.format(stopwatch.elapsedMillis())
                + LanguageText.tr(". Die Anzeige bleibt sichtbar.", ". The display stays visible."), false);
        return 1;
    }

    /**
     * Unlike countdownRestart, no outcome of restart is checked here, so after a valid option the
     * command always succeeds.
     */
    private static int stopwatchRestart(Object source, LocalTimer timer, TimerStorage storage, String option) {
        ParsedInput parsed = parseStopTheClock(option);
        if (!parsed.value().isBlank()) {
            feedback(source, LanguageText.tr(
                    "Nach restart ist nur optional \"stop the clock\" erlaubt.",
                    "After restart, only the optional \"stop the clock\" is allowed."), true);
            return 0;
        }
        AuxiliaryTimers.stopwatch().restart();
        applyStopTheClock(parsed.stopTheClock(), timer, storage);
        AuxiliaryTimers.save();
        TimerSounds.play(TimerSoundAction.RESET);
        feedback(source, LanguageText.tr(
                "Stopwatch auf 00sek zurückgesetzt und neu gestartet.",
                "Stopwatch reset to 00s and restarted.")
                + (parsed.stopTheClock()
                ? LanguageText.tr(" Der normale Timer wurde gestoppt.", " The normal timer was stopped.") : ""), false);
        return 1;
    }

    /**
     * Example: "\"run one\" stop the clock" loses the phrase in parseStopTheClock, which also
     * strips the quotes, giving the file name "run one"; an empty tail passes an empty name. The
     * main timer is stopped only after the file write succeeded, and an IOException leaves both
     * timers unchanged.
     */
    private static int stopwatchSave(Object source, LocalTimer timer, TimerStorage storage, String arguments) {
        ParsedInput parsed = parseStopTheClock(arguments);
        LocalStopwatch stopwatch = AuxiliaryTimers.stopwatch();
        try {
            Path path = StopwatchFileExporter.save(stopwatch.elapsedMillis(), stopwatch.isRunning(),
                    stripWrappingQuotes(parsed.value()));
            applyStopTheClock(parsed.stopTheClock(), timer, storage);
            AuxiliaryTimers.save();
            feedback(source, LanguageText.tr("Stopwatch gespeichert: ", "Stopwatch saved: ")
                                    + path.toAbsolutePath()
                                    + (parsed.stopTheClock()
                    ? LanguageText.tr(" – normaler Timer wurde gestoppt.", " – normal timer was stopped.")
                    : ""), false);
            return 1;
        } catch (IOException exception) {
            feedback(source, LanguageText.tr(
                    "Die Stopwatch-Datei konnte nicht gespeichert werden: ",
                    "The stopwatch file could not be saved: ") + exception.getMessage(), true);
            return 0;
        }
    }

    /**
     * Fails when the stopwatch is already hidden; unlike the other actions, a successful hide
     * plays no sound.
     */
    private static int stopwatchHide(Object source) {
        LocalStopwatch stopwatch = AuxiliaryTimers.stopwatch();
        if (!stopwatch.isVisible()) {
            feedback(source, LanguageText.tr("Die Stopwatch ist bereits ausgeblendet.", "The stopwatch is already hidden."), true);
            return 0;
        }
        stopwatch.hide();
        AuxiliaryTimers.save();
        feedback(source, LanguageText.tr("Stopwatch gestoppt und ausgeblendet.", "Stopwatch stopped and hidden."), false);
        return 1;
    }

    /**
     * Informational like countdownStatus, so a hidden stopwatch still yields 1.
     */
    private static int stopwatchStatus(Object source) {
        LocalStopwatch stopwatch = AuxiliaryTimers.stopwatch();
        if (!stopwatch.isVisible()) {
            feedback(source, LanguageText.tr(
                    "Stopwatch ist ausgeblendet. Starte sie mit /timer stopwatch start",
                    "Stopwatch is hidden. Start it with /timer stopwatch start"), false);
            return 1;
        }
        feedback(source, "Stopwatch: " + TimerFormatter.format(stopwatch.elapsedMillis())
                + (stopwatch.isRunning() ? LanguageText.tr(" (läuft)", " (running)") : LanguageText.tr(" (gestoppt)", " (stopped)")), false);
        return 1;
    }

    /**
     * With a false flag nothing happens; with a true flag the main timer is stopped whatever its
     * state, the result of stop is ignored, and the snapshot is saved even if the timer was
     * already stopped.
     */
    private static void applyStopTheClock(boolean stopTheClock, LocalTimer timer, TimerStorage storage) {
        if (stopTheClock) {
            timer.stop();
            save(storage, timer);
        }
    }

    /**
     * Null becomes empty text. Example: "10min 'stop the clock'" matches from index 5, the space,
     * leaving value "10min" and a true flag; "stop the clock" alone matches at the start and
     * leaves an empty value. Without a match the whole trimmed text is returned with wrapping
     * quotes stripped and a false flag.
     */
    private static ParsedInput parseStopTheClock(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        Matcher matcher = STOP_THE_CLOCK.matcher(normalized);
        if (!matcher.find()) {
            return new ParsedInput(stripWrappingQuotes(normalized), false);
        }
        String value = normalized.substring(0, matcher.start()).trim();
        return new ParsedInput(stripWrappingQuotes(value), true);
    }

    /**
     * Removes only one pair of matching quotes of the same kind: "'a b'" becomes "a b", "\"x'"
     * stays unchanged, and a lone quote is kept because at least two characters are needed; "\"\""
     * becomes empty.
     */
    private static String stripWrappingQuotes(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() >= 2) {
            char first = trimmed.charAt(0);
            char last = trimmed.charAt(trimmed.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return trimmed.substring(1, trimmed.length() - 1).trim();
            }
        }
        return trimmed;
    }

    /**
     * Every successful change of the main timer goes through here, so storage always holds the
     * state after the change.
     */
    private static void save(TimerStorage storage, LocalTimer timer) {
        storage.save(timer.snapshot());
    }

    // Sucht die passende Feedback-Methode der Quelle per Reflection.
    private static void feedback(Object source, String message, boolean error) {
        // A null message becomes empty text. Errors prefer sendFailure; when that method is absent
        // they fall through to the normal paths and are shown like success messages.
        MutableComponent component = Component.literal(message == null ? "" : message);
        try {
            if (error) {
                Method method = find(source.getClass(), "sendFailure", Component.class);
                if (method != null) {
                    method.invoke(source, component);
                    return;
                }
            }

            // sendSystemMessage is tried before sendSuccess, so a source offering both receives
            // the system message.
            Method system = find(source.getClass(), "sendSystemMessage", Component.class);
            if (system != null) {
                system.invoke(source, component);
                return;
            }

            // Only public methods are scanned, and the first sendSuccess whose first parameter is
            // a Supplier is used.
            for (Method method : source.getClass().getMethods()) {
                if (!method.getName().equals("sendSuccess")) {
                    continue;
                }
                if (method.getParameterCount() == 2 && Supplier.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    // The cast gives the lambda a functional target type, since invoke accepts
                    // plain Objects; the second argument is passed as false.
                    method.invoke(source, (Supplier<Component>) () -> component, false);
                    return;
                }
                if (method.getParameterCount() == 1 && Supplier.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.invoke(source, (Supplier<Component>) () -> component);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Fehler beim Senden des Feedbacks werden ignoriert.
        }
    }

    /**
     * getMethod sees only public methods, including inherited ones; returning null instead of
     * throwing lets feedback fall through to the next option.
     */
    private static Method find(Class<?> type, String name, Class<?>... parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException exception) {
            return null;
        }
    }

    /**
     * The constructor maps null to empty text and trims, so handlers can call isBlank on value
     * without a null check.
     */
    private record ParsedInput(String value, boolean stopTheClock) {
        private ParsedInput(String value, boolean stopTheClock) {
            this.value = value == null ? "" : value.trim();
            this.stopTheClock = stopTheClock;
        }
    }
}

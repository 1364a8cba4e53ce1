// Stand-in for Minecraft's client: one console action a line on standard input (see README).
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Unlike the real client, there is no window, render loop or network. Each console line runs one
 * action, and mods are reached through the hooks calls at chat, join, tick, HUD, disconnect and
 * config. Output is kept in printed as well as shown.
 */
public class Minecraft {
    /** The player of this client; the owner (operator) of its singleplayer worlds. */
    public static final GameProfile PLAYER = new GameProfile(
            java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
    /**
     * The GUI size is fixed here, while the real client derives it from the window size and GUI
     * scale.
     */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    public final LoaderHooks hooks;
    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final List<String> printed = new ArrayList<>();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private ClientPacketListener connection;
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private EditBox focused;

    private Minecraft(LoaderHooks hooks) {
        this.hooks = hooks;
        this.gameDirectory = Path.of("").toAbsolutePath().toFile();
        this.options = new Options(gameDirectory.toPath());
        I18n.setLanguage(options.languageCode);
    }

    /** Starts the client with the game directory at the working directory; call before the mods load. */
    public static Minecraft start(LoaderHooks hooks) {
        instance = new Minecraft(hooks);
        return instance;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs a command on a dispatcher; false when it has no command of that name. */
    public static <S> boolean dispatch(CommandDispatcher<S> dispatcher, String command, S source) {
        if (dispatcher.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            if (source instanceof net.minecraft.commands.CommandSourceStack stack) stack.sendFailure(Component.literal(exception.getMessage()));
            else instance.print("[chat:error] " + exception.getMessage());
        }
        return true;
    }

    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /**
     * Tasks run only when runTasks does: after each action, at each tick and on leaving. They do
     * not run continuously as on the real client.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * The old screen gets no removed call here. Null also stays null, where the real client opens
     * the title screen when no world is loaded.
     */
    public void setScreen(Screen next) {
        screen = next;
        focused = null;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public void setScreenAndShow(Screen next) {
        setScreen(next);
    }

    public void runConsole(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (!line.isBlank()) action(line.trim());
        }
        if (level != null) leave();
    }

    /** One console action, as the table in the README lists them. */
    public void action(String line) {
        Screen before = screen;
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        boolean onScreen = false;
        try {
            switch (words[0].startsWith("/") ? "/" : words[0]) {
                case "/" -> command(line.substring(1));
                case "chat" -> {
                    print("[chat] " + rest);
                    hooks.systemChat(Component.literal(rest));
                }
                case "world" -> joinWorld(rest);
                case "server" -> joinServer(rest);
                case "leave" -> leave();
                case "wait" -> {
                    for (long tick = Math.round(Double.parseDouble(rest) * 20); tick > 0; tick--) {
                        tick();
                        Thread.sleep(50);
                    }
                }
                case "hud" -> {
                    GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
                    hooks.renderHud(graphics, DeltaTracker.ONE);
                    graphics.drawn.forEach(drawn -> print("[hud] " + drawn));
                    if (graphics.drawn.isEmpty()) print("[hud] (nothing drawn)");
                }
                case "press" -> onScreen = press(rest);
                case "config" -> {
                    Screen config = hooks.configScreen(screen);
                    if (config == null) print("No config screen");
                    else setScreen(config);
                }
                case "click", "type", "slide" -> onScreen = onScreen(words[0], rest);
                default -> print("Unknown action: " + line);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException exception) {
            print("[error] " + exception);
        }
        runTasks();
        if (screen != null && (screen != before || onScreen)) printScreen();
        else if (screen == null && before != null) print("[screen] closed");
    }

    private void command(String command) {
        ServerPlayer owner = singleplayerServer == null ? null : singleplayerServer.localPlayer();
        if (!hooks.clientCommand(command) && (owner == null || !singleplayerServer.runCommand(owner, command))) {
            print("[chat:error] Unknown command: " + command);
        }
    }

    private void tick() {
        hooks.clientTick(this);
        // The HUD is rendered once per tick and thrown away, while the real client renders it
        // every frame.
        hooks.renderHud(new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT), DeltaTracker.ONE);
        runTasks();
    }

    private void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
    }

    private void joinWorld(String name) {
        if (level != null) leave();
        Path world = gameDirectory.toPath().resolve("saves").resolve(name);
        world.toFile().mkdirs();
        singleplayerServer = new IntegratedServer(world, name);
        enter(new ClientPacketListener(null));
        singleplayerServer.addPlayer(new ServerPlayer(singleplayerServer, PLAYER, 4));
        hooks.clientJoin(this);
        print("Joined world " + name);
        tick();
    }

    /**
     * No connection is opened: the address is kept unresolved. host:25570 gives port 25570, and a
     * bare host gets 25565.
     */
    private void joinServer(String address) {
        if (level != null) leave();
        String[] hostPort = address.split(":", 2);
        currentServer = new ServerData("Minecraft Server", address);
        enter(new ClientPacketListener(InetSocketAddress.createUnresolved(hostPort[0],
                hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 25565)));
        hooks.clientJoin(this);
        print("Joined server " + address);
        tick();
    }

    private void enter(ClientPacketListener listener) {
        connection = listener;
        level = new ClientLevel();
        player = new LocalPlayer();
    }

    private void leave() {
        if (level == null) {
            print("Not in a world");
            return;
        }
        hooks.clientDisconnect(this);
        if (singleplayerServer != null) singleplayerServer.stop();
        runTasks();
        singleplayerServer = null;
        currentServer = null;
        connection = null;
        level = null;
        player = null;
        print("Left the world");
        tick();
    }

    private boolean press(String name) {
        InputConstants.Key key = InputConstants.byName(name);
        if (key == null) {
            print("Unknown key: " + name);
            return false;
        }
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key.getValue(), 0, 0));
            return true;
        }
        for (KeyMapping mapping : options.keyMappings) {
            if (mapping.key.equals(key)) mapping.click();
        }
        return false;
    }

    private boolean onScreen(String verb, String text) {
        if (screen == null) {
            print("No screen is open");
            return false;
        }
        if (verb.equals("type")) {
            if (focused == null) print("No text box is focused");
            else focused.setValue(text);
            return true;
        }
        double target = 0;
        if (verb.equals("slide")) {
            int space = text.lastIndexOf(' ');
            target = Double.parseDouble(text.substring(space + 1));
            text = text.substring(0, Math.max(space, 0));
        }
        for (AbstractWidget widget : List.copyOf(screen.widgets())) {
            if (!widget.getMessage().getString().startsWith(text)) continue;
            if (widget instanceof AbstractSliderButton slider && verb.equals("slide")) slider.slideTo(target);
            else if (widget instanceof EditBox box) focused = box;
            else widget.press();
            return true;
        }
        print("No widget labelled " + text);
        return true;
    }

    private void printScreen() {
        print("[screen] " + screen.getTitle().getString());
        for (AbstractWidget widget : screen.widgets()) print("  " + widget.describe() + (widget == focused ? " (focused)" : ""));
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        screen.extractRenderState(graphics, 0, 0, 0);
        graphics.drawn.stream().filter(drawn -> drawn.startsWith("text")).forEach(drawn -> print("  | " + drawn));
    }
}

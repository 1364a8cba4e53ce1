// Stand-in for NeoForge's FML client launch: loads the mods of neoforge.mods.toml, then runs the console client.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class FmlClientMain {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private FmlClientMain() {
    }

    public static void main(String[] args) throws IOException {
        Minecraft minecraft = launch();
        minecraft.runConsole(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Starts the client with every declared mod loaded, as the console start does, and returns it. */
    public static Minecraft launch() {
        // The bus logs through log4j-api; without this it first complains that log4j-core is missing.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        List<ModContainer> mods = new ArrayList<>();
        Minecraft minecraft = Minecraft.start(new ClientHooks(mods));
        try {
            for (URL url : Collections.list(FmlClientMain.class.getClassLoader().getResources(MODS_TOML))) {
                Path root = rootOf(url);
                Config toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    toml = TomlFormat.instance().createParser().parse(reader);
                }
                List<Config> declared = toml.get("mods");
                for (Config mod : declared) mods.add(construct(mod.get("modId"), root));
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("Could not read " + MODS_TOML, exception);
        }
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) config.load(minecraft.gameDirectory.toPath());
        }
        // Only these two mod-bus events are posted; NeoForge also fires setup events such as
        // FMLCommonSetupEvent and FMLClientSetupEvent, which no mod receives here.
        for (ModContainer mod : mods) {
            mod.getEventBus().post(new RegisterKeyMappingsEvent());
            mod.getEventBus().post(new RegisterPayloadHandlersEvent());
        }
        return minecraft;
    }

    private static ModContainer construct(String modId, Path root) throws IOException {
        Class<?> modClass = findModClass(modId, root);
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus);
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) arguments[i] = modBus;
            else if (types[i] == ModContainer.class) arguments[i] = container;
            else if (types[i] == Dist.class) arguments[i] = Dist.CLIENT;
            else throw new IllegalStateException(modClass.getName() + " asks for an unknown " + types[i].getName());
        }
        try {
            constructor.newInstance(arguments);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not construct mod " + modId, exception.getCause());
        }
        return container;
    }

    /** Looks through the classes beside the mods file for the client-side @Mod class with that id. */
    private static Class<?> findModClass(String modId, Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString().replace('\\', '/');
                if (!name.endsWith(".class") || name.contains("module-info")) continue;
                try {
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                            FmlClientMain.class.getClassLoader());
                    Mod mod = type.getAnnotation(Mod.class);
                    boolean client = mod != null && List.of(mod.dist()).contains(Dist.CLIENT);
                    if (client && mod.value().equals(modId)) return type;
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // A class that cannot be loaded is not a mod class.
                }
            }
        }
        throw new IllegalStateException("No @Mod class for mod id " + modId);
    }

    /** The directory or jar that holds the mods file. */
    private static Path rootOf(URL url) throws IOException, URISyntaxException {
        if (url.getProtocol().equals("jar")) {
            String jar = url.toString().substring("jar:".length(), url.toString().indexOf("!/"));
            FileSystem fileSystem = FileSystems.newFileSystem(Path.of(new URL(jar).toURI()));
            return fileSystem.getPath("/");
        }
        return Path.of(url.toURI()).getParent().getParent();
    }
}

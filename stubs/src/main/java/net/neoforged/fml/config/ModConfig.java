// Stand-in for NeoForge's ModConfig (FML): one config file a mod registered, under config/.
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    /** Stand-in: reads config/<file name> under the game directory (writes the defaults when it is missing). */
    public void load(Path gameDirectory) {
        spec.load(gameDirectory.resolve("config").resolve(fileName));
    }

    public enum Type {
        /**
         * Only CLIENT; NeoForge also has COMMON and SERVER.
         */
        CLIENT
    }
}

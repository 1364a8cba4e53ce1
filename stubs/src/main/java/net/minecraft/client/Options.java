// Stand-in for Minecraft's Options: options.txt with the language and the key bindings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only lang and key_ entries are understood here. save writes back every key read from the file
 * plus those, while the real Options writes its own full list of settings.
 */
public class Options {
    private final Path file;
    private final Map<String, String> values = new LinkedHashMap<>();
    final List<KeyMapping> keyMappings = new ArrayList<>();
    public String languageCode;

    Options(Path gameDirectory) {
        file = gameDirectory.resolve("options.txt");
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) values.put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
        } catch (IOException exception) {
            System.err.println("[options] " + exception);
        }
        languageCode = values.getOrDefault("lang", "en_us");
    }

    /** Stand-in: adds a mapping, with the binding saved for it. */
    public void register(KeyMapping mapping) {
        keyMappings.add(mapping);
        String saved = values.get("key_" + mapping.name);
        InputConstants.Key key = saved == null ? null : InputConstants.byName(saved);
        if (key != null) mapping.setKey(key);
    }

    public void save() {
        values.put("lang", languageCode);
        for (KeyMapping mapping : keyMappings) values.put("key_" + mapping.name, mapping.key.getName());
        StringBuilder text = new StringBuilder();
        values.forEach((name, value) -> text.append(name).append(':').append(value).append('\n'));
        try {
            Files.writeString(file, text);
        } catch (IOException exception) {
            System.err.println("[options] " + exception);
        }
    }
}

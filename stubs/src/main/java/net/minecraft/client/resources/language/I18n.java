// Stand-in for Minecraft's I18n: reads assets/<namespace>/lang/<code>.json from the class path
// (en_us first, the chosen language over it).
package net.minecraft.client.resources.language;

import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public final class I18n {
    private static final Map<String, String> TEXTS = new HashMap<>();

    private I18n() {
    }

    public static String get(String key, Object... args) {
        String text = TEXTS.getOrDefault(key, key);
        // With no arguments the text is returned without formatting, and a bad format gives the
        // text unchanged; Minecraft's I18n always runs String.format and reports a failure as a
        // format error.
        try {
            return args.length == 0 ? text : String.format(text, args);
        } catch (RuntimeException badFormat) {
            return text;
        }
    }

    /** Stand-in: loads the texts of a language such as "de_de". */
    public static void setLanguage(String code) {
        TEXTS.clear();
        load("en_us");
        if (!code.equals("en_us")) load(code);
    }

    private static void load(String code) {
        ClassLoader loader = I18n.class.getClassLoader();
        try {
            TreeSet<String> namespaces = new TreeSet<>();
            for (URL url : Collections.list(loader.getResources("assets"))) {
                if (url.getProtocol().equals("file")) {
                    String[] names = new File(url.toURI()).list();
                    if (names != null) namespaces.addAll(java.util.List.of(names));
                } else if (url.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().map(entry -> entry.getName().split("/"))
                            .filter(parts -> parts.length > 1 && parts[0].equals("assets"))
                            .forEach(parts -> namespaces.add(parts[1]));
                }
            }
            for (String namespace : namespaces) {
                for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/lang/" + code + ".json"))) {
                    try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(entry -> TEXTS.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (Exception exception) {
            System.err.println("[lang] " + exception);
        }
    }
}

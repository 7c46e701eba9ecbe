// Stand-in loader (plays the part of the boot of FML or of Fabric Loader): finds the mod's metadata on the class
// path, starts the real Mixin library with the mod's mixin configs, then starts the game through a class loader
// that passes every game and mod class through Mixin's transformer.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launch {

    /** Metadata of the NeoForge mods. */
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** Metadata of the Fabric mods. */
    public static final String FABRIC_JSON = "fabric.mod.json";

    private Launch() {}

    /** Starts the client with the mod found on the class path; its input lines come from standard input. */
    public static void main(String[] args) throws Throwable {
        boolean fabric = Launch.class.getClassLoader().getResource(FABRIC_JSON) != null;
        List<String> configs = new ArrayList<>();
        for (URL url : resources(fabric ? FABRIC_JSON : MODS_TOML)) {
            configs.addAll(fabric ? fabricMixins(url) : tomlMixins(url));
        }

        System.setProperty("mixin.env.disableRefMap", "true");
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : configs) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        TransformingClassLoader game = new TransformingClassLoader(Launch.class.getClassLoader());
        MixinServiceStandIn.gameLoader = game;
        Thread.currentThread().setContextClassLoader(game);
        Class<?> start = Class.forName(fabric ? "standin.FabricStart" : "standin.NeoForgeStart", true, game);
        // Every mixin target is loaded now, so a mixin that does not apply stops the start.
        MixinEnvironment.getCurrentEnvironment().audit();
        start.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Every copy of a resource on the class path (one per mod jar). */
    public static List<URL> resources(String name) throws IOException {
        List<URL> out = new ArrayList<>();
        Enumeration<URL> e = Launch.class.getClassLoader().getResources(name);
        while (e.hasMoreElements()) out.add(e.nextElement());
        return out;
    }

    /** The {@code config} of each {@code [[mixins]]} table of a mods.toml. */
    static List<String> tomlMixins(URL url) throws IOException {
        List<String> out = new ArrayList<>();
        for (Map<String, String> table : toml(url)) {
            if ("[[mixins]]".equals(table.get("")) && table.containsKey("config")) out.add(table.get("config"));
        }
        return out;
    }

    /** The tables of a mods.toml, each a map of its plain {@code key = "value"} lines; key "" holds its header. */
    public static List<Map<String, String>> toml(URL url) throws IOException {
        List<Map<String, String>> tables = new ArrayList<>();
        Map<String, String> table = new LinkedHashMap<>();
        table.put("", "");
        tables.add(table);
        try (InputStream in = url.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) {
                    table = new LinkedHashMap<>();
                    table.put("", line);
                    tables.add(table);
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String value = line.substring(eq + 1).strip();
                if (value.startsWith("\"") && value.lastIndexOf('"') > 0) value = value.substring(1, value.lastIndexOf('"'));
                table.put(line.substring(0, eq).strip(), value);
            }
        }
        return tables;
    }

    /** The mixin configs named by a fabric.mod.json. */
    static List<String> fabricMixins(URL url) throws IOException {
        List<String> out = new ArrayList<>();
        JsonElement mixins = fabricJson(url).get("mixins");
        if (mixins != null) {
            for (JsonElement e : mixins.getAsJsonArray()) {
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        return out;
    }

    /** A fabric.mod.json, parsed. */
    public static JsonObject fabricJson(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}

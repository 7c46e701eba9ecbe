// Stand-in for net.minecraft.client.Options (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import standin.KeyNames;

/** The player's settings, kept in the options file. */
public class Options {
    /** The key bindings the settings hold (the Fabric mixin adds the mod's before {@link #load()}). */
    public final KeyMapping[] keyMappings;

    // The game's default settings: glint strength 75 %, glint speed 50 %.
    private final OptionInstance<Double> glintStrength = new OptionInstance<>(0.75);
    private final OptionInstance<Double> glintSpeed = new OptionInstance<>(0.5);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private final Path file;

    /** The settings of {@code file}; {@code modKeys} are the key mappings the mods add (NeoForge's event). */
    public Options(Path file, List<KeyMapping> modKeys) {
        this.file = file;
        this.keyMappings = modKeys.toArray(new KeyMapping[0]);
        load();
    }

    /**
     * Reads the saved settings; every value the file does not name stays as it is. A key binding is a line
     * {@code key_<mapping name>:<key>}, the key named as {@link standin.KeyNames} reads it (e.g. {@code key_key.astoutline.toggle:O}).
     */
    public void load() {
        if (!Files.exists(file)) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(file);
        } catch (IOException e) {
            System.out.println("[options] cannot read " + file + ": " + e);
            return;
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (!line.startsWith("key_") || colon < 0) continue;
            String name = line.substring(4, colon);
            for (KeyMapping m : keyMappings) {
                if (!m.getName().equals(name)) continue;
                try {
                    m.setKey(InputConstants.Type.KEYSYM.getOrCreate(KeyNames.code(line.substring(colon + 1).strip())));
                } catch (IllegalArgumentException e) {
                    System.out.println("[options] " + line + ": " + e.getMessage());
                }
            }
        }
    }

    public OptionInstance<Double> glintStrength() {
        return glintStrength;
    }

    public OptionInstance<Double> glintSpeed() {
        return glintSpeed;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}

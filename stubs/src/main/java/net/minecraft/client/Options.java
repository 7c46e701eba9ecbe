// Stand-in for net.minecraft.client.Options (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.List;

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

    /** Reads the saved settings; every value the file does not name stays as it is. */
    public void load() {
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

// Stand-in for net.minecraft.client.Options (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client;

/** The player's settings. The stand-in has no options file: {@link #load()} keeps the defaults. */
public class Options {
    /** The key bindings the settings hold (the Fabric mixin adds the mod's before {@link #load()}). */
    public final KeyMapping[] keyMappings;

    // The game's default settings: glint strength 75 %, glint speed 50 %.
    private final OptionInstance<Double> glintStrength = new OptionInstance<>(0.75);
    private final OptionInstance<Double> glintSpeed = new OptionInstance<>(0.5);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        this.keyMappings = new KeyMapping[0];
        load();
    }

    /** Reads the saved settings; there are none here, so every value stays as it is. */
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

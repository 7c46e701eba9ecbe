// Stand-in for Minecraft's DeltaTracker (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client;

/** Fraction of the current tick reached when a frame is drawn. */
public class DeltaTracker {
    public static final DeltaTracker ZERO = new DeltaTracker(0.0F);

    private final float partialTick;

    public DeltaTracker(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        // The flag is ignored; Minecraft's may return a frozen value.
        return partialTick;
    }
}

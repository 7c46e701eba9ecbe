// Stand-in for FML's FMLEnvironment (not served by any registry), for the astoutline build: the side the game runs
// as, set by the stand-in loader (the stand-in host is a client).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    private static final Dist dist = Dist.CLIENT;

    public static Dist getDist() { return dist; }
}

// Stand-in for NeoForge's Dist (not served by any registry), for the astoutline build: which side the game runs as.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}

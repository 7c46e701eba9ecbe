// Stand-in for Minecraft's MinecraftServer (not served by any registry), for the astoutline build: only the type
// CommandSourceStack's constructor names (the client mod passes null; there is no server here).
package net.minecraft.server;

public class MinecraftServer {
}

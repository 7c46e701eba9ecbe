// Stand-in for Fabric's ClientModInitializer (not served by any registry), for the astoutline build: a `client`
// entrypoint of fabric.mod.json.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

// Stand-in for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}

// Stand-in for Minecraft's CommandBuildContext (not served by any registry), for the astoutline build: what argument
// types may look up while the command tree is built (the connection's registries and enabled features), kept as given.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CommandBuildContext {
    private final HolderLookup.Provider registries;
    private final FeatureFlagSet enabledFeatures;

    private CommandBuildContext(HolderLookup.Provider registries, FeatureFlagSet enabledFeatures) {
        this.registries = registries;
        this.enabledFeatures = enabledFeatures;
    }

    public static CommandBuildContext simple(HolderLookup.Provider registries, FeatureFlagSet enabledFeatures) {
        return new CommandBuildContext(registries, enabledFeatures);
    }
}

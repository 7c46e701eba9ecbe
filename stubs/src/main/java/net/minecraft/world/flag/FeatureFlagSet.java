// Stand-in for net.minecraft.world.flag.FeatureFlagSet (host class not served by any registry), for the astoutline
// build: only the members the build calls. The experimental features a world has turned on.
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.Identifier;

public record FeatureFlagSet(Set<Identifier> flags) {

    public static FeatureFlagSet of(Identifier... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }
}

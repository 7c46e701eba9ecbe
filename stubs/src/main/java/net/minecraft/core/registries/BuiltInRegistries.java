// Stand-in for net.minecraft.core.registries.BuiltInRegistries (host class not served by any registry), for the
// astoutline build: only the members the build calls. The game's own registries, filled in code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {

    private BuiltInRegistries() {}

    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(Registries.PARTICLE_TYPE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE);

    static {
        // The game's own entries exist as soon as the registries do.
        DataComponents.bootstrap();
        Items.bootstrap();
    }
}

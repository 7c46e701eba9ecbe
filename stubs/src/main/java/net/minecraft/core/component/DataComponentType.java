// Stand-in for net.minecraft.core.component.DataComponentType (host class not served by any registry), for the
// astoutline build: only the members the build calls. The key of one kind of item data.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class DataComponentType<T> {

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id == null ? "DataComponentType[unregistered]" : id.toString();
    }
}

// Stand-in for net.minecraft.core.component.DataComponentMap (host class not served by any registry), for the
// astoutline build: only the members the build calls. An unmodifiable map of item data.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DataComponentMap {

    private final Map<DataComponentType<?>, Object> values;

    public DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }

    /** The entries, for copying into a stack. */
    public Map<DataComponentType<?>, Object> asMap() {
        return values;
    }

    @Override
    public String toString() { return values.toString(); }
}

// Stand-in for net.minecraft.core.Holder (host class not served by any registry), for the astoutline build:
// only the members the build calls. A holder is a registry element with its key (and the tags bound to it).
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {

    T value();

    Optional<ResourceKey<T>> unwrapKey();

    /** A registered element: its key, its value and the tags it belongs to. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        /** True when the tag was bound to this element (no data pack binds any here). */
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }

        /** Binds a tag to this element (what tag loading does). */
        public void bindTag(TagKey<T> tag) { tags.add(tag); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}

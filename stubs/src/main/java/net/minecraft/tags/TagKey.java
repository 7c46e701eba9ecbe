// Stand-in for net.minecraft.tags.TagKey (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.tags;

public class TagKey {
}

// Stand-in for net.minecraft.core.component.DataComponentType (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.core.component;

public class DataComponentType {
}

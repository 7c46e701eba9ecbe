// Stand-in for net.minecraft.client.renderer.texture.SimpleTexture (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A texture read from a resource location (the stand-in draws nothing, so it is never read). */
public class SimpleTexture extends AbstractTexture {
    private final Identifier location;

    public SimpleTexture(Identifier location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "SimpleTexture[" + location + "]";
    }
}

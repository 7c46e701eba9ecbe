// Stand-in for Minecraft's EntityRenderState (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.entity.state;

/** What an entity renderer extracts from its entity for one frame. */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    /** Packed light at the entity (block and sky), set by the dispatcher. */
    public int lightCoords = 0xF000F0;

    /** One piece of an entity's shadow; the build only passes it through. */
    public static final class ShadowPiece {
    }

    /** A leash to draw; the build only passes it through. */
    public static final class LeashState {
    }
}

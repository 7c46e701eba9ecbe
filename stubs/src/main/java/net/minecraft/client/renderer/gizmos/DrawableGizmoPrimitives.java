// Stand-in for Minecraft's DrawableGizmoPrimitives (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.gizmos;

/** Debug gizmo primitives; the build only passes a group through. */
public class DrawableGizmoPrimitives {

    public static final class Group {
    }
}

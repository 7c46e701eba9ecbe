// Stand-in for Minecraft's AvatarRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.Model;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Renders players (the local one included). */
public abstract class AvatarRenderer
        extends LivingEntityRenderer<AbstractClientPlayer, EntityRenderState, Model<EntityRenderState>> {

    protected AvatarRenderer(Model<EntityRenderState> model) {
        super(model);
    }
}

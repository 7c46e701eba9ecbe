/*
 * Defines two render types that draw entity-format quads with the player mask shader into the mask
 * framebuffer instead of the main target. Both share one output shard, so their geometry lands in
 * the same mask buffer, and the main target is rebound for writing once each batch finishes.
 */
package com.cytador.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public final class PlayerMaskRenderType {
	private PlayerMaskRenderType() {}

	/**
	 * Setup binds the mask target for writing; clearing rebinds the main target.
	 */
	private static final RenderStateShard.OutputStateShard MASK_FB_TARGET =
		new RenderStateShard.OutputStateShard("astoutline_mask_fb_target",
			() -> PlayerMaskFramebuffer.get().getTarget().bindWrite(false),
			() -> Minecraft.getInstance().getMainRenderTarget().bindWrite(false));

	/**
	 * With depth testing off and color-only writes, the mask records every covered pixel whatever
	 * occludes it, and leaves depth untouched.
	 */
	private static RenderType build(String name) {
		return RenderType.create(
			name,
			DefaultVertexFormat.NEW_ENTITY,
			VertexFormat.Mode.QUADS,
			1536,
			false,
			false,
			RenderType.CompositeState.builder()
				.setShaderState(new RenderStateShard.ShaderStateShard(OutlineShaders::playerMask))
				.setTextureState(RenderStateShard.NO_TEXTURE)
				.setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
				.setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
				.setCullState(RenderStateShard.CULL)
				.setLightmapState(RenderStateShard.NO_LIGHTMAP)
				.setWriteMaskState(RenderStateShard.COLOR_WRITE)
				.setOutputState(MASK_FB_TARGET)
				.createCompositeState(false)
		);
	}

	public static final RenderType MASK     = build("astoutline_player_mask");
	public static final RenderType MASK_AUX = build("astoutline_player_mask_aux");
}

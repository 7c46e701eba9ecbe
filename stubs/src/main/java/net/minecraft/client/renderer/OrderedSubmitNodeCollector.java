// Stand-in for Minecraft's OrderedSubmitNodeCollector (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/** Receives what a frame wants drawn, at one draw order; the features draw it later. */
public interface OrderedSubmitNodeCollector {

    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                         int light, int overlay, int color, TextureAtlasSprite sprite, int outlineColor,
                         ModelFeatureRenderer.CrumblingOverlay crumblingOverlay);

    void submitBlockModel(PoseStack poseStack, RenderType renderType, List<BlockStateModelPart> parts,
                          int[] tintLayers, int light, int overlay, int outlineColor);

    void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int color,
                            float lineWidth, boolean depthTest);

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                              SubmitNodeCollector.CustomGeometryRenderer renderer);

    void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int light, int overlay,
                    int outlineColor, int[] tintLayers, List<BakedQuad> quads, ItemStackRenderState.FoilType foilType);

    void submitShadow(PoseStack poseStack, float radius, List<EntityRenderState.ShadowPiece> pieces);

    void submitNameTag(PoseStack poseStack, Vec3 attachment, int offsetY, Component name, boolean seeThrough,
                       int light, CameraRenderState camera);

    void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode displayMode, int light, int color, int backgroundColor, int outlineColor);

    void submitFlame(PoseStack poseStack, EntityRenderState state, Quaternionf rotation);

    void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState);

    void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int light);

    void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress);

    void submitQuadParticleGroup(QuadParticleRenderState state);

    void submitGizmoPrimitives(DrawableGizmoPrimitives.Group group, CameraRenderState camera, boolean depthTest);
}

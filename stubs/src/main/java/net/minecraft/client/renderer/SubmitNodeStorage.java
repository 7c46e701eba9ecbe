// Stand-in for Minecraft's SubmitNodeStorage (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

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

/** The frame's collector: one {@link SubmitNodeCollection} per draw order, default order 0. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final TreeMap<Integer, SubmitNodeCollection> byOrder = new TreeMap<>();

    @Override
    public SubmitNodeCollection order(int order) {
        return byOrder.computeIfAbsent(order, o -> new SubmitNodeCollection());
    }

    /** The collections, lowest order first. */
    public Collection<SubmitNodeCollection> getSubmitsPerOrder() {
        return byOrder.values();
    }

    public void clear() {
        byOrder.values().forEach(SubmitNodeCollection::clear);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int light, int overlay, int color, TextureAtlasSprite sprite, int outlineColor,
                                ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        order(0).submitModel(model, state, poseStack, renderType, light, overlay, color, sprite, outlineColor,
                crumblingOverlay);
    }

    @Override
    public void submitBlockModel(PoseStack poseStack, RenderType renderType, List<BlockStateModelPart> parts,
                                 int[] tintLayers, int light, int overlay, int outlineColor) {
        order(0).submitBlockModel(poseStack, renderType, parts, tintLayers, light, overlay, outlineColor);
    }

    @Override
    public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int color,
                                   float lineWidth, boolean depthTest) {
        order(0).submitShapeOutline(poseStack, shape, renderType, color, lineWidth, depthTest);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        order(0).submitCustomGeometry(poseStack, renderType, renderer);
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int light, int overlay,
                           int outlineColor, int[] tintLayers, List<BakedQuad> quads,
                           ItemStackRenderState.FoilType foilType) {
        order(0).submitItem(poseStack, displayContext, light, overlay, outlineColor, tintLayers, quads, foilType);
    }

    @Override
    public void submitShadow(PoseStack poseStack, float radius, List<EntityRenderState.ShadowPiece> pieces) {
        order(0).submitShadow(poseStack, radius, pieces);
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 attachment, int offsetY, Component name, boolean seeThrough,
                              int light, CameraRenderState camera) {
        order(0).submitNameTag(poseStack, attachment, offsetY, name, seeThrough, light, camera);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int light, int color, int backgroundColor, int outlineColor) {
        order(0).submitText(poseStack, x, y, text, dropShadow, displayMode, light, color, backgroundColor, outlineColor);
    }

    @Override
    public void submitFlame(PoseStack poseStack, EntityRenderState state, Quaternionf rotation) {
        order(0).submitFlame(poseStack, state, rotation);
    }

    @Override
    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState) {
        order(0).submitLeash(poseStack, leashState);
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int light) {
        order(0).submitMovingBlock(poseStack, state, light);
    }

    @Override
    public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress) {
        order(0).submitBreakingBlockModel(poseStack, parts, progress);
    }

    @Override
    public void submitQuadParticleGroup(QuadParticleRenderState state) {
        order(0).submitQuadParticleGroup(state);
    }

    @Override
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group group, CameraRenderState camera, boolean depthTest) {
        order(0).submitGizmoPrimitives(group, camera, depthTest);
    }
}

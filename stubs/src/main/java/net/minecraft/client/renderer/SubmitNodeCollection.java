// Stand-in for Minecraft's SubmitNodeCollection (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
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

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The submissions of one draw order. Items are kept (with a copy of their pose) for the item
 * feature; models and custom geometry are kept as the vertices they will write (at a copy of their pose) and
 * their render type; the other kinds are dropped, since the stand-in draws nothing of them.
 */
public class SubmitNodeCollection implements OrderedSubmitNodeCollector {
    private final List<ItemFeatureRenderer.Submit> itemSubmits = new ArrayList<>();
    private final List<Geometry> geometrySubmits = new ArrayList<>();

    public List<ItemFeatureRenderer.Submit> getItemSubmits() {
        return itemSubmits;
    }

    /** The models and custom geometry submitted, in order. */
    public List<Geometry> getGeometrySubmits() {
        return geometrySubmits;
    }

    public void clear() {
        itemSubmits.clear();
        geometrySubmits.clear();
    }

    /** Submitted geometry: the render type to draw it with, and what writes its vertices. */
    public record Geometry(RenderType type, Consumer<VertexConsumer> vertices) {
    }

    private static PoseStack copy(PoseStack poseStack) {
        PoseStack copy = new PoseStack();
        copy.last().pose().set(poseStack.last().pose());
        copy.last().normal().set(poseStack.last().normal());
        return copy;
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int light, int overlay,
                           int outlineColor, int[] tintLayers, List<BakedQuad> quads,
                           ItemStackRenderState.FoilType foilType) {
        itemSubmits.add(new ItemFeatureRenderer.Submit(new Matrix4f(poseStack.last().pose()), displayContext,
                light, overlay, outlineColor, tintLayers, quads, foilType));
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int light, int overlay, int color, TextureAtlasSprite sprite, int outlineColor,
                                ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        if (model == null || renderType == null) return;
        PoseStack at = copy(poseStack);
        geometrySubmits.add(new Geometry(renderType, vc -> {
            model.setupAnim(state);
            model.renderToBuffer(at, vc, light, overlay, color);
        }));
    }

    /**
     * Block models submitted here are dropped, as are shadows, name tags, text, flames and leashes
     * below, unlike Minecraft's SubmitNodeCollection, which stores each of them for its feature
     * renderers to draw.
     */
    @Override
    public void submitBlockModel(PoseStack poseStack, RenderType renderType, List<BlockStateModelPart> parts,
                                 int[] tintLayers, int light, int overlay, int outlineColor) {
    }

    @Override
    public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int color,
                                   float lineWidth, boolean depthTest) {
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                                     SubmitNodeCollector.CustomGeometryRenderer renderer) {
        if (renderType == null) return;
        PoseStack at = copy(poseStack);
        geometrySubmits.add(new Geometry(renderType, vc -> renderer.render(at.last(), vc)));
    }

    @Override
    public void submitShadow(PoseStack poseStack, float radius, List<EntityRenderState.ShadowPiece> pieces) {
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 attachment, int offsetY, Component name, boolean seeThrough,
                              int light, CameraRenderState camera) {
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int light, int color, int backgroundColor, int outlineColor) {
    }

    @Override
    public void submitFlame(PoseStack poseStack, EntityRenderState state, Quaternionf rotation) {
    }

    @Override
    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState) {
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int light) {
    }

    @Override
    public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress) {
    }

    @Override
    public void submitQuadParticleGroup(QuadParticleRenderState state) {
    }

    @Override
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group group, CameraRenderState camera, boolean depthTest) {
    }
}

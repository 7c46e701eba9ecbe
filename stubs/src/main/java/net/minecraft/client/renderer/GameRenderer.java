// Stand-in for Minecraft's GameRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.Screen;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

/**
 * Runs a frame: {@link #render} → {@link #renderLevel} (camera, world through the LevelRenderer, then the
 * hands through {@link #renderItemInHand}). Nothing reaches the screen; the submissions go through the
 * feature dispatcher, which draws into inert targets.
 */
public class GameRenderer {
    private static final float FOV = 70.0F;           // degrees, the game's default field of view
    private static final float DEPTH_FAR = 1024.0F;   // far plane of the world projection, in blocks
    private static final float NEAR = 0.05F;
    private static final int FULL_BRIGHT = 0xF000F0;  // packed light: block 15, sky 15
    private static final double THIRD_PERSON_DISTANCE = 4.0;  // blocks between the eye and a third-person camera

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final CameraRenderState cameraState = new CameraRenderState();
    private Lightmap lightmap = new Lightmap();
    private Projection hudProjection = new Projection();
    private final ItemInHandRenderer itemInHandRenderer;
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final LevelRenderer levelRenderer;
    private final Hud hud = new Hud();
    private RenderTarget mainRenderTarget;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft);
        this.levelRenderer = new LevelRenderer(minecraft, featureRenderDispatcher, submitNodeStorage);
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    /** The screen's colour target, made at the window's size on first use. */
    public RenderTarget mainRenderTarget() {
        if (mainRenderTarget == null) {
            mainRenderTarget = new TextureTarget("Main", width(), height(), true, GpuFormat.RGBA8_UNORM);
        }
        return mainRenderTarget;
    }

    /** One frame; the world part only when {@code renderLevel} and a world is loaded. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (renderLevel && minecraft.level != null && minecraft.player != null) {
            renderLevel(deltaTracker);
        }
        // then the HUD and the open screen, at the GUI's scaled size
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
        if (minecraft.level != null) hud.extractRenderState(graphics, deltaTracker);
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.extractRenderState(graphics, -1, -1, deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        LocalPlayer player = minecraft.player;
        // the eye sits at nine tenths of the player's height; in third person the camera stands back from it
        // (behind the player, or in front looking back at it)
        Vec3 eye = player.position().add(0.0, player.getBbHeight() * 0.9, 0.0);
        Vec3 look = player.getLookAngle();
        switch (minecraft.options.getCameraType()) {
            case FIRST_PERSON -> mainCamera.setup(eye, look);
            case THIRD_PERSON_BACK -> mainCamera.setup(eye.add(look.scale(-THIRD_PERSON_DISTANCE)), look);
            case THIRD_PERSON_FRONT -> mainCamera.setup(eye.add(look.scale(THIRD_PERSON_DISTANCE)), look.scale(-1.0));
        }

        cameraState.hudFov = FOV;
        cameraState.depthFar = DEPTH_FAR;
        cameraState.projectionMatrix = new Matrix4f().setPerspective((float) Math.toRadians(FOV),
                (float) width() / height(), NEAR, DEPTH_FAR);
        Matrix4f view = new Matrix4f().rotation(new org.joml.Quaternionf(mainCamera.rotation()).conjugate());

        // the stand-in has no resource pool and no fog buffer to hand over
        levelRenderer.render(null, deltaTracker, true, cameraState, view, null,
                new Vector4f(0.0F, 0.0F, 0.0F, 1.0F), true);
        renderItemInHand(cameraState, partialTick, view);
    }

    private void renderItemInHand(CameraRenderState cameraState, float partialTick, Matrix4fc modelViewMatrix) {
        hudProjection.setupPerspective(NEAR, cameraState.depthFar, cameraState.hudFov, width(), height());
        PoseStack poseStack = new PoseStack();
        // the hands are seen in first person only
        if (minecraft.options.getCameraType().isFirstPerson()) {
            itemInHandRenderer.submitHandsWithItems(partialTick, poseStack, submitNodeStorage, minecraft.player,
                    FULL_BRIGHT);
        }
        featureRenderDispatcher.renderAllFeatures(submitNodeStorage);
    }

    private int width() {
        return Math.max(1, minecraft.getWindow().getWidth());
    }

    private int height() {
        return Math.max(1, minecraft.getWindow().getHeight());
    }
}

package com.cytador.client.contour;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.IrisCompat;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class ContourEmit {
    private ContourEmit() {}

    /** Distance gate: true if the pose's origin, transformed by the model-view
     *  matrix, lies farther than {@link OutlineConfig#contourMaxDistance}.
     *  A non-finite distance never counts as too far. */
    public static boolean tooFar(PoseStack.Pose pose) {
        // The pose's translation column is its origin; multiplying it by the model-view matrix
        // gives its eye-space position. Squared distances avoid a square root.
        Matrix4fc mv = RenderSystem.getModelViewMatrixCopy();
        Matrix4f p = pose.pose();
        float ox = p.m30(), oy = p.m31(), oz = p.m32();
        float ex = mv.m00() * ox + mv.m10() * oy + mv.m20() * oz + mv.m30();
        float ey = mv.m01() * ox + mv.m11() * oy + mv.m21() * oz + mv.m31();
        float ez = mv.m02() * ox + mv.m12() * oy + mv.m22() * oz + mv.m32();
        float d2 = ex * ex + ey * ey + ez * ez;
        float max = OutlineConfig.contourMaxDistance;
        // NaN or infinity fails Float.isFinite, so a broken matrix never hides the contour.
        return Float.isFinite(d2) && d2 > max * max;
    }

    /** Emit contour vertices inside {@code pose}, with the intensity
     *  {@link OutlineConfig#intensity}, tinted {@code (colR,colG,colB)} (0..1).
     *
     *  <p>Paths: shader pack + first-person held → recorded into
     *  {@link ContourHandPass#record}; shader pack otherwise →
     *  {@link ContourHandPass#recordWorld}; no shader pack → submitted to
     *  {@code buffer} with {@link ItemContour#type()}. */
    public static void emit(float[] verts, PoseStack.Pose pose,
                            SubmitNodeCollector buffer,
                            boolean fpHeld, ContourHandPass.Replay replay,
                            int light, int overlay, float colR, float colG, float colB) {
        // Null or empty vertex arrays emit nothing on any path. colR, colG and colB must stay in
        // 0..1: the byte casts are not masked, so other values spill into neighbouring channels.
        if (verts == null || verts.length == 0) return;
        // Example with k = 0.5 and colR = 1: with a shader pack, alpha 0xff and red 127; without
        // one, alpha 127 and red 255.
        float k = Math.max(0f, Math.min(1f, OutlineConfig.intensity));
        boolean sh = IrisCompat.isShaderPackActive();
        float m = sh ? k : 1f; // shader pack: intensity scales the color;
                               // otherwise it goes into the alpha

        // ARGB: with a shader pack → full alpha, intensity in the color RGB;
        // otherwise alpha carries intensity.
        int col = ((sh ? 0xff : (int) (k * 255f)) << 24)
                | ((int) (colR * m * 255f) << 16)
                | ((int) (colG * m * 255f) << 8)
                | (int) (colB * m * 255f);
        // Unscaled color with intensity in alpha, used by the recorded passes.
        int pre = (((int) (k * 255f)) << 24)
                | ((int) (colR * 255f) << 16)
                | ((int) (colG * 255f) << 8)
                | (int) (colB * 255f);

        if (sh && fpHeld) {
            // Shader pack, first-person held item: recorded for the hand pass.
            ContourHandPass.record(verts, pose.pose(), pre, replay, light, overlay);
        } else if (sh) {
            // Shader pack, anything else: recorded as world lines.
            ContourHandPass.recordWorld(verts, pose.pose(), pre);
        } else {
            // No shader pack: straight into the vanilla collector.
            if (buffer == null) return;
            // The collector gets its own PoseStack holding copies of pose and normal, unaffected
            // by later changes to the caller's pose.
            PoseStack ps = new PoseStack();
            ps.last().pose().set(pose.pose());
            ps.last().normal().set(pose.normal());
            buffer.submitCustomGeometry(ps, ItemContour.type(), (last, vc) -> ItemContour.emit(verts, last, vc, col));
        }
    }
}

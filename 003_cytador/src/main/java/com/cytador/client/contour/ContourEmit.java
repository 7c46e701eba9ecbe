package com.cytador.client.contour;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.IrisCompat;

import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/**
 * Émission du contour : test de portée, couleur et acheminement (direct vers
 * le buffer ou enregistrement pour le replay sous shaderpack).
 */
public final class ContourEmit {
    private ContourEmit() {}

    /**
     * Vrai si l'origine de la pose, passée en espace vue par la matrice
     * model-view courante, est au-delà de {@code contourMaxDistance}.
     * Comparaison en distance².
     */
    public static boolean tooFar(class_4587.class_4665 pose) {
        Matrix4f modelView = RenderSystem.getModelViewMatrix();
        Matrix4f pos = pose.method_23761();
        // The translation column of the pose matrix is its origin.
        float ox = pos.m30(), oy = pos.m31(), oz = pos.m32();
        float ex = modelView.m00() * ox + modelView.m10() * oy + modelView.m20() * oz + modelView.m30();
        float ey = modelView.m01() * ox + modelView.m11() * oy + modelView.m21() * oz + modelView.m31();
        float ez = modelView.m02() * ox + modelView.m12() * oy + modelView.m22() * oz + modelView.m32();
        float d2 = ex * ex + ey * ey + ez * ez;
        float max = OutlineConfig.contourMaxDistance;
        // NaN or infinite distances never count as too far. For example, a max of 64 gives a
        // threshold of 4096.
        return Float.isFinite(d2) && d2 > max * max;
    }

    /**
     * Sans shaderpack : émission directe dans le buffer du RenderType de
     * contour. Sous shaderpack : enregistrement pour le replay (main en
     * première personne ou monde).
     */
    public static void emit(float[] verts, class_4587.class_4665 pose, class_4597 buffer,
                            boolean fpHeld, ContourHandPass.Replay replay,
                            int light, int overlay, float colR, float colG, float colB) {
        // Null or empty vertices emit and record nothing.
        if (verts == null || verts.length == 0) return;
        float strength = Math.max(0f, Math.min(1f, OutlineConfig.intensity));
        // Read once, so the colour and the routing agree within a single call.
        boolean shader = IrisCompat.isShaderPackActive();
        float scale = shader ? strength : 1.0f;
        // Sous shader : alpha plein et couleur pondérée par l'intensité ;
        // sinon l'intensité passe dans l'alpha. argbPlain (replay) garde la
        // couleur brute avec l'intensité en alpha.
        int argb = (shader ? 255 : (int) (strength * 255)) << 24
                | (int) (colR * scale * 255) << 16 | (int) (colG * scale * 255) << 8
                | (int) (colB * scale * 255);
        // Example with strength 0.5 and red 1. Under a shader, argb has alpha 255 and red 127.
        // argbPlain has alpha 127 and red 255. Channel values are expected in [0,1].
        int argbPlain = (int) (strength * 255) << 24
                | (int) (colR * 255) << 16 | (int) (colG * 255) << 8
                | (int) (colB * 255);
        // The hand case is tested before the world case. The buffer is used only on the direct
        // path, and light and overlay only for hand replay.
        if (shader && fpHeld) {
            // Main en première personne sous shader : enregistrée pour le replay.
            ContourHandPass.record(verts, pose.method_23761(), argbPlain, replay, light, overlay);
            return;
        }
        if (shader) {
            // Monde sous shader : enregistré pour le replay.
            ContourHandPass.recordWorld(verts, pose.method_23761(), argbPlain);
            return;
        }
        ItemContour.emit(verts, pose, buffer.getBuffer(ItemContour.type()), argb);
    }

}

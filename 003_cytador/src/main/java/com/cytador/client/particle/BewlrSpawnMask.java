package com.cytador.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.cytador.client.fb.OutlineFramebuffer;
import com.cytador.platform.PlatformHelper;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.class_1087;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_6367;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Per-hand capture of the held item's screen-space cover, built entirely from a GPU readback of
 * what was just drawn.
 *
 * <h2>The mask</h2>
 * {@link #capture} blits the item target down to a {@code GRID_W x GRID_H} grid, reads back its
 * alpha into {@link #OCC} and its depth into {@link #depthPixels}. One 8-connected silhouette
 * component is kept: the largest, unless a component whose centroid unprojects close to the model
 * center exists. Its cells are stored with their NDC and, where the depth is usable, their eye-Z.
 *
 * <h2>Sampling</h2>
 * {@link #capture} also caches the eye->model inverse and the projection's XY scales.
 * {@link #sampleForSpawn} picks a random stored cell and unprojects it
 * ({@code ex = ndcX*-eyeZ/projM00}, {@code ey = ndcY*-eyeZ/projM11}) back to a model-space point,
 * pulling it onto a sphere of {@link #MODEL_RADIUS} around the model center if it lies farther out.
 *
 * <h2>Slots</h2>
 * Main hand and off hand each keep their own copy of the capture state, so both can be captured in
 * the same frame.
 */
public final class BewlrSpawnMask {

    // Readback grid size.
    private static final int GRID_W    = 160;
    private static final int GRID_H    = 90;
    private static final int ALPHA_THRESHOLD = 16;
    // Minimum number of cells for a usable mask.
    private static final int MIN_FILLED = 6;

    /**
     * These are created once at the fixed grid size and reused for every capture and both hands.
     */
    private static class_276  readbackFb;         // color readback, linear-filtered
    private static ByteBuffer pixels;
    private static class_276  readbackDepthFb;    // depth readback, nearest-filtered
    private static FloatBuffer depthPixels;

    // OCC marks the full silhouette; CELL_* hold the cells of the chosen component.
    private static final boolean[] OCC = new boolean[GRID_W * GRID_H];
    // Connected-component labelling of the silhouette.
    private static final int[] COMP_LABEL = new int[GRID_W * GRID_H];
    private static final int[] COMP_STACK = new int[GRID_W * GRID_H];
    /**
     * Labels run from 1 up to the component count, so index 0 is unused and the arrays need one
     * slot past the cell count.
     */
    private static final long[] rbCompSumX = new long[GRID_W * GRID_H + 1];
    private static final long[] rbCompSumY = new long[GRID_W * GRID_H + 1];
    private static final int[] rbCompN = new int[GRID_W * GRID_H + 1];
    // Per stored cell: NDC XY + eye-Z (NaN when no usable depth).
    private static final float[] CELL_NDC_X = new float[GRID_W * GRID_H];
    private static final float[] CELL_NDC_Y = new float[GRID_W * GRID_H];
    private static final float[] CELL_EYE_Z = new float[GRID_W * GRID_H];
    /**
     * This is shared by both hands and reflects only the most recent capture; each Slot keeps its
     * own count.
     */
    private static int filled = 0;       // < MIN_FILLED => mask invalid

    // Eye->model inverse and projection scales of the latest capture; copied into the hand's slot.
    private static final Matrix4f SNAP_INV_MODELEYE = new Matrix4f();
    private static float snapProjM00;
    private static float snapProjM11;
    private static float snapItemEyeZ;     // eye-space Z of the model center

    // Model-space Z of the camera origin, used by the plane fallback in sampleForSpawn.
    private static float snapCamModelZ;
    private static float snapPlaneFacing;  // how squarely the model's +Z axis faces the camera; weights the plane fallback

    private static boolean snapValid = false;
    // Per-hand copy of the capture state: main hand -> SLOT_MAIN, off hand -> SLOT_OFF.
    private static final class Slot {
        final boolean[] occ = new boolean[GRID_W * GRID_H];
        final float[] ndcX = new float[GRID_W * GRID_H];
        final float[] ndcY = new float[GRID_W * GRID_H];
        final float[] eyeZ = new float[GRID_W * GRID_H];
        final Matrix4f invModelEye = new Matrix4f();
        int filled = 0;
        float projM00;
        float projM11;
        float itemEyeZ;
        float camModelZ;
        float planeFacing;
        boolean valid = false;
    }
    private static final Slot SLOT_MAIN = new Slot();
    private static final Slot SLOT_OFF  = new Slot();

    private static final float MODEL_RADIUS = 2.5F; // matches depth-copy reconstruction range.

    private static Slot slot(boolean mainHand) {
        return mainHand ? SLOT_MAIN : SLOT_OFF;
    }

    private static void storeSlot(boolean mainHand) {
        Slot t = slot(mainHand);
        // Whole arrays are copied, but only the first filled entries of ndcX, ndcY and eyeZ are
        // meaningful; the rest is left over from earlier captures.
        System.arraycopy(OCC, 0, t.occ, 0, OCC.length);
        System.arraycopy(CELL_NDC_X, 0, t.ndcX, 0, CELL_NDC_X.length);
        System.arraycopy(CELL_NDC_Y, 0, t.ndcY, 0, CELL_NDC_Y.length);
        System.arraycopy(CELL_EYE_Z, 0, t.eyeZ, 0, CELL_EYE_Z.length);
        t.invModelEye.set(SNAP_INV_MODELEYE);
        t.filled = filled;
        t.projM00 = snapProjM00;
        t.projM11 = snapProjM11;
        t.itemEyeZ = snapItemEyeZ;
        t.camModelZ = snapCamModelZ;
        t.planeFacing = snapPlaneFacing;
        t.valid = snapValid;
    }

    /** Invalidate one hand's stored mask. */
    public static void clearSlot(boolean mainHand) {
        // The arrays are left as they are; valid=false is what stops readers from using them.
        Slot t = slot(mainHand);
        t.valid = false;
        t.filled = 0;
    }

    private BewlrSpawnMask() {}

    // -------------------------------------------------------------------------------------
    // Capture: silhouette + per-cell NDC + eye-Z, all keyed off the same coverage mask.
    // -------------------------------------------------------------------------------------

    /**
     * Read back {@code fb}'s current color alpha and depth at grid resolution, pick one silhouette
     * component, and store its cells' NDC and eye-Z plus the eye->model inverse into the hand's
     * slot. On exit the default framebuffer binding is restored and the main target is rebound for
     * writing. Exceptions are swallowed: failure clears the slot.
     */
    public static void capture(OutlineFramebuffer fb, Matrix4f modelEye, Matrix4f handProj,
                               boolean mainHand) {
        // These returns come before the try, touch no GL state, and skip the rebinding in the
        // finally block.
        if (modelEye == null || handProj == null) {
            filled = 0; clearSlot(mainHand); return;
        }

        // Reject degenerate projections.
        float ppm00 = handProj.m00();
        float ppm11 = handProj.m11();
        // Both values divide NDC in every unprojection, so values near zero would blow up the
        // positions.
        if (Math.abs(ppm00) < 0.05F || Math.abs(ppm11) < 0.05F) {
            filled = 0; clearSlot(mainHand); return;
        }

        try {
            class_276 src = fb.getTarget();
            if (src == null || src.field_1476 <= 0) { filled = 0; clearSlot(mainHand); return; }

            // Lazily build the fixed-size readback FBs.
            if (readbackFb == null) {
                readbackFb = new class_6367(GRID_W, GRID_H, false, class_310.field_1703);
                readbackFb.method_58226(9729 /* GL_LINEAR */);
                pixels = BufferUtils.createByteBuffer(GRID_W * GRID_H * 4);
            }
            if (readbackDepthFb == null) {
                readbackDepthFb = new class_6367(GRID_W, GRID_H, true, class_310.field_1703);
                readbackDepthFb.method_58226(9728 /* GL_NEAREST */);   // depth is not color-filtered
                depthPixels = BufferUtils.createFloatBuffer(GRID_W * GRID_H);
            }
            // Downsample the item target to the grid (GL_LINEAR; only alpha is read).
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, src.field_1476);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readbackFb.field_1476);
            GL30.glBlitFramebuffer(0, 0, src.field_1482, src.field_1481,
                0, 0, GRID_W, GRID_H, GL30.GL_COLOR_BUFFER_BIT, GL30.GL_LINEAR);

            // Bind only the readback FB for reading pixels.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readbackFb.field_1476);
            pixels.clear();
            GL11.glReadPixels(0, 0, GRID_W, GRID_H, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);

            // Depth copy of the same target, used for per-cell eye-Z.
            boolean haveDepth = false;
            class_276 ourFb = (fb != null) ? fb.getTarget() : null;
            if (ourFb != null && ourFb.field_1476 > 0) {
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, ourFb.field_1476);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readbackDepthFb.field_1476);
                // Depth blits must use GL_NEAREST; a linear filter here would make GL reject the
                // blit.
                GL30.glBlitFramebuffer(0, 0, ourFb.field_1482, ourFb.field_1481,
                    0, 0, GRID_W, GRID_H, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readbackDepthFb.field_1476);
                depthPixels.clear();
                GL11.glReadPixels(0, 0, GRID_W, GRID_H, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depthPixels);
                haveDepth = true;
            }
            // Depth is unprojected with this capture's projection as-is.
            float zScale = 1.0F;
            float pm22 = handProj.m22() * zScale;
            float pm32 = handProj.m32() * zScale;
            // Eye-space Z of the model center, kept in front of the camera.
            float entryEyeZ = modelEye.transformPosition(0.5F, 0.5F, 0.5F, new Vector3f()).z();
            // Clamping keeps -entryEyeZ positive, so the unprojection scale cannot flip sign or
            // reach zero for a center at or behind the camera.
            if (entryEyeZ > -0.05F) entryEyeZ = -0.05F;
            int totalOcc = GRID_W * GRID_H;

            // 3) Coverage mask --------------------------------------------------------------
            for (int i = 0; i < totalOcc; i++) {
                // Alpha is byte 3 of each RGBA cell, and the mask keeps the byte unsigned. Because
                // the blit is linear, a cell counts as covered when its averaged alpha exceeds
                // ALPHA_THRESHOLD.
                OCC[i] = (pixels.get(i * 4 + 3) & 0xFF) > ALPHA_THRESHOLD;
            }

            // 3b) Label 8-connected silhouette components and remember the largest.
            Arrays.fill(COMP_LABEL, 0, totalOcc, 0);
            int curLabel = 0;
            int bestComp = 0;
            int bestSize = 0;
            for (int i = 0; i < totalOcc; i++) {
                if (!OCC[i] || COMP_LABEL[i] != 0) continue;
                curLabel++;
                int sp = 0;
                COMP_STACK[sp++] = i;
                // A cell is labelled when it is pushed, not when it is popped, so each cell enters
                // the stack at most once. This keeps COMP_STACK within GRID_W*GRID_H.
                COMP_LABEL[i] = curLabel;
                int size = 0;
                while (sp > 0) {
                    int c = COMP_STACK[--sp];
                    size++;
                    int cx = c % GRID_W;
                    int cy = c / GRID_W;
                    for (int dy = -1; dy <= 1; dy++) {
                        int ny = cy + dy;
                        if (ny < 0 || ny >= GRID_H) continue;
                        for (int dx = -1; dx <= 1; dx++) {
                            if (dx == 0 && dy == 0) continue;
                            int nx = cx + dx;
                            if (nx < 0 || nx >= GRID_W) continue;
                            int nc = ny * GRID_W + nx;
                            if (OCC[nc] && COMP_LABEL[nc] == 0) {
                                COMP_LABEL[nc] = curLabel;
                                COMP_STACK[sp++] = nc;
                            }
                        }
                    }
                }
                // Strict comparison keeps the earliest-scanned component on ties. Scanning starts
                // at grid row 0, the bottom row of the readback.
                if (size > bestSize) {
                    bestSize = size;
                    bestComp = curLabel;
                }
                // Sums are reset per label here because the arrays are reused across captures.
                // This must happen before the accumulation pass below.
                rbCompSumX[curLabel] = 0L;
                rbCompSumY[curLabel] = 0L;
                rbCompN[curLabel] = 0;
            }
            // Prefer the component whose centroid, unprojected at the center depth, lies closest
            // to the model center, if within MODEL_RADIUS; otherwise keep the largest.
            modelEye.invert(SNAP_INV_MODELEYE);
            if (curLabel > 0) {
                for (int i = 0; i < totalOcc; i++) {
                    int lab = COMP_LABEL[i];
                    if (lab != 0) {
                        rbCompSumX[lab] += (i % GRID_W);
                        rbCompSumY[lab] += (i / GRID_W);
                        rbCompN[lab]++;
                    }
                }
                float bestDist = Float.MAX_VALUE;
                int bestByHand = 0;
                for (int lab = 1; lab <= curLabel; lab++) {
                    if (rbCompN[lab] < MIN_FILLED) continue;
                    float cx = ((float) rbCompSumX[lab] / rbCompN[lab] + 0.5F) / GRID_W * 2.0F - 1.0F;
                    float cy = ((float) rbCompSumY[lab] / rbCompN[lab] + 0.5F) / GRID_H * 2.0F - 1.0F;
                    // The centroid is unprojected at the center depth. For example, cx=0.5,
                    // entryEyeZ=-2 and m00=1.5 give ex≈0.667.
                    float ex = cx * -entryEyeZ / ppm00;
                    float ey = cy * -entryEyeZ / ppm11;
                    Vector3f mp = SNAP_INV_MODELEYE.transformPosition(ex, ey, entryEyeZ, new Vector3f());
                    float dx = mp.x() - 0.5F;
                    float dy = mp.y() - 0.5F;
                    float dz = mp.z() - 0.5F;
                    float d = dx * dx + dy * dy + dz * dz;
                    if (d < bestDist) {
                        bestDist = d;
                        bestByHand = lab;
                    }
                }
                // Squared distances are compared with MODEL_RADIUS squared (6.25). If no component
                // of at least MIN_FILLED cells lies that close, the largest is kept.
                if (bestByHand != 0 && bestDist <= MODEL_RADIUS * MODEL_RADIUS) {
                    bestComp = bestByHand;
                }
            }
            filled = 0;
            if (bestComp != 0) {
                for (int py = 0; py < GRID_H; py++) {
                    for (int px = 0; px < GRID_W; px++) {
                        int idx = py * GRID_W + px;
                        if (COMP_LABEL[idx] != bestComp) continue;
                        // Cell-center NDC.
                        CELL_NDC_X[filled] = ((px + 0.5F) / GRID_W) * 2.0F - 1.0F;
                        CELL_NDC_Y[filled] = ((py + 0.5F) / GRID_H) * 2.0F - 1.0F;
                        // Eye-Z from the depth copy; NaN when missing, at the far plane, or more
                        // than MODEL_RADIUS from the center depth.
                        float ez = Float.NaN;
                        if (haveDepth) {
                            float wd = depthPixels.get(idx);
                            // A depth of 1.0 is the cleared far plane, so a cell with no geometry
                            // behind its alpha gets no eye-Z.
                            if (wd < 0.9999F) {
                                // Window depth in [0,1] is mapped back to NDC [-1,1], which
                                // assumes the default depth range.
                                float ndcZ = 2.0F * wd - 1.0F;
                                float denom = ndcZ + pm22;
                                if (Math.abs(denom) > 1.0e-6F) {
                                    // This inverts ndcZ = (m22*z + m32)/(-z) for eye-Z. For
                                    // example, ndcZ=0, m22=-1 and m32=-0.1 give z=-0.1.
                                    float z = -pm32 / denom;
                                    // This uses the same eye-Z window as the plane fallback in
                                    // sampleForSpawn, plus a band of MODEL_RADIUS around the
                                    // center depth.
                                    if (z < -0.02F && z > -32.0F
                                        && Math.abs(z - entryEyeZ) <= MODEL_RADIUS) ez = z;
                                }
                            }
                        }
                        CELL_EYE_Z[filled] = ez;
                        filled++;
                    }
                }
            }
            // Too few cells invalidates the whole mask rather than keeping a sparse one.
            if (filled < MIN_FILLED) filled = 0;

            // 4) Cached eye->model inverse + projection scales for sampling.
            if (filled >= MIN_FILLED) {
                modelEye.invert(SNAP_INV_MODELEYE);
                snapProjM00 = ppm00;
                snapProjM11 = ppm11;
                // Camera origin in model space, for the plane fallback in sampleForSpawn.
                Vector3f camM = SNAP_INV_MODELEYE.transformPosition(0, 0, 0, new Vector3f());
                snapCamModelZ = camM.z();
                Vector3f nPos = modelEye.transformDirection(0, 0, 1, new Vector3f());
                float s = nPos.length();
                // The value is 1 when the model's +Z axis points straight along eye Z and 0 when
                // it is edge-on. A degenerate axis counts as fully facing.
                snapPlaneFacing = (s > 1.0e-6F) ? Math.abs(nPos.z() / s) : 1.0F;
                snapItemEyeZ = entryEyeZ;
                snapValid = true;
            } else {
                snapValid = false;
            }
            // The slot is written even when the mask is invalid, so a failed readback also
            // invalidates that hand's slot.
            storeSlot(mainHand);
        } catch (Throwable t) {
            filled = 0;
            clearSlot(mainHand);
        } finally {
            // Always restore the default binding and rebind the main target for writing, even on
            // an early return or throw.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            class_276 main = class_310.method_1551().method_1522();
            if (main != null) main.method_1235(false);
        }
    }

    // -------------------------------------------------------------------------------------
    // Spawn-time position sampling.
    // -------------------------------------------------------------------------------------

    /**
     * Pick one spawn position from the hand's mask: random stored cell -> unproject with its eye-Z
     * (plane/center-depth fallback when the cell has none) -> eye->model inverse -> pull onto a
     * sphere of {@link #MODEL_RADIUS} around the model center if farther. The result is staged for
     * {@link #consumePending}.
     *
     * @return true if a position was staged; false if the slot has no usable mask.
     */
    public static boolean sampleForSpawn(class_5819 rng, boolean mainHand) {
        // This is cleared first so that a failed sample never leaves an earlier position staged.
        pendingValid = false;
        Slot t = slot(mainHand);
        if (!t.valid || t.filled < MIN_FILLED) return false;
        int i = rng.method_43048(t.filled);
        float sx = t.ndcX[i];
        float sy = t.ndcY[i];
        float ez = t.eyeZ[i];
        if (Float.isNaN(ez)) {
            // No depth for this cell: blend the ray's hit with the model's z=0.5 plane and the
            // center depth, weighted by how squarely that plane faces the camera.
            float ezFlat = t.itemEyeZ;
            float ezMix = ezFlat;
            float tanX = sx / t.projM00;
            float tanY = sy / t.projM11;
            // The ray direction is scaled so its eye-space Z is 1. An eye point at depth ez is
            // then ez*(-tanX,-tanY,1), so solving camModelZ + ez*dir.z = 0.5 gives the eye-Z where
            // the ray meets the model's z=0.5 plane directly.
            Vector3f dir = t.invModelEye.transformDirection(-tanX, -tanY, 1.0F, new Vector3f());
            if (Math.abs(dir.z()) > 1e-4F) {
                float ezPlane = (0.5F - t.camModelZ) / dir.z();
                if (ezPlane < -0.02F && ezPlane > -32.0F) {
                    // For example, planeFacing 0.8, ezPlane -2 and ezFlat -3 give -2.2.
                    ezMix = t.planeFacing * ezPlane + (1.0F - t.planeFacing) * ezFlat;
                }
            }
            ez = ezMix;
        }
        // Unproject to eye space, then to model space.
        float ex = sx * -ez / t.projM00;
        float ey = sy * -ez / t.projM11;
        Vector3f mp = t.invModelEye.transformPosition(ex, ey, ez, new Vector3f());
        float dcx = mp.x() - 0.5F;
        float dcy = mp.y() - 0.5F;
        float dcz = mp.z() - 0.5F;
        float dCenter2 = dcx * dcx + dcy * dcy + dcz * dcz;
        // A point farther than MODEL_RADIUS is moved onto the sphere along the same direction. For
        // example, a distance of 5 gives s=0.5.
        if (dCenter2 > MODEL_RADIUS * MODEL_RADIUS) {
            float s = MODEL_RADIUS / (float) Math.sqrt(dCenter2);
            pendingMx = 0.5F + dcx * s;
            pendingMy = 0.5F + dcy * s;
            pendingMz = 0.5F + dcz * s;
        } else {
            pendingMx = mp.x();
            pendingMy = mp.y();
            pendingMz = mp.z();
        }
        pendingValid = true;
        return true;
    }

    // Model position staged by sampleForSpawn, pulled by consumePending.
    private static float pendingMx, pendingMy, pendingMz;
    private static boolean pendingValid = false;

    /**
     * Returns {@code true} when at least one hand has a usable mask and no occupied cell of either
     * mask lies within 16 grid cells of the given NDC position (or the position is beyond
     * &plusmn;1.3 NDC).
     */
    public static boolean isFarFromMask(float ndcX, float ndcY) {
        // No usable mask: nothing to compare against.
        if (!rbUsable(SLOT_MAIN) && !rbUsable(SLOT_OFF)) return false;
        return !rbNearAny(ndcX, ndcY);
    }

    private static boolean rbUsable(Slot t) {
        return t.valid && t.filled >= MIN_FILLED;
    }

    private static final float DEPTH_LIMIT = 2.5F;

    private static boolean rbNearAny(float ndcX, float ndcY) {
        return rbNear(SLOT_MAIN, ndcX, ndcY) || rbNear(SLOT_OFF, ndcX, ndcY);
    }

    private static boolean rbNear(Slot t, float ndcX, float ndcY) {
        if (!rbUsable(t)) return false;
        // A position beyond ±1.3 counts as not near, so isFarFromMask returns true for it.
        if (ndcX < -1.3F || ndcX > 1.3F || ndcY < -1.3F || ndcY > 1.3F) return false;
        // For example, ndcX=0 gives gx=80 and a window of 64..96. At ndcX=1.3, gx=184, x0 exceeds
        // x1, and the loop finds nothing.
        int gx = Math.round((ndcX * 0.5F + 0.5F) * GRID_W);
        int gy = Math.round((ndcY * 0.5F + 0.5F) * GRID_H);
        // Sixteen cells span 0.2 NDC horizontally but about 0.36 vertically, so the window is not
        // square in NDC.
        int R = 16; // search radius in grid cells
        int x0 = Math.max(0, gx - R), x1 = Math.min(GRID_W - 1, gx + R);
        int y0 = Math.max(0, gy - R), y1 = Math.min(GRID_H - 1, gy + R);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (t.occ[y * GRID_W + x]) return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------------------
    // Debug overlay: draw the stored cells of the latest capture.
    // -------------------------------------------------------------------------------------

    public static void debugRender(class_332 guiGraphics, int screenW, int screenH) {
        // This draws the shared state of whichever hand captured last, not a per-hand slot.
        if (!snapValid || filled < MIN_FILLED) return;
        // Stored cells (green).
        for (int i = 0; i < filled; i++) {
            int sx = Math.round((CELL_NDC_X[i] * 0.5F + 0.5F) * screenW);
            // Screen Y grows downward, so NDC Y is flipped.
            int sy = Math.round((0.5F - CELL_NDC_Y[i] * 0.5F) * screenH);
            guiGraphics.method_25294(sx - 1, sy - 1, sx + 1, sy + 1, 0x9033FF33);
        }
    }

    /** Whether the model, or the model {@code applyItemTransform} gives for the in-hand context, sets either flag. */
    public static boolean needsDeproject(class_1087 base) {
        if (base == null) return false;
        if (base.method_4713() || base.method_4712()) return true;
        try {
            class_1087 placed = PlatformHelper.applyItemTransform(
                base, class_811.field_4322, new class_4587(), false);
            // Only a distinct model returned by the transform is checked. An exception from the
            // transform counts as no.
            return placed != null && placed != base && (placed.method_4712() || placed.method_4713());
        } catch (Throwable t) {
            return false;
        }
    }

    /** Drop the staged position. */
    public static void clearPending() { pendingValid = false; }

    /**
     * Pull the staged model position into {@code out} ({@code {mx,my,mz}}) and clear it. Returns
     * false if nothing is staged.
     */
    public static boolean consumePending(float[] out) {
        if (!pendingValid) return false;
        // out must hold at least three floats.
        out[0] = pendingMx; out[1] = pendingMy; out[2] = pendingMz;
        pendingValid = false;
        return true;
    }
}

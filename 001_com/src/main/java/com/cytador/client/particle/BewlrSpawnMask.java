/*
 * Reads an offscreen render of a held item back as a 160x90 occupancy grid, keeps one connected
 * blob of covered cells, and later turns random cells of that blob into model-space points near
 * the item. capture shrinks the colour and depth buffers to the grid, thresholds alpha, labels
 * 8-connected components, picks one, recovers a per-cell eye-space depth, and copies the result
 * into the Slot for that hand. sampleForSpawn picks a random stored cell, unprojects it with the
 * snapshotted matrices, and parks the point in pending fields that consumePending hands out once.
 * isFarFromMask tests a screen point against the grids of both hands. All scratch and snapshot
 * state is static and is shared by every call.
 */
package com.cytador.client.particle;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.fb.OutlineFramebuffer;
import com.cytador.platform.PlatformHelper;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class BewlrSpawnMask {

    /**
     * 160x90 keeps a 16:9 shape; GRID_TOTAL is 14400 cells.
     */
    private static final int GRID_W = 160;
    private static final int GRID_H = 90;
    private static final int GRID_TOTAL = GRID_W * GRID_H;
    /**
     * A cell counts as covered only when its alpha byte exceeds 16 of 255.
     */
    private static final int ALPHA_THRESHOLD = 16;
    /**
     * Minimum cell count both for a component to be chosen by centroid and for a capture to be
     * kept at all.
     */
    private static final int MIN_FILLED = 6;
    /**
     * Largest allowed eye-space distance between a cell's depth and the model centre depth before
     * that depth is dropped.
     */
    private static final float DEPTH_LIMIT = 2.5f;

    /**
     * Readback targets and buffers are created on the first capture that gets that far and are
     * reused afterwards.
     */
    private static RenderTarget readbackFb;
    private static ByteBuffer pixels;
    private static RenderTarget readbackDepthFb;
    private static FloatBuffer depthPixels;

    private static final boolean[] OCC = new boolean[GRID_TOTAL];

    /**
     * A label of 0 means empty or unlabelled. The stack never overflows because each cell is
     * labelled when pushed, so it is pushed at most once.
     */
    private static final int[] COMP_LABEL = new int[GRID_TOTAL];
    private static final int[] COMP_STACK = new int[GRID_TOTAL];
    /**
     * Indexed by label, which runs from 1 up to at most GRID_TOTAL, hence the extra slot.
     */
    private static final long[] rbCompSumX = new long[GRID_TOTAL + 1];
    private static final long[] rbCompSumY = new long[GRID_TOTAL + 1];
    private static final int[] rbCompN = new int[GRID_TOTAL + 1];

    /**
     * Packed lists: only the first filled entries are meaningful, in row order of the chosen
     * component, not indexed by grid cell.
     */
    private static final float[] CELL_NDC_X = new float[GRID_TOTAL];
    private static final float[] CELL_NDC_Y = new float[GRID_TOTAL];
    private static final float[] CELL_EYE_Z = new float[GRID_TOTAL];

    /**
     * Results of the latest capture for either hand; storeSlot copies them into a Slot, and
     * debugRender reads them directly.
     */
    private static int filled = 0;
    private static final Matrix4f SNAP_INV_MODELEYE = new Matrix4f();
    private static float snapProjM00;
    private static float snapProjM11;
    private static float snapItemEyeZ;
    private static float snapCamModelZ;
    private static float snapPlaneFacing;
    private static boolean snapValid = false;

    private static final class Slot {
        final boolean[] occ = new boolean[GRID_TOTAL];
        final float[] ndcX = new float[GRID_TOTAL];
        final float[] ndcY = new float[GRID_TOTAL];
        final float[] eyeZ = new float[GRID_TOTAL];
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
    private static final Slot SLOT_OFF = new Slot();

    /**
     * Model-space point from the last successful sampleForSpawn, valid until consumed or cleared.
     */
    private static float pendingMx, pendingMy, pendingMz;
    private static boolean pendingValid = false;
    /**
     * Radius around the model centre (0.5, 0.5, 0.5) used both to accept a component by centroid
     * and to clamp sampled points.
     */
    private static final float MODEL_RADIUS = 2.5f;
    private static Slot slot(boolean mainHand) {
        return mainHand ? SLOT_MAIN : SLOT_OFF;
    }

    /**
     * Copies whole arrays, including stale entries past filled; readers never look past filled.
     */
    private static void storeSlot(boolean mainHand) {
        Slot t = slot(mainHand);
        System.arraycopy(OCC, 0, t.occ, 0, GRID_TOTAL);
        System.arraycopy(CELL_NDC_X, 0, t.ndcX, 0, GRID_TOTAL);
        System.arraycopy(CELL_NDC_Y, 0, t.ndcY, 0, GRID_TOTAL);
        System.arraycopy(CELL_EYE_Z, 0, t.eyeZ, 0, GRID_TOTAL);
        t.invModelEye.set(SNAP_INV_MODELEYE);
        t.filled = filled;
        t.projM00 = snapProjM00;
        t.projM11 = snapProjM11;
        t.itemEyeZ = snapItemEyeZ;
        t.camModelZ = snapCamModelZ;
        t.planeFacing = snapPlaneFacing;
        t.valid = snapValid;
    }

    /**
     * The arrays are left as they are; readers ignore them because they check valid and filled
     * first.
     */
    public static void clearSlot(boolean mainHand) {
        Slot t = slot(mainHand);
        t.valid = false;
        t.filled = 0;
    }

    private BewlrSpawnMask() {}

    public static void capture(OutlineFramebuffer fb, Matrix4f modelEye, Matrix4f handProj, boolean mainHand) {
        if (modelEye == null || handProj == null) {
            filled = 0;
            clearSlot(mainHand);
            return;
        }
        float m00 = handProj.m00();
        float m11 = handProj.m11();
        // m00 and m11 are later divisors when unprojecting, so near-zero values would give huge or
        // infinite coordinates.
        if (Math.abs(m00) < 0.05f || Math.abs(m11) < 0.05f) {
            filled = 0;
            clearSlot(mainHand);
            return;
        }
        try {
            RenderTarget src = fb.getTarget();
            // Returning inside the try still runs the finally block, which rebinds the
            // framebuffers.
            if (src == null || src.frameBufferId <= 0) {
                filled = 0;
                clearSlot(mainHand);
                return;
            }
            if (readbackFb == null) {
                readbackFb = new TextureTarget(GRID_W, GRID_H, false, Minecraft.ON_OSX);
                readbackFb.setFilterMode(GL11.GL_LINEAR);
                pixels = BufferUtils.createByteBuffer(GRID_TOTAL * 4);
            }
            if (readbackDepthFb == null) {
                readbackDepthFb = new TextureTarget(GRID_W, GRID_H, true, Minecraft.ON_OSX);
                readbackDepthFb.setFilterMode(GL11.GL_NEAREST);
                depthPixels = BufferUtils.createFloatBuffer(GRID_TOTAL);
            }
            // Downsample the colour buffer to the grid and read it back
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, src.frameBufferId);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readbackFb.frameBufferId);
            // The whole source is scaled onto the 160x90 grid; linear filtering mixes the alpha of
            // neighbouring pixels into each cell.
            GL30.glBlitFramebuffer(0, 0, src.width, src.height, 0, 0, GRID_W, GRID_H, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readbackFb.frameBufferId);
            pixels.clear();
            GL11.glReadPixels(0, 0, GRID_W, GRID_H, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            boolean haveDepth = false;
            RenderTarget ourFb = (fb != null) ? fb.getTarget() : null;
            if (ourFb != null && ourFb.frameBufferId > 0) {
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, ourFb.frameBufferId);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readbackDepthFb.frameBufferId);
                // OpenGL accepts only NEAREST filtering for depth blits.
                GL30.glBlitFramebuffer(0, 0, ourFb.width, ourFb.height, 0, 0, GRID_W, GRID_H,
                        GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readbackDepthFb.frameBufferId);
                depthPixels.clear();
                GL11.glReadPixels(0, 0, GRID_W, GRID_H, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depthPixels);
                haveDepth = true;
            }
            float zScale = 1.0f;
            float pm22 = handProj.m22() * zScale;
            float pm32 = handProj.m32() * zScale;
            // Eye-space z of the model centre. Eye space looks down -z, so the clamp keeps it at
            // least 0.05 in front of the camera and -centerZ positive.
            float centerZ = modelEye.transformPosition(0.5f, 0.5f, 0.5f, new Vector3f()).z();
            if (centerZ > -0.05f) centerZ = -0.05f;
            for (int i = 0; i < GRID_TOTAL; i++) {
                // Byte 3 of each RGBA cell is alpha.
                OCC[i] = (pixels.get(i * 4 + 3) & 0xFF) > ALPHA_THRESHOLD;
            }
            // Label 8-connected components of occupied cells, tracking the largest
            Arrays.fill(COMP_LABEL, 0, GRID_TOTAL, 0);
            int curLabel = 0;
            int bestComp = 0, bestSize = 0;
            // Flood fill with an explicit stack; curLabel ends as the number of components.
            for (int i = 0; i < GRID_TOTAL; i++) {
                if (!OCC[i] || COMP_LABEL[i] != 0) continue;
                curLabel++;
                int sp = 0;
                COMP_STACK[sp++] = i;
                COMP_LABEL[i] = curLabel;
                int size = 0;
                while (sp > 0) {
                    int c = COMP_STACK[--sp];
                    size++;
                    int cx = c % GRID_W, cy = c / GRID_W;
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
                // Strict comparison keeps the earlier label on equal sizes.
                if (size > bestSize) { bestSize = size; bestComp = curLabel; }
                // Accumulators for this label are zeroed here, before the summing pass below.
                rbCompSumX[curLabel] = 0; rbCompSumY[curLabel] = 0; rbCompN[curLabel] = 0;
            }
            modelEye.invert(SNAP_INV_MODELEYE);
            // Prefer the component whose centroid lies closest to the model centre
            if (curLabel > 0) {
                for (int i = 0; i < GRID_TOTAL; i++) {
                    int lab = COMP_LABEL[i];
                    if (lab == 0) continue;
                    rbCompSumX[lab] += (i % GRID_W);
                    rbCompSumY[lab] += (i / GRID_W);
                    rbCompN[lab]++;
                }
                float bestDist = Float.MAX_VALUE; int bestByHand = 0;
                // Centroids are mapped to NDC and placed at the centre depth, e.g. mean column
                // 79.5 gives (80)/160*2-1 = 0, then taken into model space to measure squared
                // distance from the model centre.
                for (int lab = 1; lab <= curLabel; lab++) {
                    if (rbCompN[lab] < MIN_FILLED) continue;
                    float cx = (rbCompSumX[lab] / (float) rbCompN[lab] + 0.5f) / GRID_W * 2f - 1f;
                    float cy = (rbCompSumY[lab] / (float) rbCompN[lab] + 0.5f) / GRID_H * 2f - 1f;
                    float ex = cx * (-centerZ) / m00, ey = cy * (-centerZ) / m11;
                    Vector3f mp = SNAP_INV_MODELEYE.transformPosition(ex, ey, centerZ, new Vector3f());
                    float dx = mp.x() - 0.5f, dy = mp.y() - 0.5f, dz = mp.z() - 0.5f;
                    float d = dx * dx + dy * dy + dz * dz;
                    if (d < bestDist) { bestDist = d; bestByHand = lab; }
                }
                // The largest component stays chosen unless the closest qualifying centroid lies
                // within the radius, squared 6.25.
                if (bestByHand != 0 && bestDist <= MODEL_RADIUS * MODEL_RADIUS) bestComp = bestByHand;
            }
            int n = 0;
            if (bestComp != 0) {
                for (int py = 0; py < GRID_H; py++) {
                    for (int px = 0; px < GRID_W; px++) {
                        int idx = py * GRID_W + px;
                        if (COMP_LABEL[idx] != bestComp) continue;
                        CELL_NDC_X[n] = (px + 0.5f) / GRID_W * 2f - 1f;
                        CELL_NDC_Y[n] = (py + 0.5f) / GRID_H * 2f - 1f;
                        float ez = Float.NaN;
                        if (haveDepth) {
                            // Linearise window depth back to eye-space z
                            float wd = depthPixels.get(idx);
                            // Depth near 1.0 is treated as cleared background and leaves the cell
                            // without depth.
                            if (wd < 0.9999f) {
                                float ndcZ = wd * 2f - 1f;
                                // Window depth goes to NDC assuming a [0,1] depth range; then ndcZ
                                // = (m22*z + m32)/(-z) is solved for z, giving z = -m32/(ndcZ +
                                // m22).
                                float denom = ndcZ + pm22;
                                if (Math.abs(denom) > 1e-6f) {
                                    float z = (-pm32) / denom;
                                    // Depths behind the camera, beyond 32 units, or more than 2.5
                                    // from the centre depth stay NaN and are filled in at sampling
                                    // time.
                                    if (z < -0.02f && z > -32f && Math.abs(z - centerZ) <= DEPTH_LIMIT) ez = z;
                                }
                            }
                        }
                        CELL_EYE_Z[n] = ez;
                        n++;
                    }
                }
            }
            // A blob of fewer than 6 cells empties the whole capture.
            filled = (n >= MIN_FILLED) ? n : 0;
            if (filled > 0) {
                modelEye.invert(SNAP_INV_MODELEYE);
                snapProjM00 = m00; snapProjM11 = m11;
                // Camera origin expressed in model space; sampleForSpawn intersects rays from it
                // with the model plane z = 0.5.
                snapCamModelZ = SNAP_INV_MODELEYE.transformPosition(0f, 0f, 0f, new Vector3f()).z();
                Vector3f nz = modelEye.transformDirection(0f, 0f, 1f, new Vector3f());
                float nzLen = nz.length();
                // Absolute cosine between the model z axis and the view axis: 1 when that axis
                // points at the camera, near 0 when edge-on; a degenerate axis falls back to 1.
                snapPlaneFacing = nzLen > 1e-6f ? Math.abs(nz.z() / nzLen) : 1f;
                snapItemEyeZ = centerZ;
                snapValid = true;
            } else {
                snapValid = false;
            }
            // Runs for failed captures too, so the slot reflects this result.
            storeSlot(mainHand);
        } catch (Throwable t) {
            filled = 0;
            clearSlot(mainHand);
        } finally {
            // Rebinds the default framebuffer and then the main render target, whether the capture
            // succeeded, returned early or threw.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
            if (main != null) main.bindWrite(false);
        }
    }

    public static boolean sampleForSpawn(RandomSource rng, boolean mainHand) {
        pendingValid = false;
        Slot t = slot(mainHand);
        if (!t.valid || t.filled < MIN_FILLED) return false;
        int i = rng.nextInt(t.filled);
        float sx = t.ndcX[i], sy = t.ndcY[i];
        float ez = t.eyeZ[i];
        if (Float.isNaN(ez)) {
            // No depth sample: blend the item's z=0.5 plane hit with the flat centre depth
            float ezFlat = t.itemEyeZ, ezMix = ezFlat;
            // The ray for NDC (sx, sy) in eye space is t*(-a, -b, 1) with eye z equal to t, so the
            // plane hit below gives t = (0.5 - camModelZ)/dir.z directly as an eye z.
            float a = sx / t.projM00, b = sy / t.projM11;
            Vector3f dir = t.invModelEye.transformDirection(-a, -b, 1f, new Vector3f());
            if (Math.abs(dir.z()) > 1e-4f) {
                float ezPlane = (0.5f - t.camModelZ) / dir.z();
                if (ezPlane < -0.02f && ezPlane > -32f)
                    ezMix = t.planeFacing * ezPlane + (1f - t.planeFacing) * ezFlat;
            }
            ez = ezMix;
        }
        // Inverts ndc = m00*ex/(-ez) and ndc = m11*ey/(-ez) for the chosen depth.
        float ex = sx * (-ez) / t.projM00, ey = sy * (-ez) / t.projM11;
        Vector3f mp = t.invModelEye.transformPosition(ex, ey, ez, new Vector3f());
        float dcx = mp.x() - 0.5f, dcy = mp.y() - 0.5f, dcz = mp.z() - 0.5f;
        float dCenter2 = dcx * dcx + dcy * dcy + dcz * dcz;
        // Points outside the radius are pulled onto it, e.g. a point 5 from the centre is scaled
        // by 0.5 to lie 2.5 away.
        if (dCenter2 > MODEL_RADIUS * MODEL_RADIUS) {
            float s = MODEL_RADIUS / (float) Math.sqrt(dCenter2);
            pendingMx = 0.5f + dcx * s; pendingMy = 0.5f + dcy * s; pendingMz = 0.5f + dcz * s;
        } else {
            pendingMx = mp.x(); pendingMy = mp.y(); pendingMz = mp.z();
        }
        pendingValid = true;
        return true;
    }
    /**
     * When neither hand has a usable mask, nothing is reported as far.
     */
    public static boolean isFarFromMask(float ndcX, float ndcY) {
        if (!rbUsable(SLOT_MAIN) && !rbUsable(SLOT_OFF)) return false;
        return !rbNearAny(ndcX, ndcY);
    }

    private static boolean rbUsable(Slot t) { return t.valid && t.filled >= MIN_FILLED; }

    private static boolean rbNearAny(float ndcX, float ndcY) {
        return rbNear(SLOT_MAIN, ndcX, ndcY) || rbNear(SLOT_OFF, ndcX, ndcY);
    }

    private static boolean rbNear(Slot t, float ndcX, float ndcY) {
        if (!rbUsable(t)) return false;
        // The ±1.3 bound lets points slightly off screen still match edge cells through the search
        // window.
        if (ndcX < -1.3f || ndcX > 1.3f || ndcY < -1.3f || ndcY > 1.3f) return false;
        // NDC to grid column and row, e.g. ndcX 0 maps to column 80 and ndcY -1 to row 0.
        int gx = Math.round((ndcX * 0.5f + 0.5f) * GRID_W);
        int gy = Math.round((ndcY * 0.5f + 0.5f) * GRID_H);
        // Searches a square of up to 33x33 cells around the point, clipped to the grid.
        final int R = 16;
        int x0 = Math.max(0, gx - R), x1 = Math.min(GRID_W - 1, gx + R);
        int y0 = Math.max(0, gy - R), y1 = Math.min(GRID_H - 1, gy + R);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (t.occ[y * GRID_W + x]) return true;
            }
        }
        return false;
    }

    /**
     * Draws only the most recent capture. Grid row 0 is the bottom of the image, so y is flipped
     * for GUI coordinates, which grow downward.
     */
    public static void debugRender(GuiGraphics gg, int screenW, int screenH) {
        if (!snapValid || filled < MIN_FILLED) return;
        for (int i = 0; i < filled; i++) {
            int sx = Math.round((CELL_NDC_X[i] * 0.5f + 0.5f) * screenW);
            int sy = Math.round((0.5f - CELL_NDC_Y[i] * 0.5f) * screenH);
            gg.fill(sx - 1, sy - 1, sx + 1, sy + 1, 0x9033FF33);
        }
    }

    /**
     * True for models with a custom renderer or 3D GUI flag, or when the first-person right-hand
     * transform returns a different model with either flag; a null model or any exception gives
     * false.
     */
    public static boolean needsDeproject(BakedModel base) {
        if (base == null) return false;
        if (base.isCustomRenderer() || base.isGui3d()) return true;
        try {
            BakedModel inHand = PlatformHelper.applyItemTransform(base,
                    ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(), false);
            return inHand != null && inHand != base && (inHand.isGui3d() || inHand.isCustomRenderer());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void clearPending() { pendingValid = false; }

    /**
     * out needs at least three elements; the point is handed out once and then invalidated.
     */
    public static boolean consumePending(float[] out) {
        if (!pendingValid) return false;
        out[0] = pendingMx; out[1] = pendingMy; out[2] = pendingMz;
        pendingValid = false;
        return true;
    }
}

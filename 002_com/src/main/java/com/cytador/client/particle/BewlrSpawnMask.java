/*
 * Builds a low-resolution mask of where a held item's outline was drawn on screen, and turns
 * random points of that mask into particle spawn positions in the item's model space. capture
 * shrinks the outline framebuffer to a 160x90 grid and reads its alpha and, optionally, depth. It
 * does this either at once or one capture late through per-hand pixel-pack buffers. It then labels
 * 8-connected occupied cells, keeps the component nearest the item's projected center, and copies
 * the result into a per-hand Slot. sampleForSpawn and isFarFromMask read only those slots, and
 * sampleForSpawn leaves a one-shot point for consumePending. All state is static and shared, and
 * the GL work needs a current context.
 */
package com.cytador.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.PerfProbe;
import com.cytador.client.fb.DepthColorFramebuffer;
import com.cytador.client.fb.OutlineFramebuffer;
import com.cytador.client.gl.GlProgram;
import com.cytador.client.gl.PostShaders;
import com.cytador.client.gl.ScreenQuad;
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
import net.minecraft.class_746;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class BewlrSpawnMask {
    private static final int RB_ANNEAU = 2;
    /**
     * Pixel-pack buffer names indexed [hand][ring slot], where hand 0 is the main hand and 1 the
     * off hand; 0 means the buffer has not been generated yet.
     */
    private static final int RB_PBO[][] = new int[2][2];
    /**
     * Companion buffers for the same ring slots; they receive depth after it has been encoded into
     * RGBA color.
     */
    private static final int RB_PBO_PROF[][] = new int[2][2];
    /**
     * Records whether a depth readback was queued into that slot, so the later map step knows
     * whether to decode depth.
     */
    private static final boolean RB_A_PROF[][] = new boolean[2][2];
    /**
     * Matrices saved with each queued readback, so a deferred result is deprojected with the
     * transforms of the frame that produced its pixels.
     */
    private static final org.joml.Matrix4f RB_MODEL_EYE[][] = new org.joml.Matrix4f[2][2];
    private static final org.joml.Matrix4f RB_HAND_PROJ[][] = new org.joml.Matrix4f[2][2];
    /**
     * True once a slot holds a queued readback; both entries for a hand are cleared when the held
     * item changes.
     */
    private static final boolean RB_PRET[][] = new boolean[2][2];
    /**
     * Per hand, the ring slot to write next; it alternates 0, 1, 0, and so on.
     */
    private static final int RB_INDEX[] = new int[2];
    /**
     * When true, capture queues reads into buffers and consumes the previous capture's result;
     * when false, it reads synchronously into client memory.
     */
    public static volatile boolean rbLectureDifferee = true;
    /**
     * Consulted only on the deferred path, where it enables the depth-to-color pass.
     */
    public static volatile boolean rbProfondeurParPixel = true;
    /**
     * Last held item per hand, compared by reference.
     */
    private static final Object RB_DERNIER_ITEM[] = new Object[2];
    private static volatile boolean rbJetonTick = false;
    /**
     * Sets a token that captureAutorisee turns into a permission lasting until finImage.
     */
    public static void demanderCapture() { rbJetonTick = true; }
    /**
     * After one request, every call returns true until finImage resets the latch, so several
     * checks within one image agree.
     */
    public static boolean captureAutorisee() {
        if (rbJetonTick) { rbJetonTick = false; rbAutoriseCetteImage = true; }
        return rbAutoriseCetteImage;
    }
    public static void finImage() { rbAutoriseCetteImage = false; }
    private static volatile boolean rbAutoriseCetteImage = false;


    /**
     * The grid has 160x90 = 14400 cells, and each array below is sized to that count.
     */
    private static final int GRID_W = 160;
    private static final int GRID_H = 90;
    /**
     * A cell is occupied when its alpha byte exceeds 16 out of 255.
     */
    private static final int ALPHA_THRESHOLD = 16;
    /**
     * Components, masks and slots with fewer than 6 cells are treated as empty.
     */
    private static final int MIN_FILLED = 6;
    /**
     * A depth sample is kept only within 2.5 eye-space units of the item center's depth.
     */
    private static final float DEPTH_LIMIT = 2.5f;

    /**
     * Created on first capture and never resized.
     */
    private static class_276 readbackFb;
    private static ByteBuffer pixels;

    private static class_276 readbackDepthFb;
    private static FloatBuffer depthPixels;
    private static final boolean[] OCC = new boolean[GRID_W * GRID_H];
    private static final int[] COMP_LABEL = new int[GRID_W * GRID_H];
    /**
     * Each cell is labelled before it is pushed, so it enters the stack at most once and the stack
     * cannot exceed the cell count.
     */
    private static final int[] COMP_STACK = new int[GRID_W * GRID_H];
    /**
     * Indexed by component label, which runs from 1 to the label count; hence one extra entry.
     */
    private static final long[] rbCompSumX = new long[GRID_W * GRID_H + 1];
    private static final long[] rbCompSumY = new long[GRID_W * GRID_H + 1];
    private static final int[] rbCompN = new int[GRID_W * GRID_H + 1];
    /**
     * A compacted list of the chosen component's cells holding NDC x, y and eye z; only the first
     * `filled` entries are meaningful.
     */
    private static final float[] CELL_CX = new float[GRID_W * GRID_H];
    private static final float[] CELL_CY = new float[GRID_W * GRID_H];
    private static final float[] CELL_CZ = new float[GRID_W * GRID_H];
    private static int filled = 0;

    /**
     * Transforms for the latest capture, copied into a Slot by storeSlot.
     */
    private static final org.joml.Matrix4f SNAP_INV_MODELEYE = new org.joml.Matrix4f();
    private static float snapProjM00, snapProjM11, snapItemEyeZ;
    private static float snapCamModelZ;
    private static float snapPlaneFacing;
    private static boolean snapValid = false;
    /**
     * A single spawn point in model space, handed out once by consumePending.
     */
    private static float pendingMx, pendingMy, pendingMz;
    private static boolean pendingValid = false;

    /**
     * A per-hand copy of a finished capture, so capturing one hand does not overwrite the other
     * hand's mask.
     */
    private static final class Slot {
        final boolean[] occ = new boolean[GRID_W * GRID_H];
        final float[] cx = new float[GRID_W * GRID_H], cy = new float[GRID_W * GRID_H], cz = new float[GRID_W * GRID_H];
        final org.joml.Matrix4f invModelEye = new org.joml.Matrix4f();
        int filled = 0;
        float projM00, projM11, itemEyeZ;
        float camModelZ, planeFacing;
        boolean valid = false;
    }
    private static final Slot SLOT_MAIN = new Slot();
    private static final Slot SLOT_OFF = new Slot();

    private static final float MODEL_RADIUS = 2.5f;
    private static final float RAYON_NDC = 0.45f;

    private static Slot slot(boolean mainHand) { return mainHand ? SLOT_MAIN : SLOT_OFF; }

    /**
     * Copies the full arrays, not only the filled prefix. valid mirrors snapValid, so a failed
     * capture stored here disables the slot.
     */
    private static void storeSlot(boolean mainHand) {
        Slot t = slot(mainHand);
        System.arraycopy(OCC, 0, t.occ, 0, OCC.length);
        System.arraycopy(CELL_CX, 0, t.cx, 0, CELL_CX.length);
        System.arraycopy(CELL_CY, 0, t.cy, 0, CELL_CY.length);
        System.arraycopy(CELL_CZ, 0, t.cz, 0, CELL_CZ.length);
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
     * Only flags are reset; readers check valid and filled before touching the arrays.
     */
    public static void clearSlot(boolean mainHand) {
        Slot t = slot(mainHand);
        t.valid = false;
        t.filled = 0;
    }

    private BewlrSpawnMask() {}

    /**
     * Takes this hand's current outline render and updates its slot. The matrices are the item's
     * model-to-eye transform and the hand projection.
     */
    public static void capture(OutlineFramebuffer fb, Matrix4f modelEye, Matrix4f handProj, boolean mainHand) {
        if (modelEye == null || handProj == null) { filled = 0; clearSlot(mainHand); return; }
        float m00 = handProj.m00(), m11 = handProj.m11();
        // sampleForSpawn later divides by these scale terms, so near-zero values are rejected
        // here.
        if (Math.abs(m00) < 0.05f || Math.abs(m11) < 0.05f) {
            filled = 0; clearSlot(mainHand); return;
        }
        try {
            class_276 src = fb.getTarget();
            if (src == null || src.field_1476 <= 0) { filled = 0; clearSlot(mainHand); return; }
            if (readbackFb == null) {
                readbackFb = new class_6367(GRID_W, GRID_H, false, class_310.field_1703);
                readbackFb.method_58226(GL11.GL_LINEAR);
                pixels = BufferUtils.createByteBuffer(GRID_W * GRID_H * 4);
            }
            if (readbackDepthFb == null) {
                readbackDepthFb = new class_6367(GRID_W, GRID_H, true, class_310.field_1703);
                readbackDepthFb.method_58226(GL11.GL_NEAREST);
                depthPixels = BufferUtils.createFloatBuffer(GRID_W * GRID_H);
            }
            // The blit scales the whole source to 160x90 with linear filtering, so each cell holds
            // a filtered color rather than one exact source pixel.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, src.field_1476);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readbackFb.field_1476);
            long rbT = PerfProbe.start();
            GL30.glBlitFramebuffer(0, 0, src.field_1482, src.field_1481,
                                   0, 0, GRID_W, GRID_H,
                                   GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            PerfProbe.end(PerfProbe.Slot.SPAWN_BLIT, rbT);
            rbT = PerfProbe.start();
            // The small target becomes the read source for the following glReadPixels calls.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readbackFb.field_1476);
            Object rbItem = null;
            { int rbMain = mainHand ? 0 : 1; class_746 rbJoueur = class_310.method_1551().field_1724;
              rbItem = rbJoueur == null ? null
                      : (mainHand ? rbJoueur.method_6047() : rbJoueur.method_6079()).method_7909();
              // A different held item invalidates the pending readbacks for this hand
              if (RB_DERNIER_ITEM[rbMain] != rbItem) { RB_DERNIER_ITEM[rbMain] = rbItem;
                  RB_PRET[rbMain][0] = false; RB_PRET[rbMain][1] = false; } }

            boolean haveDepth = false;
            class_276 ourFb = fb.getTarget();
            if (rbLectureDifferee) {
                // Two PBOs per hand: this frame is read into one, the previous frame's result is mapped from the other
                int rbOctets = GRID_W * GRID_H * 4;
                int rbMain = mainHand ? 0 : 1;
                // With RB_INDEX at 0, this capture writes slot 0 and maps slot 1; the next capture
                // writes slot 1 and maps slot 0.
                int rbEcrit = RB_INDEX[rbMain], rbLu = (rbEcrit + 1) % 2;
                // Color and depth buffers are created together, each 160*90*4 = 57600 bytes.
                if (RB_PBO[rbMain][rbEcrit] == 0) {
                    RB_PBO[rbMain][rbEcrit] = org.lwjgl.opengl.GL15.glGenBuffers();
                    org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, RB_PBO[rbMain][rbEcrit]);
                    org.lwjgl.opengl.GL15.glBufferData(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, rbOctets, org.lwjgl.opengl.GL15.GL_STREAM_READ);
                    RB_PBO_PROF[rbMain][rbEcrit] = org.lwjgl.opengl.GL15.glGenBuffers();
                    org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, RB_PBO_PROF[rbMain][rbEcrit]);
                    org.lwjgl.opengl.GL15.glBufferData(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, rbOctets, org.lwjgl.opengl.GL15.GL_STREAM_READ);
                }
                org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, RB_PBO[rbMain][rbEcrit]);
                // With a pack buffer bound, the final 0 is an offset into that buffer, so the read
                // is queued on the GPU and nothing is copied to the CPU yet.
                org.lwjgl.opengl.GL11.glReadPixels(0, 0, GRID_W, GRID_H, org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, 0L);
                PerfProbe.end(PerfProbe.Slot.SPAWN_LIRE, rbT);
                rbT = PerfProbe.start();
                boolean rbProfDemandee = false;
                // The outline's depth texture is drawn through the depth-to-color program into a
                // grid-sized color target. Its readback is then queued into the depth buffer.
                if (rbProfondeurParPixel && ourFb != null && ourFb.field_1476 > 0) {
                    GlProgram rbProg = PostShaders.depthToColor();
                    if (rbProg != null) {
                        DepthColorFramebuffer rbCible = DepthColorFramebuffer.get(GRID_W, GRID_H);
                        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, 0);
                        rbCible.getTarget().method_1230(class_310.field_1703);
                        rbCible.getTarget().method_1235(true);
                        RenderSystem.disableBlend();
                        RenderSystem.disableDepthTest();
                        rbProg.use();
                        rbProg.sampler("Sampler0", 0, ourFb.method_30278());
                        ScreenQuad.draw();
                        com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, rbCible.getTarget().field_1476);
                        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, RB_PBO_PROF[rbMain][rbEcrit]);
                        org.lwjgl.opengl.GL11.glReadPixels(0, 0, GRID_W, GRID_H, org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, 0L);
                        rbProfDemandee = true;
                    }
                }
                // Copies keep these matrices tied to this slot even if the caller later changes
                // its own instances.
                RB_MODEL_EYE[rbMain][rbEcrit] = new org.joml.Matrix4f(modelEye);
                RB_HAND_PROJ[rbMain][rbEcrit] = new org.joml.Matrix4f(handProj);
                RB_A_PROF[rbMain][rbEcrit] = rbProfDemandee;
                RB_PRET[rbMain][rbEcrit] = true;
                // Advancing now means the next capture writes the slot that is about to be mapped.
                RB_INDEX[rbMain] = rbLu;
                // Just after startup or an item change, the other slot holds nothing. The capture
                // ends with filled at 0 and without calling storeSlot, so the hand's Slot keeps
                // its earlier contents.
                if (!RB_PRET[rbMain][rbLu]) {
                    org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, 0);
                    PerfProbe.end(PerfProbe.Slot.SPAWN_PROF, rbT);
                    filled = 0; return;
                }
                org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, RB_PBO[rbMain][rbLu]);
                // Mapping the buffer written one capture earlier gives that transfer a frame to
                // finish before its bytes are needed.
                ByteBuffer rbSrc = org.lwjgl.opengl.GL30.glMapBufferRange(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, 0, rbOctets, org.lwjgl.opengl.GL30.GL_MAP_READ_BIT);
                pixels.clear();
                if (rbSrc != null) pixels.put(rbSrc);
                pixels.flip();
                org.lwjgl.opengl.GL15.glUnmapBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER);
                if (RB_A_PROF[rbMain][rbLu]) {
                    org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, RB_PBO_PROF[rbMain][rbLu]);
                    ByteBuffer rbSrcP = org.lwjgl.opengl.GL30.glMapBufferRange(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, 0, rbOctets, org.lwjgl.opengl.GL30.GL_MAP_READ_BIT);
                    depthPixels.clear();
                    if (rbSrcP != null) {
                        // The count is capped at the grid size so that a larger mapping cannot
                        // overrun depthPixels.
                        int rbN = Math.min(rbSrcP.remaining() / 4, GRID_W * GRID_H);
                        // Depth was packed into RGB by the depth-to-color shader
                        for (int rbI = 0; rbI < rbN; rbI++) {
                            int rbO = rbI * 4;
                            float rbR = (rbSrcP.get(rbO)     & 0xFF) / 255f;
                            float rbG = (rbSrcP.get(rbO + 1) & 0xFF) / 255f;
                            float rbB = (rbSrcP.get(rbO + 2) & 0xFF) / 255f;
                            // Depth is rebuilt as r + g/255 + b/65025 from normalized channels.
                            // For example, bytes (128, 0, 0) give 0.50196.
                            depthPixels.put(rbR + rbG / 255f + rbB / (255f * 255f));
                        }
                    }
                    depthPixels.flip();
                    org.lwjgl.opengl.GL15.glUnmapBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER);
                    haveDepth = true;
                }
                org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, 0);
                // From here on, deprojection uses the matrices stored with the mapped pixels. m00
                // and m11 were read from the current projection before this point.
                modelEye = RB_MODEL_EYE[rbMain][rbLu];
                handProj = RB_HAND_PROJ[rbMain][rbLu];
                PerfProbe.end(PerfProbe.Slot.SPAWN_PROF, rbT);
            } else {
            // Synchronous path: glReadPixels copies straight into the client buffer.
            pixels.clear();
            GL11.glReadPixels(0, 0, GRID_W, GRID_H, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            PerfProbe.end(PerfProbe.Slot.SPAWN_LIRE, rbT);
            rbT = PerfProbe.start();
            if (ourFb != null && ourFb.field_1476 > 0) {
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, ourFb.field_1476);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readbackDepthFb.field_1476);
                // A blit of depth only allows GL_NEAREST filtering, and the depth target is
                // grid-sized so the read below matches the color grid.
                GL30.glBlitFramebuffer(0, 0, ourFb.field_1482, ourFb.field_1481,
                                       0, 0, GRID_W, GRID_H,
                                       GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readbackDepthFb.field_1476);
                depthPixels.clear();
                // This reads window-space depth in [0,1], one float per cell.
                GL11.glReadPixels(0, 0, GRID_W, GRID_H, GL30.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depthPixels);
                haveDepth = true;
            }
            PerfProbe.end(PerfProbe.Slot.SPAWN_PROF, rbT); }
            float zScale = 1f;
            // For a standard OpenGL perspective matrix, eye z = -m32 / (ndcZ + m22), so only these
            // two terms are needed to undo depth.
            float pm22 = handProj.m22() * zScale, pm32 = handProj.m32() * zScale;
            // Eye-space z of the model center (0.5, 0.5, 0.5). It is capped at -0.05 to stay in
            // front of the camera, since view looks down negative z.
            float centerZ = modelEye.transformPosition(0.5f, 0.5f, 0.5f, new Vector3f()).z();
            if (centerZ > -0.05f) centerZ = -0.05f;

            int total = GRID_W * GRID_H;
            for (int i = 0; i < total; i++) {
                // Alpha is byte 3 of each RGBA cell. glReadPixels returns rows bottom-up, so row 0
                // is the bottom of the screen and matches NDC y = -1.
                int a = pixels.get(i * 4 + 3) & 0xFF;
                OCC[i] = a > ALPHA_THRESHOLD;
            }
            long rbTcc = PerfProbe.start();
            // Label 0 means unvisited.
            Arrays.fill(COMP_LABEL, 0, total, 0);
            int curLabel = 0, bestComp = 0, bestSize = 0;
            // Label 8-connected components of occupied cells
            for (int i = 0; i < total; i++) {
                if (OCC[i] && COMP_LABEL[i] == 0) {
                    curLabel++;
                    int sp = 0;
                    COMP_STACK[sp++] = i; COMP_LABEL[i] = curLabel;
                    int size = 0;
                    while (sp > 0) {
                        int c = COMP_STACK[--sp]; size++;
                        int cx = c % GRID_W, cy = c / GRID_W;
                        for (int dy = -1; dy <= 1; dy++) {
                            int ny = cy + dy; if (ny < 0 || ny >= GRID_H) continue;
                            for (int dx = -1; dx <= 1; dx++) {
                                if (dx == 0 && dy == 0) continue;
                                int nx = cx + dx; if (nx < 0 || nx >= GRID_W) continue;
                                int nc = ny * GRID_W + nx;
                                if (OCC[nc] && COMP_LABEL[nc] == 0) { COMP_LABEL[nc] = curLabel; COMP_STACK[sp++] = nc; }
                            }
                        }
                    }
                    if (size > bestSize) { bestSize = size; bestComp = curLabel; }
                    // Accumulators persist between captures, so each new label's sums are zeroed
                    // here before the centroid pass.
                    rbCompSumX[curLabel] = 0; rbCompSumY[curLabel] = 0; rbCompN[curLabel] = 0;
                }
            }
            PerfProbe.end(PerfProbe.Slot.SPAWN_CC, rbTcc);
            modelEye.invert(SNAP_INV_MODELEYE);

            // Keep the component whose centroid lies closest to the item's projected center
            if (curLabel > 0) {
                for (int i = 0; i < total; i++) {
                    int l = COMP_LABEL[i];
                    if (l != 0) { rbCompSumX[l] += (i % GRID_W); rbCompSumY[l] += (i / GRID_W); rbCompN[l]++; }
                }
                org.joml.Vector3f rbCtr = modelEye.transformPosition(0.5f, 0.5f, 0.5f, new org.joml.Vector3f());
                float rbCz = Math.min(rbCtr.z(), -0.05f);
                // The center is projected with the diagonal terms only: x_ndc = x*m00/-z. For
                // example, a center at (0.1, 0, -1) with m00 = 1.5 projects to x_ndc = 0.15.
                float rbItemNdcX = rbCtr.x() * m00 / -rbCz, rbItemNdcY = rbCtr.y() * m11 / -rbCz;
                float bestDist = Float.MAX_VALUE; int bestByHand = 0;
                for (int lab = 1; lab <= curLabel; lab++) {
                    if (rbCompN[lab] < MIN_FILLED) continue;
                    // A mean column of 79.5 maps to ((79.5+0.5)/160)*2-1 = 0, the screen center.
                    float cx = ((float) rbCompSumX[lab] / rbCompN[lab] + 0.5f) / GRID_W * 2f - 1f;
                    float cy = ((float) rbCompSumY[lab] / rbCompN[lab] + 0.5f) / GRID_H * 2f - 1f;
                    float dx = cx - rbItemNdcX, dy = cy - rbItemNdcY, d = dx * dx + dy * dy;
                    if (d < bestDist) { bestDist = d; bestByHand = lab; }
                }
                // If no component has at least 6 cells, or the nearest centroid lies farther than
                // 0.45 NDC (squared 0.2025), no component is chosen and the mask ends up empty.
                if (bestByHand == 0 || bestDist > RAYON_NDC * RAYON_NDC) bestComp = 0;
                else bestComp = bestByHand;
            }

            int n = 0;
            if (bestComp != 0) {
                for (int py = 0; py < GRID_H; py++) for (int px = 0; px < GRID_W; px++) {
                    int idx = py * GRID_W + px;
                    if (COMP_LABEL[idx] == bestComp) {
                        float ndcX = (px + 0.5f) / GRID_W * 2f - 1f;
                        float ndcY = (py + 0.5f) / GRID_H * 2f - 1f;
                        CELL_CX[n] = ndcX; CELL_CY[n] = ndcY;
                        // Eye-space depth from the depth buffer, NaN when missing or implausible
                        float ez = Float.NaN;
                        if (haveDepth) {
                            float wd = depthPixels.get(idx);
                            // A depth of 0.9999 or more is treated as the cleared background, so
                            // such a cell keeps NaN.
                            if (wd < 0.9999f) {
                                float ndcZ = 2f * wd - 1f;
                                float denom = ndcZ + pm22;
                                if (Math.abs(denom) > 1e-6f) {
                                    // With near 0.1 and far 100, pm22 = -1.002 and pm32 = -0.2002.
                                    // A depth of wd = 0.95 gives ndcZ 0.9 and denom -0.102, so z
                                    // is about -1.963.
                                    float z = -pm32 / denom;
                                    // The depth must lie in front of the camera, nearer than 32
                                    // units, and within DEPTH_LIMIT of the item center.
                                    if (z < -0.02f && z > -32f && Math.abs(z - centerZ) <= DEPTH_LIMIT) ez = z;
                                }
                            }
                        }
                        CELL_CZ[n] = ez;
                        n++;
                    }
                }
            }
            // A component with fewer than 6 cells leaves the mask empty.
            filled = n >= MIN_FILLED ? n : 0;

            if (filled > 0) {
                modelEye.invert(SNAP_INV_MODELEYE);
                snapProjM00 = m00; snapProjM11 = m11;
                // The eye origin mapped through the inverse gives the camera position in model
                // space; only its z is used by sampleForSpawn.
                snapCamModelZ = SNAP_INV_MODELEYE.transformPosition(0f, 0f, 0f, new org.joml.Vector3f()).z();
                org.joml.Vector3f nz = modelEye.transformDirection(0f, 0f, 1f, new org.joml.Vector3f());
                float nzLen = nz.length();
                // This is |z| of the model's +z axis in eye space after normalization: 1 when that
                // axis lies along the view direction, near 0 when the model is edge-on.
                snapPlaneFacing = nzLen > 1e-6f ? Math.abs(nz.z() / nzLen) : 1f;
                snapItemEyeZ = centerZ;
                snapValid = true;
            } else {
                snapValid = false;
            }
            // Also runs when nothing was found, which stores valid = false and disables the slot.
            storeSlot(mainHand);
            } catch (Throwable t) {
                // Any failure, including a GL exception, empties this hand's slot rather than
                // leaving partial data.
                filled = 0;
                clearSlot(mainHand);
            } finally {
                // Runs on every path, including the early returns inside try. It unbinds
                // framebuffers and then rebinds the target that method_1522 returns, if there is
                // one.
                GlStateManager._glBindFramebuffer(org.lwjgl.opengl.GL30.GL_FRAMEBUFFER, 0);
                class_276 main = class_310.method_1551().method_1522();
                if (main != null) main.method_1235(true);
            }
        }

    /**
     * Chooses the cell at the index rng.method_43048 returns for the slot's filled count, which
     * must lie in [0, filled). It deprojects that cell into model space and stores it as the
     * pending point.
     */
    public static boolean sampleForSpawn(class_5819 rng, boolean mainHand) {
        // Cleared first, so a false return leaves nothing pending.
        pendingValid = false;
        Slot t = slot(mainHand);
        if (!t.valid || t.filled < MIN_FILLED) return false;
        int i = rng.method_43048(t.filled);
        float sx = t.cx[i], sy = t.cy[i];
        float ez = t.cz[i];
        if (Float.isNaN(ez)) {
            // No usable depth: blend the item-center depth with the model's z = 0.5 plane by how much it faces the camera
            float ezFlat = t.itemEyeZ, ezMix = ezFlat;
            // a and b are the eye-space ray slopes, so a cell maps to the eye point (-ez)*(a, b,
            // -1) for any depth ez.
            float a = sx / t.projM00, b = sy / t.projM11;
            // That eye point equals ez*(-a, -b, 1). Its model-space z is therefore camModelZ +
            // ez*dir.z, and setting it to 0.5 gives ezPlane.
            org.joml.Vector3f dir = t.invModelEye.transformDirection(-a, -b, 1f, new org.joml.Vector3f());
            if (Math.abs(dir.z()) > 1e-4f) {
                float ezPlane = (0.5f - t.camModelZ) / dir.z();
                if (ezPlane < -0.02f && ezPlane > -32f)
                    ezMix = t.planeFacing * ezPlane + (1f - t.planeFacing) * ezFlat;
            }
            ez = ezMix;
        }
        // This inverts the projection sx = ex*m00/-ez used when the mask was built.
        float ex = sx * -ez / t.projM00;
        float ey = sy * -ez / t.projM11;
        org.joml.Vector3f mp = t.invModelEye.transformPosition(ex, ey, ez, new org.joml.Vector3f());

        // Clamp the point to a sphere of MODEL_RADIUS around the model center
        float dcx = mp.x() - 0.5f, dcy = mp.y() - 0.5f, dcz = mp.z() - 0.5f;
        float dCenter2 = dcx * dcx + dcy * dcy + dcz * dcz;
        // 6.25 is MODEL_RADIUS squared. A point 5 units from the center is scaled by 0.5 back onto
        // the 2.5 sphere.
        if (dCenter2 > 6.25f) { float s = MODEL_RADIUS / (float) Math.sqrt(dCenter2); mp.set(0.5f + dcx * s, 0.5f + dcy * s, 0.5f + dcz * s); }
        pendingMx = mp.x(); pendingMy = mp.y(); pendingMz = mp.z();
        pendingValid = true;
        return true;
    }

    /**
     * Returns false when neither hand has a usable mask, so nothing counts as far then. Otherwise
     * it returns true only when no occupied cell of either hand lies in the search window.
     */
    public static boolean isFarFromMask(float ndcX, float ndcY) {
        if (!rbUsable(SLOT_MAIN) && !rbUsable(SLOT_OFF)) return false;
        return !rbNearAny(ndcX, ndcY);
    }

    private static boolean rbUsable(Slot t) { return t.valid && t.filled >= MIN_FILLED; }
    private static boolean rbNear(Slot t, float ndcX, float ndcY) {
        if (!rbUsable(t)) return false;
        // Points beyond ±1.3 NDC are never near.
        if (ndcX < -1.3f || ndcX > 1.3f || ndcY < -1.3f || ndcY > 1.3f) return false;
        // NDC -1 maps to column 0, 0 to column 80, and 1 to 160; the window below is clamped back
        // into the grid.
        int gx = Math.round((ndcX * 0.5f + 0.5f) * GRID_W);
        int gy = Math.round((ndcY * 0.5f + 0.5f) * GRID_H);
        // A radius of 16 cells spans 0.2 NDC horizontally (16/80) and about 0.36 vertically
        // (16/45).
        int R = 16;
        int x0 = Math.max(0, gx - R), x1 = Math.min(GRID_W - 1, gx + R);
        int y0 = Math.max(0, gy - R), y1 = Math.min(GRID_H - 1, gy + R);
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                if (t.occ[y * GRID_W + x]) return true;
        return false;
    }
    private static boolean rbNearAny(float ndcX, float ndcY) {
        return rbNear(SLOT_MAIN, ndcX, ndcY) || rbNear(SLOT_OFF, ndcX, ndcY);
    }

    /**
     * Draws the last capture's global cell list, not the per-hand slots. Y is flipped because
     * screen rows grow downward.
     */
    public static void debugRender(class_332 guiGraphics, int screenW, int screenH) {
        if (!snapValid || filled < MIN_FILLED) return;
        for (int i = 0; i < filled; i++) {
            int sx = Math.round((CELL_CX[i] * 0.5f + 0.5f) * screenW);
            int sy = Math.round((0.5f - CELL_CY[i] * 0.5f) * screenH);
            guiGraphics.method_25294(sx - 1, sy - 1, sx + 1, sy + 1, 0x9033FF33);
        }
    }

    /**
     * Returns true when either of the base model's two flag methods is set, or when they are set
     * on a distinct model that PlatformHelper returns for the field_4322 transform. Any exception
     * yields false.
     */
    public static boolean needsDeproject(class_1087 base) {
        if (base == null) return false;
        if (base.method_4713() || base.method_4712()) return true;
        try {
            class_1087 inHand = PlatformHelper.applyItemTransform(
                    base, class_811.field_4322, new class_4587(), false);
            return inHand != null && (inHand != base) && (inHand.method_4712() || inHand.method_4713());
        } catch (Throwable t) { return false; }
    }

    public static void clearPending() { pendingValid = false; }

    /**
     * Lets other code supply a spawn point directly, replacing any unconsumed one.
     */
    public static void poserPending(float mx, float my, float mz) {
        pendingMx = mx; pendingMy = my; pendingMz = mz; pendingValid = true;
    }

    /**
     * One-shot: writes three floats into out, which must hold at least 3, and clears the pending
     * flag.
     */
    public static boolean consumePending(float[] out) {
        if (!pendingValid) return false;
        out[0] = pendingMx; out[1] = pendingMy; out[2] = pendingMz; pendingValid = false;
        return true;
    }

}

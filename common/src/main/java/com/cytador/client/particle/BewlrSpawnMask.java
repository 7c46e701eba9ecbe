package com.cytador.client.particle;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.cytador.CytaDor;
import com.cytador.client.contour.ModelQuads;
import com.cytador.client.fb.OutlineFramebuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30;

/**
 * Masque de l'item à l'écran pour le spawn des particules.
 *
 * <p>On relit (de façon asynchrone) la couleur et la profondeur du framebuffer de
 * l'item sur une grille 160×90. L'alpha donne la forme ; on garde le composant
 * 8-connexe dont le centroïde est le plus proche du centre projeté de l'item
 * (dans {@link #RAYON_NDC}). Pour chaque pixel gardé on stocke NDC x/y et la
 * profondeur eye-space (NaN si elle est invalide). Chaque capture est rangée dans
 * le Slot de sa main ; {@link #sampleForSpawn} tire un pixel du slot et le
 * rétro-projette dans le repère modèle de l'item.
 */
public final class BewlrSpawnMask {
    /** Résolution du masque (16:9). */
    private static final int GW = 160;
    private static final int GH = 90;
    /** Alpha (0..255) strictement au-dessus duquel un pixel est « plein ». */
    private static final int ALPHA_MIN = 16;
    /** Nombre minimal de pixels pour qu'un composant ou un masque soit retenu. */
    private static final int MIN_COMP_PX = 6;
    /** Écart maximal de profondeur entre un pixel et le centre de l'item. */
    private static final float DEPTH_MATCH = 2.5f;

    /* Scratch partagé, utilisé sur le thread de rendu. Le stockage persistant est dans Slot. */
    private static ByteBuffer pixels;                       // dernière relecture de la grille couleur
    private static ReadbackGrid readbackColor;
    private static ReadbackGrid readbackDepth;
    private static FloatBuffer depthPixels;                 // dernière relecture de la grille profondeur
    private static final boolean[] OCC = new boolean[GW * GH];   // pixel « plein »
    /* Composantes connexes 8-voisins des pixels pleins. */
    private static final int[] COMP_LABEL = new int[GW * GH];
    private static final int[] COMP_STACK = new int[GW * GH];
    /* Sommes et effectifs par composant, pour leurs centroïdes. */
    private static final long[] rbCompSumX = new long[GW * GH + 1];
    private static final long[] rbCompSumY = new long[GW * GH + 1];
    private static final int[]  rbCompN    = new int[GW * GH + 1];
    /* Pixels du composant gardé : NDC x/y et profondeur eye-space ({@code NaN} si
     * invalide, le consommateur retombe alors sur un plan). {@link #storeSlot} les
     * recopie dans le slot de la main. */
    private static final float[] CELL_NDC_X = new float[GW * GH];
    private static final float[] CELL_NDC_Y = new float[GW * GH];
    private static final float[] CELL_EYE_Z = new float[GW * GH];
    private static int filled = 0;

    /* État de la capture courante, recopié ensuite dans le Slot de la main. */
    private static final Matrix4f SNAP_INV_MODELEYE = new Matrix4f(); // œil de la prise -> repère modèle
    private static float snapProjM00, snapProjM11, snapItemEyeZ;    // projection x/y et profondeur eye du centre de l'item
    private static float snapCamModelZ;                               // Z modèle de l'œil de la prise
    private static float snapPlaneFacing;                             // |composante Z de la normale du plan|, en [0,1]
    private static boolean snapValid = false;                         // la capture COURANTE est exploitable

    /** Snapshot de capture d'UNE main. */
    private static final class Slot {
        /**
         * Each hand has its own copy, so capturing one hand does not erase the other. occ covers
         * the whole grid; ndcX, ndcY and eyeZ are meaningful only below filled.
         */
        final boolean[] occ = new boolean[GW * GH];
        final float[] ndcX = new float[GW * GH];
        final float[] ndcY = new float[GW * GH];
        final float[] eyeZ = new float[GW * GH];
        final Matrix4f invModelEye = new Matrix4f();
        int filled = 0;
        float projM00, projM11, itemEyeZ, camModelZ, planeFacing;
        boolean valid = false;
    }
    /** Snapshot de la main principale. */
    private static final Slot SLOT_MAIN = new Slot();
    /** Snapshot de la main secondaire. */
    private static final Slot SLOT_OFF = new Slot();

    /** Distance maximale (repère modèle) entre un point spawné et le centre de l'item. */
    private static final float MODEL_RADIUS = 2.5f;
    /** Distance NDC maximale entre le centroïde d'un composant et le centre projeté de l'item. */
    private static final float RAYON_NDC = 0.45f;

    /** Slot de la main ciblée (true → MAIN, sinon OFF). */
    private static Slot slot(boolean mainHand) {
        return mainHand ? SLOT_MAIN : SLOT_OFF;
    }

    /** Copie l'état de capture global dans le Slot de la main qui vient d'être capturée. */
    private static void storeSlot(boolean mainHand) {
        // Whole arrays are copied. Entries past filled are leftovers and are never read by
        // sampleForSpawn.
        Slot t = slot(mainHand);
        System.arraycopy(OCC, 0, t.occ, 0, OCC.length);
        System.arraycopy(CELL_NDC_X, 0, t.ndcX, 0, CELL_NDC_X.length);
        System.arraycopy(CELL_NDC_Y, 0, t.ndcY, 0, CELL_NDC_Y.length);
        System.arraycopy(CELL_EYE_Z, 0, t.eyeZ, 0, CELL_EYE_Z.length);
        t.invModelEye.set(SNAP_INV_MODELEYE);
        t.filled = filled;
        t.projM00 = snapProjM00; t.projM11 = snapProjM11;
        t.itemEyeZ = snapItemEyeZ; t.camModelZ = snapCamModelZ; t.planeFacing = snapPlaneFacing;
        t.valid = snapValid;
    }

    /** Invalide le snapshot d'une main. */
    public static void clearSlot(boolean mainHand) {
        Slot t = slot(mainHand);
        // The arrays are left as they are; valid false and filled 0 stop every reader.
        t.valid = false;
        t.filled = 0;
    }

    private BewlrSpawnMask() { }

    /**
     * Capture le masque de l'item depuis la dernière relecture disponible du
     * framebuffer et poste la relecture suivante. Masque vide dès qu'une étape
     * échoue.
     *
     * @param fb       le framebuffer dans lequel l'item a été dessiné
     * @param modelEye la matrice modèle → œil de l'item
     * @param handProj la matrice de projection de la main
     * @param mainHand quel snapshot remplir
     */
    public static void capture(OutlineFramebuffer fb, Matrix4f modelEye, Matrix4f handProj, boolean mainHand) {
        if (modelEye == null || handProj == null) { filled = 0; clearSlot(mainHand); return; }
        /* Projection dégénérée : masque vide. */
        float m00 = handProj.m00(), m11 = handProj.m11();
        if (Math.abs(m00) < 0.05f || Math.abs(m11) < 0.05f) { filled = 0; clearSlot(mainHand); return; }

        try {
            RenderTarget src = fb.target();
            if (src == null) { filled = 0; clearSlot(mainHand); return; }

            if (readbackColor == null) {
                // Both grids hold 4 bytes per cell: RGBA8 for color, one float for depth. They are
                // created together, so readbackDepth is non-null whenever readbackColor is.
                readbackColor = new ReadbackGrid("astoutline/grille couleur", GW * GH * 4);
                readbackDepth = new ReadbackGrid("astoutline/grille profondeur", GW * GH * 4);
            }
            /* Poste la relecture pour la prochaine capture. */
            readbackColor.request(src.getColorTexture());
            if (src.useDepth) {
                readbackDepth.request(src.getDepthTexture());
            }
            // The readback lags: take() returns data from a copy posted by an earlier capture,
            // never the one just requested. On the first capture nothing is ready yet, and the
            // hand's slot is left as it was rather than cleared.
            ByteBuffer ready = readbackColor.take();
            if (ready == null) {
                filled = 0; return;
            }
            pixels = ready;
            /* Sans profondeur, on continue avec eyeZ=NaN. */
            boolean haveDepth = false;
            ByteBuffer depthReady = readbackDepth.take();
            if (depthReady != null) {
                // The buffer is in native byte order (set in ReadbackGrid), so the floats read
                // back as they were written, one per cell.
                depthPixels = depthReady.asFloatBuffer();
                haveDepth = true;
            }

            float pm22 = handProj.m22(), pm32 = handProj.m32();
            /* Profondeur eye-space du centre de l'item. */
            float itemEyeZ = modelEye.transformPosition(0.5f, 0.5f, 0.5f, new Vector3f()).z();
            // Eye space looks down -Z. Clamping to at most -0.05 keeps the center in front of the
            // eye and keeps the later divisions by -z away from zero.
            if (itemEyeZ > -0.05f) itemEyeZ = -0.05f;

            int total = GW * GH;
            for (int i = 0; i < total; i++) {
                // Byte 3 of each 4-byte RGBA cell is alpha.
                OCC[i] = (pixels.get(i * 4 + 3) & 0xFF) > ALPHA_MIN;
            }

            /* Étiquetage des composantes 8-voisins, avec sommes pour les centroïdes. */
            int curLabel = 0;
            int bestComp = 0;
            int bestSize = 0;
            // Label 0 means empty or not yet visited. Labels run from 1 to at most total, which is
            // why the per-component arrays have total + 1 entries.
            Arrays.fill(COMP_LABEL, 0, total, 0);
            for (int i = 0; i < total; i++) {
                if (!OCC[i] || COMP_LABEL[i] != 0) continue;
                curLabel++;
                int sp = 0;
                // This is an iterative flood fill. A cell is labelled when pushed, so it is pushed
                // at most once and the stack never exceeds total entries.
                COMP_STACK[sp++] = i;
                COMP_LABEL[i] = curLabel;
                int size = 0;
                // The sums are reset per label because the arrays keep values from earlier
                // captures.
                rbCompSumX[curLabel] = 0L; rbCompSumY[curLabel] = 0L; rbCompN[curLabel] = 0;
                while (sp > 0) {
                    int c = COMP_STACK[--sp];
                    size++;
                    int cx = c % GW, cy = c / GW;
                    rbCompSumX[curLabel] += cx;
                    rbCompSumY[curLabel] += cy;
                    rbCompN[curLabel]++;
                    for (int dy = -1; dy <= 1; dy++) {
                        int ny = cy + dy;
                        if (ny < 0 || ny >= GH) continue;
                        for (int dx = -1; dx <= 1; dx++) {
                            if (dx == 0 && dy == 0) continue;
                            int nx = cx + dx;
                            if (nx < 0 || nx >= GW) continue;
                            int nc = ny * GW + nx;
                            if (OCC[nc] && COMP_LABEL[nc] == 0) {
                                COMP_LABEL[nc] = curLabel;
                                COMP_STACK[sp++] = nc;
                            }
                        }
                    }
                }
                if (size > bestSize) {
                    bestSize = size;
                    bestComp = curLabel;
                }
            }
            modelEye.invert(SNAP_INV_MODELEYE);
            if (curLabel > 0) {
                /* Garde le composant dont le centroïde est le plus proche du centre
                 * projeté de l'item, s'il est à moins de RAYON_NDC. */
                Vector3f rbCtr = modelEye.transformPosition(0.5f, 0.5f, 0.5f, new Vector3f());
                float rbCz = Math.min(rbCtr.z(), -0.05f);
                // Perspective projection of the center: ndc = x * m00 / -z. For x = 0.1, m00 = 1.5
                // and z = -0.5 this gives 0.3.
                float rbItemNdcX = rbCtr.x() * m00 / -rbCz;
                float rbItemNdcY = rbCtr.y() * m11 / -rbCz;
                float bestDist = Float.MAX_VALUE;
                int bestByHand = 0;
                for (int lab = 1; lab <= curLabel; lab++) {
                    // Components under MIN_COMP_PX cells are ignored even when they are the
                    // closest.
                    if (rbCompN[lab] < MIN_COMP_PX) continue;
                    // The mean cell index plus 0.5 is the cell center, mapped to [-1, 1]. Row 0 is
                    // NDC y = -1, matching a GL readback whose origin is bottom-left. A mean x of
                    // 79.5 gives 0.
                    float cx = ((float) rbCompSumX[lab] / rbCompN[lab] + 0.5f) / GW * 2f - 1f;
                    float cy = ((float) rbCompSumY[lab] / rbCompN[lab] + 0.5f) / GH * 2f - 1f;
                    float dx2 = cx - rbItemNdcX;
                    float dy2 = cy - rbItemNdcY;
                    // Distances are squared, so the limit is RAYON_NDC squared (0.2025).
                    float d = dx2 * dx2 + dy2 * dy2;
                    if (d < bestDist) {
                        bestDist = d;
                        bestByHand = lab;
                    }
                }
                // If no component is near enough, bestComp stays 0, nothing is kept and the mask
                // is empty.
                bestComp = (bestByHand != 0 && bestDist <= RAYON_NDC * RAYON_NDC) ? bestByHand : 0;
            }

            /* Écriture des pixels gardés : NDC + profondeur (NaN si invalide). */
            int n = 0;
            if (bestComp != 0) {
                for (int py = 0; py < GH; py++) {
                    for (int px = 0; px < GW; px++) {
                        int idx = py * GW + px;
                        if (COMP_LABEL[idx] != bestComp) continue;
                        CELL_NDC_X[n] = (px + 0.5f) / GW * 2f - 1f;
                        CELL_NDC_Y[n] = (py + 0.5f) / GH * 2f - 1f;
                        float ez = Float.NaN;
                        if (haveDepth) {
                            float wd = depthPixels.get(idx);
                            // A depth near 1.0 is the cleared far value, so no depth is taken
                            // there.
                            if (wd < 0.9999f) {
                                // Window depth [0, 1] becomes NDC [-1, 1], assuming the default
                                // depth range.
                                float ndcZ = 2f * wd - 1f;
                                float denom = ndcZ + pm22;
                                if (Math.abs(denom) > 1e-6f) {
                                    // For a perspective matrix, ndcZ = (m22 * z + m32) / -z.
                                    // Solving for z gives -m32 / (ndcZ + m22).
                                    float z = -pm32 / denom;               // inverse de la ligne Z de projection
                                    // The depth is kept only in front of the eye, within 32 units,
                                    // and within DEPTH_MATCH of the item center. A pixel from some
                                    // other surface falls back to NaN.
                                    if (z < -0.02f && z > -32f && Math.abs(z - itemEyeZ) <= DEPTH_MATCH) ez = z;
                                }
                            }
                        }
                        CELL_EYE_Z[n] = ez;
                        n++;
                    }
                }
            }
            // Fewer than MIN_COMP_PX kept cells counts as no mask, and the slot is then stored
            // with valid set to false.
            filled = (n >= MIN_COMP_PX) ? n : 0;
            if (filled > 0) {
                modelEye.invert(SNAP_INV_MODELEYE);
                snapProjM00 = m00; snapProjM11 = m11;
                // This is the eye origin in model space. Only its Z is kept, for the plane
                // intersection in sampleForSpawn.
                Vector3f cpt = SNAP_INV_MODELEYE.transformPosition(0f, 0f, 0f, new Vector3f());
                snapCamModelZ = cpt.z();
                /* Orientation du plan Z du modèle vis-à-vis de l'œil : 1 = face à la caméra. */
                Vector3f nz = modelEye.transformDirection(0f, 0f, 1f, new Vector3f());
                float nzLen = nz.length();
                // This is the absolute cosine between the model Z axis and the view axis: 1 when
                // the model's Z plane faces the eye, 0 when it is edge-on. A degenerate matrix
                // falls back to 1.
                snapPlaneFacing = (nzLen > 1e-6f) ? Math.abs(nz.z() / nzLen) : 1f;
                snapItemEyeZ = itemEyeZ;
                snapValid = true;
            } else {
                snapValid = false;
            }
            storeSlot(mainHand);
        } catch (Throwable t) {
            // Any failure empties the mask for this hand rather than keeping a stale one.
            filled = 0; clearSlot(mainHand);
        } finally {
            // The default framebuffer is rebound whichever path was taken.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            Minecraft.getInstance().gameRenderer.mainRenderTarget();
        }
    }

    /* ---------------------------------------------------------------- spawn sur le masque */

    /* Dernier point tiré par {@link #sampleForSpawn}, en repère modèle. */
    private static float pendingMx, pendingMy, pendingMz;
    private static boolean pendingValid = false;

    /**
     * Tire un pixel du masque de la main et le rétro-projette en repère modèle.
     * Sans profondeur mesurée, la profondeur est interpolée entre le plan Z=0.5 du
     * modèle et celle du centre de l'item. Le point est ramené à
     * {@link #MODEL_RADIUS} du centre. Le résultat se récupère par
     * {@link #consumePending}.
     */
    public static boolean sampleForSpawn(RandomSource rng, boolean mainHand) {
        pendingValid = false;
        Slot t = slot(mainHand);
        if (!t.valid || t.filled < MIN_COMP_PX) return false;
        // Cells are drawn uniformly, so larger on-screen areas get proportionally more spawns.
        int i = rng.nextInt(t.filled);
        float sx = t.ndcX[i];
        float sy = t.ndcY[i];
        float ez = t.eyeZ[i];
        if (Float.isNaN(ez)) {
            float ezFlat = t.itemEyeZ;
            float ezMix = ezFlat;
            // The eye ray through this pixel is -ez * (a, b, -1) = ez * (-a, -b, 1). Taking it to
            // model space and solving camModelZ + ez * dir.z = 0.5 gives the eye depth where the
            // ray meets the model plane Z = 0.5.
            float a = sx / t.projM00;
            float b = sy / t.projM11;
            Vector3f dir = t.invModelEye.transformDirection(-a, -b, 1f, new Vector3f());
            if (Math.abs(dir.z()) > 0.0001f) {
                float ezPlane = (0.5f - t.camModelZ) / dir.z();
                if (ezPlane < -0.02f && ezPlane > -32f) {
                    // The blend is weighted by how directly that plane faces the eye. With
                    // planeFacing 0.8, ezPlane -0.6 and ezFlat -0.5 it gives -0.58.
                    ezMix = t.planeFacing * ezPlane + (1f - t.planeFacing) * ezFlat;
                }
            }
            ez = ezMix;
        }
        // This inverts the projection used in capture: x_eye = ndc * -z / m00.
        float ex = sx * -ez / t.projM00;
        float ey = sy * -ez / t.projM11;
        Vector3f mp = t.invModelEye.transformPosition(ex, ey, ez, new Vector3f());
        float dcx = mp.x() - 0.5f;
        float dcy = mp.y() - 0.5f;
        float dcz = mp.z() - 0.5f;
        float dCenter2 = dcx * dcx + dcy * dcy + dcz * dcz;
        // Points farther than MODEL_RADIUS from the center (0.5, 0.5, 0.5) are pulled back onto
        // that sphere along the same direction. At distance 5, s = 0.5.
        if (dCenter2 > MODEL_RADIUS * MODEL_RADIUS) {
            float s = MODEL_RADIUS / (float) Math.sqrt(dCenter2);
            pendingMx = 0.5f + dcx * s;
            pendingMy = 0.5f + dcy * s;
            pendingMz = 0.5f + dcz * s;
        } else {
            pendingMx = mp.x();
            pendingMy = mp.y();
            pendingMz = mp.z();
        }
        // The point stays pending until consumePending or clearPending. A new draw overwrites it,
        // and a failed draw clears it at the start.
        pendingValid = true;
        return true;
    }

    /** Vrai si un masque est exploitable et que le point NDC n'est proche d'aucun. */
    public static boolean isFarFromMask(float ndcX, float ndcY) {
        // With no usable mask in either hand, nothing counts as far, so callers keep every point.
        if (!rbUsable(SLOT_MAIN) && !rbUsable(SLOT_OFF)) return false;
        return !rbNearAny(ndcX, ndcY);
    }

    private static boolean rbUsable(Slot t) {
        return t.valid && t.filled >= MIN_COMP_PX;
    }

    private static boolean rbNearAny(float ndcX, float ndcY) {
        return rbNear(SLOT_MAIN, ndcX, ndcY) || rbNear(SLOT_OFF, ndcX, ndcY);
    }

    /** Vrai si un pixel plein du slot se trouve dans un carré de 16 cellules autour du point. */
    private static boolean rbNear(Slot t, float ndcX, float ndcY) {
        if (!rbUsable(t)) return false;
        // Points well off screen are never near.
        if (ndcX < -1.3f || ndcX > 1.3f || ndcY < -1.3f || ndcY > 1.3f) return false;
        // This maps NDC to a grid index. With R = 16 the window spans up to 33 by 33 cells, about
        // 0.2 NDC horizontally and 0.36 vertically on each side.
        int gx = Math.round((ndcX * 0.5f + 0.5f) * GW);
        int gy = Math.round((ndcY * 0.5f + 0.5f) * GH);
        int R = 16;
        int x0 = Math.max(0, gx - R);
        int x1 = Math.min(GW - 1, gx + R);
        int y0 = Math.max(0, gy - R);
        int y1 = Math.min(GH - 1, gy + R);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (t.occ[y * GW + x]) return true;
            }
        }
        return false;
    }

    /** Dessine les pixels de la capture courante à l'écran (débogage). */
    public static void debugRender(GuiGraphicsExtractor gg, int screenW, int screenH) {
        // This reads the shared scratch, so it shows the latest capture of whichever hand was
        // captured last.
        if (!snapValid || filled < MIN_COMP_PX) return;
        for (int i = 0; i < filled; i++) {
            int sx = Math.round((CELL_NDC_X[i] * 0.5f + 0.5f) * screenW);
            // Screen y grows downward, so NDC y is flipped.
            int sy = Math.round((0.5f - CELL_NDC_Y[i] * 0.5f) * screenH);
            gg.fill(sx - 1, sy - 1, sx + 1, sy + 1, 0x9033FF33);
        }
    }

    /* ---------------------------------------------------------------- Rétro sur l'item 3D */

    /**
     * Dit si la rétro-projection s'applique au modèle {@code base}. Faux pour
     * {@code null} et pour un modèle généré à plat.
     */
    public static boolean needsDeproject(List<BakedQuad> base) {
        // An empty list is not treated as a generated plate, so it counts as needing deprojection.
        if (base == null) return false;
        if (base != null && !base.isEmpty() && ModelQuads.isGeneratedPlate(base)) return false;
        return true;
    }

    /** Oublie le point tiré précédemment. */
    public static void clearPending() { pendingValid = false; }

    /**
     * Récupère le point tiré par {@link #sampleForSpawn} et le consomme.
     *
     * @param out reçoit {@code x,y,z} du point ; non modifié si {@code false}.
     */
    public static boolean consumePending(float[] out) {
        // A point is handed out only once. out needs at least 3 entries.
        if (!pendingValid) return false;
        out[0] = pendingMx;
        out[1] = pendingMy;
        out[2] = pendingMz;
        pendingValid = false;
        return true;
    }


    /**
     * Relecture asynchrone d'une texture via un {@link GpuBuffer} de copie.
     * <p>
     * {@link #request(GpuTexture)} poste une copie GPU (texture → buffer) ; à sa
     * fin, un buffer est publié dans {@link #ready}, que {@link #take()} renvoie
     * lors d'une capture suivante.
     */
    private static final class ReadbackGrid {
        /**
         * Only one copy per grid is in flight at a time. Requests made meanwhile are dropped, so
         * take() can return data several frames old.
         */
        private final String label;
        private final int bytes;
        private GpuBuffer buffer;
        /**
         * These fields are volatile so values written from the copy callback are seen by the
         * capturing thread.
         */
        private volatile ByteBuffer ready;
        private volatile boolean inFlight;

        ReadbackGrid(String label, int bytes) {
            this.label = label;
            this.bytes = bytes;
        }

        /** Renvoie le dernier buffer publié (curseur remis à zéro), ou {@code null} si aucun. */
        ByteBuffer take() {
            ByteBuffer b = ready;
            if (b != null) b.rewind();
            return b;
        }

        /** Poste une copie de {@code texture} dans le buffer réutilisable, sauf si une copie est en cours. */
        void request(GpuTexture texture) {
            // A null texture or a copy still running skips this request silently.
            if (texture == null || inFlight) return;
            try {
                if (buffer == null) {
                    buffer = RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, bytes);
                }
                inFlight = true;
                RenderSystem.getDevice().createCommandEncoder()
                        .copyTextureToBuffer(texture, buffer, 0L, () -> {
                            try {
                                // A fresh buffer is allocated per completion, so the one already
                                // handed out by take() is never written again.
                                ByteBuffer dst = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
                                try (GpuBuffer.MappedView view = RenderSystem.getDevice().createCommandEncoder().mapBuffer(buffer, true, false)) {
                                    dst.put(view.data());
                                }
                                // flip sets the limit to the number of bytes copied.
                                dst.flip();
                                ready = dst;
                            } finally {
                                // The flag is cleared even if mapping throws; otherwise every
                                // later request would be skipped.
                                inFlight = false;
                            }
                        }, 0);
            } catch (Throwable t) {
                // Posting failed, so no callback will clear the flag.
                inFlight = false;
                CytaDor.LOGGER.warn("AS-Outline: relecture de la grille echouee: {}", t.toString());
            }
        }
    }
}

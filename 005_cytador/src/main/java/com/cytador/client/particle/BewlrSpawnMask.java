package com.cytador.client.particle;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Masque de spawn issu du rendu réel du BEWLR, échantillonné dans l'espace
 * écran de la main.
 *
 * <p>Flux :
 * <ol>
 *   <li>{@link #capture} : lit la couche alpha du FB isolé (main/off-hand)
 *       en mémoire CPU, construit la grille des cellules couvertes
 *       (alpha &gt; seuil) et leurs profondeurs.</li>
 *   <li>{@link #sampleForSpawn} : tire UNE cellule au hasard dans la grille,
 *       lit sa profondeur, calcule sa position 3D dans le repère du modèle
 *       via {@code invModelEye}.</li>
 * </ol>
 */
public final class BewlrSpawnMask {

    // Lecture GPU->CPU différée via deux PBO en ALTERNANCE (ping-pong) : à
    // chaque image on écrit dans un PBO et on lit celui écrit à l'image
    // précédente. Chaque main a SON anneau.
    //
    // La matrice modelEye/handProj de l'image d'écriture est stockée à côté
    // de son PBO : l'image lue date d'une image, il faut l'inverser avec SA
    // matrice, pas la courante.
    private static final int RB_ANNEAU = 2;

    /**
     * Index 0 is the main hand and 1 the off-hand, as chosen in capture(); the second index is the
     * ring slot, 0 or 1.
     */
    private static final int[][] RB_PBO = new int[2][RB_ANNEAU];
    // Second anneau pour la couche de PROFONDEUR colorisée (PBO RGBA, lus
    // juste derrière la couche alpha sur la même image).
    private static final int[][] RB_PBO_PROF = new int[2][RB_ANNEAU];
    /**
     * Whether the depth PBO of that slot was really written on its frame, so the read phase never
     * maps a depth buffer that got no glReadPixels.
     */
    private static final boolean[][] RB_A_PROF = new boolean[2][RB_ANNEAU];
    private static final Matrix4f[][] RB_MODEL_EYE = new Matrix4f[2][RB_ANNEAU];
    private static final Matrix4f[][] RB_HAND_PROJ = new Matrix4f[2][RB_ANNEAU];
    private static final boolean[][] RB_PRET = new boolean[2][RB_ANNEAU];
    private static final int[] RB_INDEX = new int[2];

    /** Interrupteur (par défaut ON) — {@code false} revient au readback
     *  synchrone. */
    public static volatile boolean rbLectureDifferee = true;

    /**
     * Interrupteur de la couche de PROFONDEUR colorisée par shader (mode
     * différé) — {@code false} laisse les cellules sans profondeur lue.
     */
    public static volatile boolean rbProfondeurParPixel = true;

    private static final Object[] RB_DERNIER_ITEM = new Object[2];
    // Jeton posé par tick ; la première image qui le consomme reste autorisée
    // jusqu'à finImage().
    private static volatile boolean rbJetonTick = false;
    /**
     * Called once per tick; it only arms the token and does not itself allow a capture.
     */
    public static void demanderCapture() { rbJetonTick = true; }
    /**
     * The first call after a tick turns the token into permission for the rest of the frame, so
     * both hands can capture in the same frame while later frames of that tick are refused.
     */
    public static boolean captureAutorisee() {
        if (rbJetonTick) { rbJetonTick = false; rbAutoriseCetteImage = true; }
        return rbAutoriseCetteImage;
    }
    /**
     * Must be called at frame end; otherwise one token would keep captures allowed indefinitely.
     */
    public static void finImage() { rbAutoriseCetteImage = false; }
    private static volatile boolean rbAutoriseCetteImage = false;

    /**
     * 160×90 keeps a 16:9 ratio, giving 14400 cells; every per-cell array and buffer is sized from
     * these two values.
     */
    private static final int GRID_W = 160;
    private static final int GRID_H = 90;
    /** Au-dessus de ce seuil alpha (0-255), la cellule est considérée
     *  "couverte" par le modèle. Petite marge contre l'antialiasing. */
    private static final int ALPHA_THRESHOLD = 16;
    /** Taille minimale (en cellules) d'une composante ou d'un masque pour
     *  faire foi. */
    private static final int MIN_FILLED = 6;
    /** Écart de PROFONDEUR maximal (unités ModelEye) accepté entre une
     *  cellule et le centre du modèle. */
    private static final float DEPTH_LIMIT = 2.5F;

    private static RenderTarget readbackFb;
    private static ByteBuffer pixels;
    /** Lecture de la couche Z du FB isolé en mode synchrone. */
    private static RenderTarget readbackDepthFb;
    private static FloatBuffer depthPixels;

    // ── Scratch alloués UNE fois ; tout est rebâti à CHAQUE capture(). ──
    private static final boolean[] OCC = new boolean[GRID_W * GRID_H];
    /** Étiquette de composante par cellule (0 = vide) + pile d'inondation. */
    private static final int[] COMP_LABEL = new int[GRID_W * GRID_H];
    /**
     * Each cell is labelled when it is pushed, so it is pushed at most once and a stack of one
     * entry per cell cannot overflow.
     */
    private static final int[] COMP_STACK = new int[GRID_W * GRID_H];
    /** Centroïde de chaque composante, en CELLULES (pas en NDC) : sommes
     *  des coordonnées et effectif, indexés par étiquette. */
    private static final long[] rbCompSumX = new long[GRID_W * GRID_H + 1];
    private static final long[] rbCompSumY = new long[GRID_W * GRID_H + 1];
    private static final int[] rbCompN = new int[GRID_W * GRID_H + 1];
    private static final float[] CELL_NDC_X = new float[GRID_W * GRID_H];
    private static final float[] CELL_NDC_Y = new float[GRID_W * GRID_H];
    /** Profondeur (Z ModelEye) de chaque cellule couverte — Float.NaN si le
     *  garde de profondeur a REJETÉ le texel : on garde la cellule et on
     *  retombera sur le plan de la main au spawn. */
    private static final float[] CELL_EYE_Z = new float[GRID_W * GRID_H];
    private static int filled = 0;
    private static final Matrix4f SNAP_INV_MODELEYE = new Matrix4f();
    /** Termes m00/m11 de la projection de la main au readback. */
    private static float snapProjM00, snapProjM11;
    /** Z œil du centre du modèle au readback. */
    private static float snapItemEyeZ;
    /** Z MODÈLE de l'œil (origine ModelEye ramenée dans le repère modèle). */
    private static float snapCamModelZ;
    /** Facing (|cos| ∈ [0,1]) du plan de la main vs l'axe de vue : 1 main plate,
     *  0 main de profil. Graduation de l'ancrage 3D. */
    private static float snapPlaneFacing;
    private static boolean snapValid = false;
    /** Point de spawn en attente, en repère modèle. */
    private static float pendingMx;
    private static float pendingMy;
    private static float pendingMz;
    private static boolean pendingValid = false;

    /**
     * Frozen copy of one hand's mask; sampling and proximity tests read only slots, never the
     * scratch arrays that the next capture() rebuilds.
     */
    private static final class Slot {
        final boolean[] occ = new boolean[GRID_W * GRID_H];
        final float[] ndcX = new float[GRID_W * GRID_H];
        final float[] ndcY = new float[GRID_W * GRID_H];
        final float[] eyeZ = new float[GRID_W * GRID_H];
        final Matrix4f invModelEye = new Matrix4f();
        int filled = 0;
        float projM00, projM11, itemEyeZ, camModelZ, planeFacing;
        boolean valid = false;
    }
    /**
     * Un slot PAR main : la seconde main n'écrase pas le masque que la
     * première vient de produire.
     */
    private static final Slot SLOT_MAIN = new Slot();
    private static final Slot SLOT_OFF = new Slot();

    /** Rayon du corps 3D (autour du centre du modèle) dans lequel les points
     *  de spawn sont ramenés. */
    private static final float MODEL_RADIUS = 2.5F;
    /**
     * Distance NDC maximale entre le centroïde d'une composante et le centre
     * projeté de l'item pour que la composante soit retenue.
     */
    private static final float RAYON_NDC = 0.45F;

    private static Slot slot(boolean mainHand) { return mainHand ? SLOT_MAIN : SLOT_OFF; }

    /** Copie le masque courant dans le slot de la main, sur place, sans
     *  allocation. */
    private static void storeSlot(boolean mainHand) {
        Slot t = slot(mainHand);
        System.arraycopy(OCC, 0, t.occ, 0, OCC.length);
        System.arraycopy(CELL_NDC_X, 0, t.ndcX, 0, CELL_NDC_X.length);
        System.arraycopy(CELL_NDC_Y, 0, t.ndcY, 0, CELL_NDC_Y.length);
        System.arraycopy(CELL_EYE_Z, 0, t.eyeZ, 0, CELL_EYE_Z.length);
        t.invModelEye.set(SNAP_INV_MODELEYE);
        t.filled = filled;
        t.projM00 = snapProjM00; t.projM11 = snapProjM11; t.itemEyeZ = snapItemEyeZ; t.camModelZ = snapCamModelZ; t.planeFacing = snapPlaneFacing; t.valid = snapValid;
    }

    /** Invalide le masque de la main : une main vide ne ressort plus un
     *  vieux masque. */
    public static void clearSlot(boolean mainHand) { Slot t = slot(mainHand); t.valid = false; t.filled = 0; }

    private BewlrSpawnMask() {}

    /**
     * Lit le FB isolé et reconstruit la grille de cellules couvertes + leurs
     * profondeurs. {@code mainHand} identifie la main (slot/anneau PBO
     * séparés).
     */
    public static void capture(OutlineFramebuffer fb, Matrix4f modelEye, Matrix4f handProj, boolean mainHand) {
        // Without both matrices no cell can be unprojected, so the hand's mask is dropped rather
        // than left stale.
        if (modelEye == null || handProj == null) { filled = 0; clearSlot(mainHand); return; }
        float m00 = handProj.m00();
        float m11 = handProj.m11();
        // m00 and m11 later divide NDC coordinates; near-zero values would throw points toward
        // infinity.
        if (Math.abs(m00) < 0.05f || Math.abs(m11) < 0.05f) { filled = 0; clearSlot(mainHand); return; }
        try {
            RenderTarget src = fb.getTarget();
            // A framebuffer id of 0 or less means the target has not been created yet.
            if (src == null || src.frameBufferId <= 0) { filled = 0; clearSlot(mainHand); return; }

            if (readbackFb == null) {
                readbackFb = new TextureTarget(GRID_W, GRID_H, false, Minecraft.ON_OSX);
                // Linéaire : on moyenne la couverture de cellule (antialiasing
                // du FB source) au lieu de juger en NEAREST sur un seul texel.
                readbackFb.setFilterMode(GL11.GL_LINEAR);
                // 4 bytes per RGBA cell, 57600 bytes in all.
                pixels = BufferUtils.createByteBuffer(GRID_W * GRID_H * 4);
            }
            if (readbackDepthFb == null) {
                // Cible avec profondeur pour le blit depth→depth du mode synchrone.
                readbackDepthFb = new TextureTarget(GRID_W, GRID_H, true, Minecraft.ON_OSX);
                // Depth blits only allow NEAREST filtering in OpenGL.
                readbackDepthFb.setFilterMode(GL11.GL_NEAREST);
                depthPixels = BufferUtils.createFloatBuffer(GRID_W * GRID_H);
            }

            // (0) Réduit la couleur du FB isolé à la grille GRID_W×GRID_H.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, src.frameBufferId);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readbackFb.frameBufferId);
            long rbT = PerfProbe.start();
            // Linear filtering averages the source alpha over each cell, so a cell's coverage
            // reflects its whole area rather than a single texel.
            GL30.glBlitFramebuffer(0, 0, src.width, src.height,
                    0, 0, GRID_W, GRID_H,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            PerfProbe.end(PerfProbe.Slot.SPAWN_BLIT, rbT);
            rbT = PerfProbe.start();
            // FB LU : readbackFb — les glReadPixels qui suivent le réclament.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readbackFb.frameBufferId);

            int rbMain = mainHand ? 0 : 1;
            LocalPlayer rbJoueur = Minecraft.getInstance().player;
            Object rbItem = rbJoueur == null ? null
                    : (mainHand ? rbJoueur.getMainHandItem() : rbJoueur.getOffhandItem()).getItem();
            // Items are compared by identity; a switch discards both ring frames, since they show
            // the previous item.
            if (RB_DERNIER_ITEM[rbMain] != rbItem) {
                RB_DERNIER_ITEM[rbMain] = rbItem;
                // Changement d'item : les images en attente dans l'anneau ne valent plus.
                RB_PRET[rbMain][0] = false;
                RB_PRET[rbMain][1] = false;
            }
            boolean haveDepth = false;
            RenderTarget ourFb = fb != null ? fb.getTarget() : null;
            if (rbLectureDifferee) {
                int rbOctets = GRID_W * GRID_H * 4;
                // On écrit dans le PBO courant et on relit celui de l'image précédente.
                int rbEcrit = RB_INDEX[rbMain];
                // With two slots, the slot read now is the one written on the previous frame, and
                // it is written again next frame.
                int rbLu = (rbEcrit + 1) % RB_ANNEAU;
                if (RB_PBO[rbMain][rbEcrit] == 0) {
                    RB_PBO[rbMain][rbEcrit] = GL15.glGenBuffers();
                    GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, RB_PBO[rbMain][rbEcrit]);
                    GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, rbOctets, GL15.GL_STREAM_READ);
                    RB_PBO_PROF[rbMain][rbEcrit] = GL15.glGenBuffers();
                    GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, RB_PBO_PROF[rbMain][rbEcrit]);
                    GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, rbOctets, GL15.GL_STREAM_READ);
                }
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, RB_PBO[rbMain][rbEcrit]);
                GL11.glReadPixels(0, 0, GRID_W, GRID_H, GL11.GL_RGBA,
                        GL11.GL_UNSIGNED_BYTE, 0L);
                PerfProbe.end(PerfProbe.Slot.SPAWN_LIRE, rbT);
                rbT = PerfProbe.start();
                // Profondeur : un shader convertit la texture de profondeur du FB
                // isolé en couleur RGBA, lue ensuite dans le second PBO.
                boolean rbProfDemandee = false;
                if (rbProfondeurParPixel && ourFb != null && ourFb.frameBufferId > 0) {
                    GlProgram rbProg = PostShaders.depthToColor();
                    if (rbProg != null) {
                        DepthColorFramebuffer rbCible = DepthColorFramebuffer.get(GRID_W, GRID_H);
                        // The pack buffer is unbound while the shader pass runs and is rebound
                        // only for its own glReadPixels.
                        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
                        // Cleared first so texels the quad does not cover hold no depth from an
                        // earlier frame.
                        rbCible.getTarget().clear(Minecraft.ON_OSX);
                        rbCible.getTarget().bindWrite(true);
                        // Écriture pure : blend et test de profondeur coupés.
                        RenderSystem.disableBlend();
                        RenderSystem.disableDepthTest();
                        rbProg.use();
                        // Texture unit 0 gets the depth attachment of the isolated framebuffer.
                        rbProg.sampler("Sampler0", 0, ourFb.getDepthTextureId());
                        ScreenQuad.draw();
                        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,
                                rbCible.getTarget().frameBufferId);
                        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, RB_PBO_PROF[rbMain][rbEcrit]);
                        GL11.glReadPixels(0, 0, GRID_W, GRID_H, GL11.GL_RGBA,
                                GL11.GL_UNSIGNED_BYTE, 0L);
                        rbProfDemandee = true;
                    }
                }
                // The matrices are copied because the caller's instances can change before this
                // slot is read one frame later.
                RB_MODEL_EYE[rbMain][rbEcrit] = new Matrix4f(modelEye);
                RB_HAND_PROJ[rbMain][rbEcrit] = new Matrix4f(handProj);
                RB_A_PROF[rbMain][rbEcrit] = rbProfDemandee;
                RB_PRET[rbMain][rbEcrit] = true;
                // The slot read now becomes the write slot of the next frame.
                RB_INDEX[rbMain] = rbLu;
                // Aucune image prête à relire : pas de masque cette fois.
                if (!RB_PRET[rbMain][rbLu]) {
                    GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
                    PerfProbe.end(PerfProbe.Slot.SPAWN_PROF, rbT);
                    filled = 0;
                    return;
                }
                // Relecture du PBO écrit à l'image précédente.
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, RB_PBO[rbMain][rbLu]);
                ByteBuffer rbSrc = GL30.glMapBufferRange(
                        GL21.GL_PIXEL_PACK_BUFFER, 0, rbOctets, GL30.GL_MAP_READ_BIT);
                pixels.clear();
                // If mapping fails, pixels stays empty after flip, so the alpha loop throws and
                // the catch clears this hand's slot.
                if (rbSrc != null) pixels.put(rbSrc);
                pixels.flip();
                // The mapped memory is invalid once unmapped, hence the copy into pixels first.
                GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
                if (RB_A_PROF[rbMain][rbLu]) {
                    GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, RB_PBO_PROF[rbMain][rbLu]);
                    ByteBuffer rbSrcP = GL30.glMapBufferRange(
                            GL21.GL_PIXEL_PACK_BUFFER, 0, rbOctets, GL30.GL_MAP_READ_BIT);
                    depthPixels.clear();
                    if (rbSrcP != null) {
                        // Décodage de la profondeur répartie sur R, G et B.
                        int rbN = Math.min(rbSrcP.remaining() / 4, GRID_W * GRID_H);
                        for (int rbI = 0; rbI < rbN; rbI++) {
                            int rbO = rbI * 4;
                            float rbR = (rbSrcP.get(rbO) & 0xFF) / 255.0f;
                            float rbG = (rbSrcP.get(rbO + 1) & 0xFF) / 255.0f;
                            float rbB = (rbSrcP.get(rbO + 2) & 0xFF) / 255.0f;
                            // R holds the coarse part and G and B successively finer parts, each
                            // weighted 1/255 of the previous one (65025 = 255²).
                            depthPixels.put(rbR + rbG / 255.0f + rbB / 65025.0f);
                        }
                    }
                    depthPixels.flip();
                    GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
                    haveDepth = true;
                }
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
                // The frame just read was drawn with the matrices stored beside it; all
                // unprojection below must use those.
                modelEye = RB_MODEL_EYE[rbMain][rbLu];
                handProj = RB_HAND_PROJ[rbMain][rbLu];
                PerfProbe.end(PerfProbe.Slot.SPAWN_PROF, rbT);
            } else {
                pixels.clear();
                GL11.glReadPixels(0, 0, GRID_W, GRID_H, GL11.GL_RGBA,
                        GL11.GL_UNSIGNED_BYTE, pixels);
                PerfProbe.end(PerfProbe.Slot.SPAWN_LIRE, rbT);

                // --- (0b) Lit la couche Z du FB isolé. On copie depth→depth via une 2e
                // target (readbackDepthFb) car le FB de lecture couleur n'a pas
                // d'attachement de profondeur.
                rbT = PerfProbe.start();
                if (ourFb != null && ourFb.frameBufferId > 0) {
                    GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, ourFb.frameBufferId);
                    GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readbackDepthFb.frameBufferId);
                    // The color readback target has no depth attachment, so depth goes to its own
                    // target of the same grid size.
                    GL30.glBlitFramebuffer(0, 0, ourFb.width, ourFb.height,
                            0, 0, GRID_W, GRID_H,
                            GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                    GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readbackDepthFb.frameBufferId);
                    depthPixels.clear();
                    GL11.glReadPixels(0, 0, GRID_W, GRID_H, GL11.GL_DEPTH_COMPONENT,
                            GL11.GL_FLOAT, depthPixels);
                    haveDepth = true;
                }
                PerfProbe.end(PerfProbe.Slot.SPAWN_PROF, rbT);
            }

            // Correction d'échelle de la prof de la main :
            float zScale = 1.0f;

            // Termes de projection pour linéariser la profondeur lue.
            float pm22 = handProj.m22() * zScale;
            float pm32 = handProj.m32() * zScale;
            // Prof du centre du MODÈLE, en Z ModelEye (sert au garde de profondeur).
            float centerZ = modelEye.transformPosition(0.5f, 0.5f, 0.5f, new Vector3f()).z();
            // The center is kept at least 0.05 in front of the eye so the depth guard and
            // divisions by -z stay finite.
            if (centerZ > -0.05f) centerZ = -0.05f; // robustesse : jamais derrière/plan œil

            // --- (c) Binarise l'alpha ---
            final int total = GRID_W * GRID_H;
            for (int i = 0; i < total; i++) {
                // Byte 3 of each RGBA cell is alpha; the mask reads nothing else from the color
                // buffer.
                int a = pixels.get(i * 4 + 3) & 0xFF;
                OCC[i] = a > ALPHA_THRESHOLD;
            }

            // --- (c') Clusterisation : composantes 8-connexes des cellules couvertes.
            long rbTcc = PerfProbe.start();
            // Labels from the previous capture must be gone, because 0 marks an unvisited cell.
            Arrays.fill(COMP_LABEL, 0, COMP_LABEL.length, 0);
            int curLabel = 0;
            int bestComp = 0;
            int bestSize = 0;
            for (int i = 0; i < total; i++) {
                if (!OCC[i] || COMP_LABEL[i] != 0) continue;
                curLabel++;
                int sp = 0;
                COMP_STACK[sp++] = i;
                // Labelling at push time, not pop time, keeps a cell from entering the stack twice
                // through different neighbours.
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
                // Size only matters when there are no components; the centroid pass below replaces
                // this choice whenever one exists.
                if (size > bestSize) { bestSize = size; bestComp = curLabel; }
                // The sum arrays are reused across captures, so each label's sums are reset as it
                // is created.
                rbCompSumX[curLabel] = 0;
                rbCompSumY[curLabel] = 0;
                rbCompN[curLabel] = 0;
            }
            PerfProbe.end(PerfProbe.Slot.SPAWN_CC, rbTcc);
            // La composante retenue est la plus proche du centre projeté de
            // l'item, pas la plus grande.
            modelEye.invert(SNAP_INV_MODELEYE);
            if (curLabel > 0) {
                // Centroïde de chaque composante.
                for (int i = 0; i < total; i++) {
                    int lab = COMP_LABEL[i];
                    if (lab == 0) continue;
                    rbCompSumX[lab] += i % GRID_W;
                    rbCompSumY[lab] += i / GRID_W;
                    rbCompN[lab]++;
                }
                // Centre du modèle projeté en NDC.
                Vector3f rbCtr = modelEye.transformPosition(0.5f, 0.5f, 0.5f, new Vector3f());
                float rbCz = Math.min(rbCtr.z(), -0.05f);
                // Pinhole projection of the model center, x·m00/−z; e.g. x=0.2, m00=1.5, z=−1
                // gives NDC 0.3.
                float rbItemNdcX = rbCtr.x() * m00 / -rbCz;
                float rbItemNdcY = rbCtr.y() * m11 / -rbCz;
                float bestDist = Float.MAX_VALUE;
                int bestByHand = 0;
                    for (int lab = 1; lab <= curLabel; lab++) {
                        // Rejet des micro-composantes.
                        if (rbCompN[lab] < MIN_FILLED) continue;
                        // Centroid cell to NDC: +0.5 takes the cell center, so a centroid at
                        // column 79.5 lands on 0. Row 0 is the bottom row, matching NDC y = −1.
                        float cx = (rbCompSumX[lab] / (float) rbCompN[lab] + 0.5f) / GRID_W * 2f - 1f;
                        float cy = (rbCompSumY[lab] / (float) rbCompN[lab] + 0.5f) / GRID_H * 2f - 1f;
                        float dx = cx - rbItemNdcX, dy = cy - rbItemNdcY;
                        float d = dx * dx + dy * dy;
                        if (d < bestDist) { bestDist = d; bestByHand = lab; }
                    }
                // Composante retenue seulement si son centroïde est à moins de
                // RAYON_NDC du centre projeté.
                if (bestByHand != 0 && bestDist <= RAYON_NDC * RAYON_NDC) bestComp = bestByHand;
                else                 bestComp = 0; // pas de corps clair trouvé
            }

            // --- (d) cellules de la composante retenue + garde de profondeur.
            int n = 0;
            if (bestComp != 0) {
                for (int py = 0; py < GRID_H; py++) {
                    for (int px = 0; px < GRID_W; px++) {
                        int idx = py * GRID_W + px;
                        if (COMP_LABEL[idx] != bestComp) continue;

                        // Cells are packed from index 0, so only the first n entries are
                        // meaningful; later entries keep older values.
                        CELL_NDC_X[n] = (px + 0.5f) / GRID_W * 2f - 1f;
                        CELL_NDC_Y[n] = (py + 0.5f) / GRID_H * 2f - 1f;

                        float ez = Float.NaN;
                        if (haveDepth) {
                            // The depth grid has the same size and bottom-up order as the color
                            // grid, so the same index addresses both.
                            float wd = depthPixels.get(idx); // 0 = plus proche
                            // Depth at or near 1 is the cleared background, with no geometry to
                            // place a point on.
                            if (wd < 0.9999f) {
                                // Window depth [0,1] maps to NDC [−1,1], then z = −m32 / (ndcZ +
                                // m22) inverts the perspective divide. With m22=−1 and m32=−0.1,
                                // wd=0.9 gives ndcZ=0.8, denom=−0.2, z=−0.5.
                                float ndcZ = 2f * wd - 1f;
                                float denom = ndcZ + pm22;
                                if (Math.abs(denom) > 1e-6f) {
                                    float z = (-pm32) / denom;
                                    // Garde de proximité : rejette la géométrie
                                    // étrangère ou trop loin du centre du modèle.
                                    if (z < -0.02f && z > -32f && Math.abs(z - centerZ) <= DEPTH_LIMIT) {
                                        ez = z;
                                    }
                                }
                            }
                        }
                        CELL_EYE_Z[n] = ez; // NaN si le garde a rejeté / pas de profondeur
                        n++;
                    }
                }
            }

            // --- (e) commit ---
            filled = (n >= MIN_FILLED) ? n : 0;
            if (filled > 0) {
                modelEye.invert(SNAP_INV_MODELEYE);
                snapProjM00 = m00;
                snapProjM11 = m11;
                // Z modèle de l'œil : l'origine ModelEye ramenée en repère modèle.
                snapCamModelZ = SNAP_INV_MODELEYE.transformPosition(0, 0, 0, new Vector3f()).z();
                // |+Z_modèle→ViewEye|/|...| : ≈1 main plate vs l'axe, ≈0 main de profil.
                Vector3f nz = modelEye.transformDirection(0, 0, 1, new Vector3f());
                float nzLen = nz.length();
                // A degenerate axis defaults to facing 1, which favors the plane intersection
                // during sampling.
                snapPlaneFacing = nzLen > 1e-6f ? Math.abs(nz.z() / nzLen) : 1f;
                snapItemEyeZ = centerZ;
                snapValid = true;
            }
            else snapValid = false;
            // Stored even when invalid, so a failed capture also replaces the hand's earlier mask.
            storeSlot(mainHand);
        } catch (Throwable t) {
            filled = 0;
            clearSlot(mainHand);
            return;
        } finally {
            // Quoi qu'il arrive, le FB écran est relié : un readback raté
            // doit laisser la scène se dessiner.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
            if (main != null) main.bindWrite(true);
        }
    }

    /**
     * Tire une cellule du masque de la main et pose le point 3D correspondant
     * (repère modèle) dans {@code pending*}, à récupérer par
     * {@link #consumePending}. {@code mainHand} choisit le masque de CETTE main.
     */
    public static boolean sampleForSpawn(RandomSource rng, boolean mainHand) {
        pendingValid = false; // un point précédent ne survit pas au tirage
        Slot t = slot(mainHand);
        // A missing or too small mask yields no point, and any earlier point has just been
        // invalidated.
        if (!t.valid || t.filled < MIN_FILLED) return false; // masque périmé/absent
        int i = rng.nextInt(t.filled);

        float sx = t.ndcX[i];
        float sy = t.ndcY[i];
        float ez = t.eyeZ[i];
        if (Float.isNaN(ez)) {
            // Pas de profondeur lue : repli sur le plan de la main, gradué
            // par son orientation (plate = plan intersecté, profil = centre).
            float ezFlat = t.itemEyeZ;
            float ezMix = ezFlat;
            // Intersection analytique du rayon NDC avec le plan z = 0.5 du modèle.
            float a = sx / t.projM00;
            float b = sy / t.projM11;
            Vector3f dir = t.invModelEye.transformDirection(-a, -b, 1f, new Vector3f());
            if (Math.abs(dir.z()) > 1e-4f) {
                // Solves camModelZ + t·dir.z = 0.5, so t is the eye z where the ray meets the
                // model plane z = 0.5.
                float ezPlane = (0.5f - t.camModelZ) / dir.z();
                if (ezPlane < -0.02f && ezPlane > -32f) {
                    // Blends by facing; at facing 0.8 the result is 0.8·plane z + 0.2·center z.
                    ezMix = t.planeFacing * ezPlane + (1f - t.planeFacing) * ezFlat;
                }
            }
            ez = ezMix;
        }
        // Inverts the pinhole projection at the chosen depth, the same formula as the center
        // projection in capture().
        float ex = sx * -ez / t.projM00; // repère œil (inverse de la projection)
        float ey = sy * -ez / t.projM11;
        Vector3f mp = t.invModelEye.transformPosition(ex, ey, ez, new Vector3f());

        // Ramène le point dans la sphère MODEL_RADIUS autour du centre du modèle.
        float dcx = mp.x() - 0.5f, dcy = mp.y() - 0.5f, dcz = mp.z() - 0.5f;
        float dCenter2 = dcx * dcx + dcy * dcy + dcz * dcz;
        if (dCenter2 > MODEL_RADIUS * MODEL_RADIUS) {
            // Scales the offset to the radius: a point 5 units from the center gets s = 0.5 and
            // ends up 2.5 away.
            float s = MODEL_RADIUS / (float) Math.sqrt(dCenter2);
            pendingMx = 0.5f + dcx * s;
            pendingMy = 0.5f + dcy * s;
            pendingMz = 0.5f + dcz * s;
        } else {
            pendingMx = mp.x(); pendingMy = mp.y(); pendingMz = mp.z();
        }
        pendingValid = true;
        return true;
    }

    /** Vrai si le point NDC est loin des masques des deux mains ; faux si
     *  aucun masque n'est utilisable. */
    public static boolean isFarFromMask(float ndcX, float ndcY) {
        // With no usable mask the answer is false, so callers do not treat every point as far.
        if (!rbUsable(SLOT_MAIN) && !rbUsable(SLOT_OFF)) return false;
        return !rbNearAny(ndcX, ndcY);
    }

    private static boolean rbUsable(Slot t) { return t.valid && t.filled >= MIN_FILLED; }

    private static boolean rbNearAny(float ndcX, float ndcY) {
        return rbNear(SLOT_MAIN, ndcX, ndcY) || rbNear(SLOT_OFF, ndcX, ndcY);
    }

    /** Cherche une cellule couverte dans un carré de ±R cellules autour du point. */
    private static boolean rbNear(Slot t, float ndcX, float ndcY) {
        // This tests all covered cells of the slot, not only the component chosen for spawning.
        if (!rbUsable(t)) return false;
        if (ndcX < -1.3f || ndcX > 1.3f || ndcY < -1.3f || ndcY > 1.3f) return false;
        // NDC to grid: (x·0.5 + 0.5)·160, so ndcX = 0 gives column 80.
        int gx = Math.round((ndcX * 0.5f + 0.5f) * GRID_W);
        int gy = Math.round((ndcY * 0.5f + 0.5f) * GRID_H);
        final int R = 16;
        int x0 = Math.max(0, gx - R);
        int x1 = Math.min(GRID_W - 1, gx + R);
        int y0 = Math.max(0, gy - R);
        int y1 = Math.min(GRID_H - 1, gy + R);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (t.occ[y * GRID_W + x]) return true;
            }
        }
        return false;
    }

    /** Dessine les cellules du dernier masque capturé. */
    public static void debugRender(GuiGraphics gg, int screenW, int screenH) {
        if (!snapValid || filled < MIN_FILLED) return;
        for (int i = 0; i < filled; i++) {
            int sx = Math.round((CELL_NDC_X[i] * 0.5f + 0.5f) * screenW);
            // Screen y grows downward while NDC y grows upward, hence the flip.
            int sy = Math.round((0.5f - CELL_NDC_Y[i] * 0.5f) * screenH);
            gg.fill(sx - 1, sy - 1, sx + 1, sy + 1, 0x9033FF33);
        }
    }

    /** Vrai si le modèle est rendu en 3D/custom, directement ou une fois
     *  transformé pour la main droite en première personne. */
    public static boolean needsDeproject(BakedModel base) {
        if (base == null) return false;
        // A model that is already custom or 3D needs no further check.
        if (base.isCustomRenderer() || base.isGui3d()) return true;
        try {
            // The first-person right-hand transform is applied; only a different model returned by
            // it that is 3D or custom counts.
            BakedModel inHand = PlatformHelper.applyItemTransform(base, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                    new PoseStack(), false);
            return inHand != null && inHand != base && (inHand.isGui3d() || inHand.isCustomRenderer());
        } catch (Throwable t) {
            return false;
        }
    }

    public static void clearPending() {
        pendingValid = false;
    }

    /**
     * Sets a point directly, without any mask; consumePending returns it once.
     */
    public static void poserPending(float mx, float my, float mz) {
        pendingMx = mx;
        pendingMy = my;
        pendingMz = mz;
        pendingValid = true;
    }

    /** Copie le point en attente dans {@code out} et le consomme. */
    public static boolean consumePending(float[] out) {
        // Each point is returned only once; out must hold at least three floats.
        if (!pendingValid) return false;
        out[0] = pendingMx;
        out[1] = pendingMy;
        out[2] = pendingMz;
        pendingValid = false;
        return true;
    }
}

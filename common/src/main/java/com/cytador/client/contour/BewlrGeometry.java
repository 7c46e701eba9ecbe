package com.cytador.client.contour;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.ItemReplay;
import com.cytador.client.LightConstants;
import com.cytador.client.RenderTypeTexture;
import com.cytador.client.color.ChameleonColor;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.geom.Occupancy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Captures the geometry an ItemReplay renderer emits for an item without drawing it, and caches it
 * per item and display context in a plain static HashMap.
 */
public final class BewlrGeometry {
    private BewlrGeometry() {
    }

    // Pose de base de la capture en cours ; remise à null au début de chaque capture.
    // Si elle est connue, les poses des modèles lui sont rapportées.
    public static volatile Matrix4f baseCapture;

    /**
     * Holds the original stack, enchantments included, only while capture runs, and is null
     * otherwise; submitModel reads it to attribute sprites and textures to the item.
     */
    private static volatile ItemStack rbItemCapture; // pile en cours de capture (à quel item rattacher la texture sondée)

    /**
     * Vertex cap per capture: vertices past it are dropped, so a capture yields at most 2048
     * quads.
     */
    private static final int MAX_VERTS = 8192;

    // Préfixes de classes de rendu qu'on ne rejoue jamais (aucun pour l'instant).
    private static final String[] UNTRACEABLE = new String[0];

    /**
     * Matched by class-name prefix against UNTRACEABLE; while that array is empty, only a null
     * renderer is refused.
     */
    public static boolean isTraceable(ItemReplay renderer) {
        if (renderer == null) return false;
        String cls = renderer.getClass().getName();
        for (String prefix : UNTRACEABLE) if (cls.startsWith(prefix)) return false;
        return true;
    }

    private record Key(Item item, ItemDisplayContext ctx) {
    }

    // Cache géométrie BEWLR par (item, contexte). La géo est re-capturée à
    // chaque palier et comparée par empreinte : après CONTROLES_STABLES
    // re-captures identiques elle est figée ; si elle change, l'entrée est
    // marquée animée et n'est plus jamais servie figée.
    private static final int CONTROLES_STABLES = 3; // re-captures consécutives identiques avant de figer la géo
    private static final int CONTROLE = 1;          // re-capture tous les CONTROLE appels
    private static final class Entree {
        List<Occupancy.Quad> quads; long empreinte; boolean anime; int restant; int stables; boolean fige; }
    private static final Map<Key, Entree> CACHE = new HashMap<>();

    /**
     * Hashes the list size plus the 12 position floats of each quad (x, y, z of four vertices).
     * UVs and textures are left out, so a texture change alone never marks an entry animated. A
     * null quad adds nothing beyond the size.
     */
    private static long empreinte(List<Occupancy.Quad> quads) {
        long h = 1125899906842597L + quads.size();
        for (Occupancy.Quad q : quads) {
            float[] p = q == null ? null : q.p();
            if (p == null) continue;
            for (int i = 0; i < 12 && i < p.length; i++) h = h * 31 + Float.floatToRawIntBits(p[i]);
        }
        return h;
    }

    public static List<Occupancy.Quad> of(ItemReplay renderer, ItemStack stack, ItemDisplayContext ctx) {
        if (renderer == null || stack == null || stack.isEmpty()) return null;
        Key key = new Key(stack.getItem(), ctx);
        Entree e = CACHE.get(key);
        // Served from cache only for a non-animated entry that is frozen or still has calls left.
        // With CONTROLE = 1 the decrement reaches 0 at once, so every call re-captures until the
        // entry freezes.
        if (e != null && !e.anime && (e.fige || --e.restant > 0)) {
            return e.quads.isEmpty() ? null : e.quads;
        }
        // Palier écoulé (ou entrée animée) : on re-capture et on compare l'empreinte.
        List<Occupancy.Quad> quads = capture(renderer, stack, ctx);
        // Example: the first call creates the entry, calls two to four each find the same
        // fingerprint and raise stables to 3, so the fourth call freezes it and the fifth is
        // served without capture.
        long emp = empreinte(quads);
        if (e == null) { e = new Entree(); CACHE.put(key, e); }
        else if (emp == e.empreinte) {
            if (++e.stables >= CONTROLES_STABLES) {
                e.fige = true;
                if (OutlineDebug.enabled)
                    OutlineDebug.bump("W.geom.fige", String.valueOf(key.item()));
            }
            e.restant = CONTROLE; return e.quads.isEmpty() ? null : e.quads;
        } else { e.anime = true; e.stables = 0; }
        e.quads = quads; e.empreinte = emp; e.restant = e.anime ? CONTROLE : CONTROLE;
        // An empty list is cached like any other and can freeze, but callers get null for it.
        return quads.isEmpty() ? null : quads;
    }

    /** Capture la géométrie de l'item, rendu via {@link ItemReplay#submit}. */
    private static List<Occupancy.Quad> capture(ItemReplay renderer, ItemStack stack, ItemDisplayContext ctx) {
        // Copie sans enchantements : la capture ne garde que l'item nu.
        ItemStack clean = stack.copy();
        clean.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        clean.set(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        // The original stack, not the stripped copy, is exposed for texture attribution.
        rbItemCapture = stack;
        Recorder rec = new Recorder();
        // The previous flag is restored in finally, so a nested capture leaves the outer one's
        // flag intact.
        boolean wasCapturing = BEWLRCapture.capturing;
        BEWLRCapture.capturing = true;
        try {
            // Reset inside try, so each capture starts with no base pose and model poses pass
            // through unchanged until one is set.
            baseCapture = null;
            SubmitNodeCollector source = new RecordingCollector(rec);
            ItemReplay.submit(clean, ctx, new PoseStack(),
                    source, LightConstants.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        } catch (Throwable t) {
            // Any failure in the renderer yields an empty list, which of() then caches; vertices
            // recorded before the failure are lost.
            return List.of();
        } finally {
            BEWLRCapture.capturing = wasCapturing;
            rbItemCapture = null;
        }
        return rec.toQuads();
    }

    /** Géométrie en cache d'un item, tous contextes confondus. Un contexte
     *  première personne est préféré ; sinon on rend la dernière géométrie
     *  trouvée pour un autre contexte, ou null si aucune n'est connue. */
    public static List<Occupancy.Quad> cachedFor(Item item) {
        if (item == null) return null;
        List<Occupancy.Quad> any = null;                                                       // repli (autre contexte)
        // HashMap order is unspecified, so with several non-first-person contexts the fallback is
        // any one of them. Animated and unfrozen entries are included.
        for (Map.Entry<Key, Entree> e : CACHE.entrySet()) {
            List<Occupancy.Quad> q = e.getValue().quads;
            if (e.getKey().item() != item || q == null || q.isEmpty()) continue;
            ItemDisplayContext ctx = e.getKey().ctx();
            if (ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) return q; // première personne
             any = q;                                                   // autre contexte, gardé en repli
        }
        return any;
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /** Enregistreur de sommets : garde position, UV et texture de couche de
     *  chaque sommet émis (au plus MAX_VERTS), sans rien dessiner. */
    private static final class Recorder implements VertexConsumer {
        /**
         * All three arrays start sized for 256 vertices (768 = 256×3, 512 = 256×2) and grow
         * together, so the one capacity test on xs covers uvs and texs.
         */
        private float[] xs = new float[768];           // positions xyz, agrandies au besoin
        private int n = 0;
        private float[] uvs = new float[512];                    // u,v par sommet, agrandies au besoin
        private String[] texs = new String[256];           // texture de chaque sommet, agrandie au besoin
        private String tex;

        /** Note la texture de la couche pour chaque sommet émis ensuite. */
        void layer(RenderType rt) {
             Identifier loc = TextureAlpha.locationOf(rt);
            this.tex = (loc == null) ? null : loc.toString();
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            if (n >= MAX_VERTS) return this;
            if ((n + 1) * 3 > xs.length) {
                // Doubling is capped at MAX_VERTS: 256 vertices grow to 512, 1024 … 8192 exactly,
                // with xs ending at 24576 floats.
                float[] bigger = new float[Math.min(xs.length * 2, MAX_VERTS * 3)];
                System.arraycopy(xs, 0, bigger, 0, n * 3);
                xs = bigger;
                 float[] biggerUv = new float[Math.min(uvs.length * 2, MAX_VERTS * 2)];
                System.arraycopy(uvs, 0, biggerUv, 0, n * 2);
                uvs = biggerUv;
                String[] biggerTex = new String[Math.min(texs.length * 2, MAX_VERTS)];
                System.arraycopy(texs, 0, biggerTex, 0, n);
                texs = biggerTex;
            }
             xs[n * 3] = x;
            xs[n * 3 + 1] = y;
            xs[n * 3 + 2] = z;
             // The texture comes from the last layer() call; vertices emitted before any layer get
             // null. UVs never set stay 0.
             texs[n] = tex;
            n++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (n > 0) {                                   // s'applique au dernier sommet émis
                uvs[(n - 1) * 2] = u;
                uvs[(n - 1) * 2 + 1] = v;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        /** Regroupe les sommets par quatre en quads (xs, ys, zs, u, v ; texture du premier sommet). */
        List<Occupancy.Quad> toQuads() {
            // Trailing vertices beyond a multiple of four are dropped; 10 vertices give 2 quads.
            int quadCount = n / 4;
            if (quadCount == 0) return List.of();
            List<Occupancy.Quad> out = new ArrayList<>(quadCount);
            for (int q = 0; q < quadCount; q++) {
                 // Layout of the 20 floats: 0–3 x, 4–7 y, 8–11 z, 12–15 u, 16–19 v, one slot per
                 // vertex. empreinte reads only the first 12.
                 float[] f = new float[20];
                for (int i = 0; i < 4; i++) {
                    int v = q * 4 + i;
                    f[i] = xs[v * 3];          // xs
                    f[4 + i] = xs[v * 3 + 1];  // ys
                    f[8 + i] = xs[v * 3 + 2];  // zs
                     f[12 + i] = uvs[v * 2];      // u
                    f[16 + i] = uvs[v * 2 + 1];  // v
                }
                 // A quad takes its first vertex's texture; a layer switch inside a quad goes
                 // unseen.
                 out.add(new Occupancy.Quad(f, texs[q * 4]));
            }
            return out;
        }

        @Override
        public VertexConsumer setColor(int a) { return setColor(ARGB.red(a), ARGB.green(a), ARGB.blue(a), ARGB.alpha(a)); }
    }

    /**
     * Feeds submissions into the Recorder. Only custom geometry and models produce vertices; every
     * other submit kind is dropped.
     */
    private static final class RecordingCollector implements SubmitNodeCollector {
        private final Recorder rec;

        RecordingCollector(Recorder rec) {
            this.rec = rec;
        }

        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {
            rec.layer(type);                               // texture de couche pour le contour
            // Custom geometry is rendered with the pose as given; only submitModel re-bases
            // against baseCapture.
            renderer.render(pose.last(), rec);
        }

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color, TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
            // layer must precede rendering so the model's vertices carry this render type's
            // texture.
            rec.layer(type);
             // Alimente la couleur caméléon avec le sprite ou la texture du
             // modèle, pendant le rendu de l'item en cours de capture.
            ItemStack rbCam = rbItemCapture;
            if (rbCam != null && !rbCam.isEmpty()) {
                if (sprite != null) {
                    ChameleonColor.recordBewlrSprite(rbCam.getItem(), sprite);
                    if (OutlineDebug.enabled)
                        OutlineDebug.bump("W.cameleon.contour.sprite", String.valueOf(sprite.contents().name()));
                } else {
                    Identifier rbT = RenderTypeTexture.extract(type);
                    if (rbT != null) {
                         ChameleonColor.recordBewlrTexture(rbCam.getItem(), rbT);
                        if (OutlineDebug.enabled)
                            OutlineDebug.bump("W.cameleon.contour.texture", rbT.toString());
                    } else OutlineDebug.bump("W.cameleon.contour.sansTexture");
                }
            }
            try {
                // setupAnim runs first so the captured vertices reflect the supplied state; a
                // throw here or in rendering drops this model only.
                model.setupAnim(state);
                // Si une pose de base est connue, la pose reçue lui est rapportée (base⁻¹ · pose).
                PoseStack rbP = pose;
                if (baseCapture != null) {
                     rbP = new PoseStack();
                    rbP.last().pose().set(new Matrix4f(baseCapture).invert().mul(pose.last().pose()));
                    // The normal matrix is recomputed from the re-based pose rather than taken
                    // from the incoming one.
                    rbP.last().normal().set(new Matrix3f(rbP.last().pose()).normal());
                }
                model.renderToBuffer(rbP, rec, light, overlay, color);
            } catch (Throwable ignored) {                 // modèle défaillant : sa géométrie est ignorée
            }
        }

        @Override
        public void submitBlockModel(PoseStack pose, RenderType type, List<BlockStateModelPart> parts, int[] tintLayers, int light, int overlay, int outlineColor) {
            // Only the texture layer is noted; block model parts emit no vertices here.
            rec.layer(type);
        }

        @Override
        public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType type, int color, float width, boolean shaded) {
        }

        /**
         * Baked item quads are not recorded; only geometry reaching the Recorder counts.
         */
        @Override
        public void submitItem(PoseStack pose, ItemDisplayContext displayContext, int light, int overlay, int outlineColor, int[] tintLayers, List<BakedQuad> quads, ItemStackRenderState.FoilType foilType) {
        }

        @Override
        public void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces) {
        }

        @Override
        public void submitNameTag(PoseStack pose, Vec3 nameTagAttachment, int offsetY, Component name, boolean discrete, int packedLight, CameraRenderState cameraRenderState) {
        }

        @Override
        public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        }

        @Override
        public void submitFlame(PoseStack pose, EntityRenderState state, Quaternionf rotation) {
        }

        @Override
        public void submitLeash(PoseStack pose, EntityRenderState.LeashState state) {
        }

        @Override
        public void submitMovingBlock(PoseStack pose, MovingBlockRenderState movingBlock, int packedLight) {
        }

        @Override
        public void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress) {
        }

        @Override
        public void submitQuadParticleGroup(QuadParticleRenderState quadParticleGroup) {
        }

        @Override
        public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group primitives, CameraRenderState cameraState, boolean multiplyPose) {
        }

        @Override
        public OrderedSubmitNodeCollector order(int priority) {
            return this;                                   // la priorité est un tri d'écran, inutile pour le contour
        }
    }
}

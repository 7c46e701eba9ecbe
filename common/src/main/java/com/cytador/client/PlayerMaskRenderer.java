package com.cytador.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.contour.ModelQuads;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.fb.MobBodyMaskFramebuffer;
import com.cytador.client.fb.PlayerMaskFramebuffer;
import com.cytador.client.gl.FrameCamera;
import com.cytador.client.gl.ImmediateBatch;
import com.cytador.client.gl.ProjectionScope;
import com.cytador.geom.Decisions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Static-only holder with a private constructor, so every caller shares the same queues, batches
 * and flags.
 */
public final class PlayerMaskRenderer {

   /** True while the mask captures draw. */
   public static volatile boolean captureActive = false;

   /**
    * Set after the first mob replay failure is logged, so later failures in flushDeferredMobBodies
    * add their entity type to the skip set without logging again.
    */
   private static boolean rbMobReplayWarned = false;
   // Types d'entités dont le rejeu a échoué : écartés de l'occlusion.
   private static final java.util.Set<net.minecraft.world.entity.EntityType<?>> rbSkipOcclusion =
           java.util.concurrent.ConcurrentHashMap.newKeySet();

   public static volatile boolean maskItemPass = false;

   public static volatile int rbMasqueSousShaders = 1;

   public static volatile boolean rbBrasPreleve = true;

   // Faux : les items tenus ne sont pas écrits dans le masque du bras.
   public static volatile boolean rbAutoriserItem = true;

   // Un mob réellement rendu, dont le contexte est rejoué dans l'occludeur.
   private record MobEntry(net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?> renderer,
                            LivingEntity entity, float yaw, float partialTick, int light,
                            org.joml.Matrix4f modelView, org.joml.Matrix4f proj) {}

   /** Replay callback for captures that cannot be replayed from extracted entity state. */
   @FunctionalInterface
   public interface MaskReplay {
      /**
       * Called by flushDeferredPlayerMask with a fresh PoseStack loaded from the entry's
       * model-view, a mask collector, and the light recorded at capture time.
       */
      void render(PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector bufferSource, int packedLight);
   }

   /**
    * Filled by onEntityRendered and by the front-view branch of the local-player capture, then
    * drained in insertion order by flushDeferredMobBodies, which empties it on every exit once it
    * gets past its camera check. It is a plain unsynchronized ArrayList.
    */
   private static final java.util.List<MobEntry> MOB_ENTRIES =
       new java.util.ArrayList<>();

   /** One captured self-mask item: own model-view + projection + light + replay,
    *  consumed in order at flush. */
   private record MaskEntry(org.joml.Matrix4f modelView, org.joml.Matrix4f proj, int light,
                            MaskReplay replay) {}
   /**
    * Appended by addDeferredMask, drained in order by flushDeferredPlayerMask, and dropped without
    * drawing by clearDeferredPlayerMask.
    */
   private static final java.util.List<MaskEntry> MASK_ENTRIES = new java.util.ArrayList<>();

   /** Queue a replay-type capture for flush under its own captured view. */
   public static void addDeferredMask(org.joml.Matrix4f modelView, org.joml.Matrix4f proj, int light,
                                      MaskReplay replay) {
       // The matrices are stored by reference, so a caller must not change them after queuing; the
       // shader-path capture passes freshly built copies.
       MASK_ENTRIES.add(new MaskEntry(modelView, proj, light, replay));
   }

   // Lots immédiats du masque du bras, un par RenderType.
   private static final java.util.Map<RenderType, ImmediateBatch> ARM_BATCHES =
           new java.util.LinkedHashMap<>();

   /**
    * Creates a batch the first time a RenderType is used and reuses it afterwards; the
    * LinkedHashMap makes flushArmBatches draw the batches in first-use order.
    */
   private static ImmediateBatch armBatch(RenderType type) {
       return ARM_BATCHES.computeIfAbsent(type, t -> new ImmediateBatch("astoutline/masque du bras " + t, 1 << 18));
   }

   private static void flushArmBatches() {
       for (ImmediateBatch b : ARM_BATCHES.values()) {
           // Each batch is flushed on its own and its exception swallowed, so one failing batch
           // does not stop the others from drawing.
           try { b.flush(); } catch (Throwable ignored) {}
       }
   }

   /**
    * Set by markArmCaptured and cleared after the arm is drawn in flushDeferredPlayerMask or
    * flushed by clearDeferredPlayerMask; on its own it is enough to make flushDeferredPlayerMask
    * run when no mask entries are queued.
    */
   private static volatile boolean hasArmCapture = false;
   /**
    * Projection used to draw the held-arm capture and, in ArmSink, to compute debug screen
    * positions. It is only ever replaced by a new copy, so later edits to a caller's matrix do not
    * leak in.
    */
   private static org.joml.Matrix4f armProj = new org.joml.Matrix4f();

   // Accumulateur de profondeur de l'occludeur des corps de mobs.
   private static final ImmediateBatch OCC_BATCH = new ImmediateBatch("astoutline/profondeur occludeur", 1 << 19);

   // Mode sûr : après un échec du flush groupé, l'occludeur est vidé après chaque mob.
   private static boolean rbOccluderSafeMode = false;

   // Vrai dès qu'une géométrie est versée dans un masque ; remis à faux par resetArmDrew().
   public static volatile boolean armDrewSomething = false;

   private static final class OccluderCaptureWrap {
      private boolean useAux = false;

      // Alterne entre les deux types de profondeur de l'occludeur.
      VertexConsumer buffer() {
          useAux = !useAux;
          return PlayerMaskRenderer.OCC_BATCH.open(useAux ? ViewDepthRenderType.OCCLUDER_DEPTH_AUX
                  : ViewDepthRenderType.OCCLUDER_DEPTH);
      }
   }

   private static void rbFlushOccluder() {
       OCC_BATCH.flush();
   }

   /** Collecteur qui écrit la géométrie soumise dans les lots du masque ou de l'occludeur. */
   private static final class ArmSink implements SubmitNodeCollector {
      /**
       * Label used in debug counter keys and by rbPoseAberrante, where the value "brasMain"
       * selects the held-arm rule in Decisions.poseAberrante.
       */
      private final String rbEtiquette;

      ArmSink() {
          this("inconnu");
      }

      ArmSink(String etiquette) {
          rbEtiquette = etiquette;
      }

      // Rejette les poses dont la translation est hors norme.
      private boolean rbPoseAberrante(PoseStack ps) {
          Matrix4f m = ps.last().pose();
          // n is the largest absolute component of the translation column (m30, m31, m32) of the
          // current pose. For example, a translation of (0.5, -1.2, 3.0) gives n = 3.0. The accept
          // or reject decision itself is delegated to Decisions, with the arm label and the Punchy
          // state as inputs.
          float n = Math.max(Math.abs(m.m30()), Math.max(Math.abs(m.m31()), Math.abs(m.m32())));
          boolean rbBras = "brasMain".equals(rbEtiquette);
          boolean rbPunchy = PunchyCompat.isActive();
          boolean rbRejet = Decisions.poseAberrante(rbBras, n, rbPunchy);
          if (rbRejet && OutlineDebug.enabled) {
              OutlineDebug.bump("K.puits.rejet." + rbEtiquette, String.format("n=%.3f", n));
          }
          return rbRejet;
      }

      @Override
      public void submitCustomGeometry(PoseStack pose, RenderType type,
                                       SubmitNodeCollector.CustomGeometryRenderer renderer) {
          // Every path that writes geometry checks the pose first, so an aberrant pose drops the
          // whole submission.
          if (rbPoseAberrante(pose)) return;
          OutlineDebug.bump("X.puits.submitCustomGeometry");
          // Only the two occluder depth types go to OCC_BATCH. Any other RenderType is redirected
          // into the MASK batch, so the caller's type only chooses between the two targets and
          // never the shader used.
          boolean rbOcc = type == ViewDepthRenderType.OCCLUDER_DEPTH || type == ViewDepthRenderType.OCCLUDER_DEPTH_AUX;
          renderer.render(pose.last(),
                  rbOcc ? PlayerMaskRenderer.OCC_BATCH.open(type)
                          : PlayerMaskRenderer.armBatch(PlayerMaskRenderType.MASK).open(PlayerMaskRenderType.MASK));
          // Set for either target, so it reports geometry written to the player mask or to the
          // occluder since the last resetArmDrew.
          PlayerMaskRenderer.armDrewSomething = true;
          if (rbOcc) {
              MobBodyMaskFramebuffer.get().markFilled();
          } else {
              PlayerMaskFramebuffer.get().markFilled();
          }
          OutlineDebug.bump("X.masque.renderer");
      }

      @Override
      public OrderedSubmitNodeCollector order(int o) {
          // Order levels are ignored: every level returns this same sink, so submissions are
          // written immediately, in call order.
          return this;
      }

      @Override
      public <S> void submitModel(Model<? super S> m, S st, PoseStack p, RenderType t, int light, int overlay,
                                  int color, TextureAtlasSprite sprite, int outline,
                                  ModelFeatureRenderer.CrumblingOverlay cr) {
          // A null model returns before any counter or write, so nothing is marked filled.
          if (m == null) return;
          if (OutlineDebug.enabled) OutlineDebug.bump("R.masque.producteur." + rbEtiquette);
          boolean rbOccluder = t == ViewDepthRenderType.OCCLUDER_DEPTH || t == ViewDepthRenderType.OCCLUDER_DEPTH_AUX;
          try {
              RenderType rbType = rbOccluder ? t : PlayerMaskRenderType.MASK;
              // Debug-only classification for counters, with a fixed 4.0 threshold on the
              // translation norm; the actual rejection is the rbPoseAberrante check below it.
              if (OutlineDebug.enabled) {
                  Matrix4f rbP = p.last().pose();
                  float rbN = Math.max(Math.abs(rbP.m30()), Math.max(Math.abs(rbP.m31()), Math.abs(rbP.m32())));
                  String rbReg = PunchyCompat.isActive() ? "punchy" : "vanilla";
                  // NaN makes rbN > 4.0F false, so the negation alone would accept it; the
                  // isFinite test is what sends NaN and infinite norms to the aberrant counter.
                  if (!(rbN > 4.0F) && Float.isFinite(rbN)) {
                      if (OutlineDebug.enabled) OutlineDebug.bump("K.puits.poseSaine." + rbReg);
                  } else {
                      OutlineDebug.bump("K.puits.poseAberrante." + rbReg,
                              String.format("t(%.2f %.2f %.2f) m00=%.3f", rbP.m30(), rbP.m31(), rbP.m32(), rbP.m00()));
                  }
                  if (OutlineDebug.enabled) OutlineDebug.range("K.puits.normeMax." + rbReg, rbN);
              }
              // The rejection runs after the debug counters, so rejected poses are still counted
              // and logged before being dropped.
              if (rbPoseAberrante(p)) return;
              VertexConsumer rbVc = rbOccluder ? PlayerMaskRenderer.OCC_BATCH.open(rbType)
                      : PlayerMaskRenderer.armBatch(rbType).open(rbType);
              // Walks every part of the model tree, compiling each cube with its accumulated part
              // pose into the single consumer opened above, with the caller's light, overlay and
              // color passed through.
              m.root().visit(p,
                      (rbPose, rbChemin, rbIndex, rbCube) -> rbCube.compile(rbPose, rbVc, light, overlay, color));
              PlayerMaskRenderer.armDrewSomething = true;
              if (rbOccluder) {
                  MobBodyMaskFramebuffer.get().markFilled();
              } else {
                  PlayerMaskFramebuffer.get().markFilled();
              }
              if (OutlineDebug.enabled) {
                  OutlineDebug.bump("X.masque.modele." + m.getClass().getSimpleName(),
                          (m != null ? m.getClass().getSimpleName() : "null") + " | parties="
                                  + (m != null ? m.allParts().size() : -1));
              }
              if (OutlineDebug.enabled) {
                  OutlineDebug.bump("X.masque.pose." + (m != null ? m.getClass().getSimpleName() : "null"),
                          OutlineDebug.mat(p.last().pose()));
              }
              if (PlayerMaskRenderer.armProj != null && m != null) {
                  // Projects the model's origin (the pose's translation) with the arm projection
                  // to report its NDC position. When |w| is below 1e-6, the division is skipped
                  // and "w nul" is reported instead.
                  Vector4f rbO = PlayerMaskRenderer.armProj.transform(new Vector4f(p.last().pose().m30(),
                          p.last().pose().m31(), p.last().pose().m32(), 1.0F));
                  if (OutlineDebug.enabled) {
                      OutlineDebug.bump("X.masque.ndc." + m.getClass().getSimpleName(),
                              Math.abs(rbO.w) < 1e-06F ? "w nul"
                                      : String.format("ndc(%.3f %.3f %.3f) w=%.3f", rbO.x / rbO.w,
                                      rbO.y / rbO.w, rbO.z / rbO.w, rbO.w));
                  }
              }
          } catch (Throwable ex) {
              // Any failure while writing one model is recorded and swallowed, so it does not
              // abort the surrounding entity render.
              OutlineDebug.note("X.masque.echec", ex::toString);
          }
      }

      @Override
      public void submitBlockModel(PoseStack p, RenderType t, List<BlockStateModelPart> parts, int[] tints, int l,
                                   int o, int c) {
          // Block models, shape outlines and the other non-geometry submissions below are only
          // counted and never reach a mask or the occluder.
          OutlineDebug.bump("X.puits.submitBlockModel");
      }

      @Override
      public void submitShapeOutline(PoseStack p, VoxelShape v, RenderType t, int c, float w, boolean d) {
          OutlineDebug.bump("X.puits.submitShapeOutline");
      }

      @Override
      public void submitItem(PoseStack p, ItemDisplayContext ctx, int l, int o, int c, int[] tints, List<BakedQuad> q,
                             ItemStackRenderState.FoilType f) {
          if (rbPoseAberrante(p)) return;
          Matrix4f rbM = p.last().pose();
          // Same translation norm as in rbPoseAberrante, here used to bucket accepted items as
          // "pres" below 3.0 and "loin" otherwise.
          float rbN = Math.max(Math.abs(rbM.m30()), Math.max(Math.abs(rbM.m31()), Math.abs(rbM.m32())));
          if (OutlineDebug.enabled) {
              OutlineDebug.bump("K.puits.ecrit." + rbEtiquette + "." + (rbN < 3.0F ? "pres" : "loin"),
                      String.format("n=%.2f", rbN));
          }
          // A null or empty quad list skips everything below and only bumps the "vide" counter at
          // the end.
          if (q != null && !q.isEmpty()) {
              // With rbAutoriserItem off, non-empty items are dropped here, after the pose check
              // and the distance counter have run.
              if (!PlayerMaskRenderer.rbAutoriserItem) {
                  OutlineDebug.bump("X.puits.item.eteint");
                  return;
              }
              if (OutlineDebug.enabled) OutlineDebug.bump("X.puits.submitItem", q.size() + " quads");
              if (OutlineDebug.enabled && PlayerMaskRenderer.armProj != null) {
                  Matrix4f rbP = p.last().pose();
                  Vector4f rbO = new Matrix4f(PlayerMaskRenderer.armProj)
                          .transform(new Vector4f(rbP.m30(), rbP.m31(), rbP.m32(), 1.0F));
                  OutlineDebug.bump("X.puits.item.origine",
                          Math.abs(rbO.w) < 1e-06F ? "w nul"
                                  : String.format("ndc(%.3f %.3f) w=%.3f | pose t(%.3f %.3f %.3f) ech %.3f",
                                  rbO.x / rbO.w, rbO.y / rbO.w, rbO.w,
                                  rbP.m30(), rbP.m31(), rbP.m32(),
                                  (float) Math.sqrt(rbP.m00() * rbP.m00() + rbP.m01() * rbP.m01()
                                          + rbP.m02() * rbP.m02())));
              }
              // Debug-only screen extent: the bounding box, in NDC, of every quad corner under
              // armProj times the pose. NDC spans 2 units per axis, so half a range is a fraction
              // of the screen; x from -0.2 to 0.3 reports 0.25 of the screen width.
              if (OutlineDebug.enabled && PlayerMaskRenderer.armProj != null) {
                  // Étendue à l'écran de l'item sous la projection du bras.
                  float x0 = Float.MAX_VALUE;
                  float x1 = -Float.MAX_VALUE;
                  float y0 = Float.MAX_VALUE;
                  float y1 = -Float.MAX_VALUE;
                  Matrix4f rbM1 = new Matrix4f(PlayerMaskRenderer.armProj).mul(p.last().pose());
                  for (BakedQuad rbQ : q) {
                      for (int i = 0; i < 4; i++) {
                          Vector3fc v = rbQ.position(i);
                          Vector4f rbC = rbM1.transform(new Vector4f(v.x(), v.y(), v.z(), 1.0F));
                          // Corners with |w| below 1e-6 are skipped. If every corner is skipped,
                          // the bounds stay at their ±MAX_VALUE starting values.
                          if (!(Math.abs(rbC.w) < 1e-06F)) {
                              x0 = Math.min(x0, rbC.x / rbC.w);
                              x1 = Math.max(x1, rbC.x / rbC.w);
                              y0 = Math.min(y0, rbC.y / rbC.w);
                              y1 = Math.max(y1, rbC.y / rbC.w);
                          }
                      }
                  }
                  OutlineDebug.bump("X.puits.item.etendue",
                          String.format("x[%.2f %.2f] y[%.2f %.2f] soit %.2f x %.2f ecran", x0,
                                  x1, y0, y1, (x1 - x0) / 2.0F, (y1 - y0) / 2.0F));
                  // Même étendue sous la caméra du monde, pour comparaison.
                  Matrix4f rbMonde = FrameCamera.get();
                  if (rbMonde != null) {
                      float u0 = Float.MAX_VALUE;
                      float u1 = -Float.MAX_VALUE;
                      float v0 = Float.MAX_VALUE;
                      float v1 = -Float.MAX_VALUE;
                      Matrix4f rbMM = new Matrix4f(rbMonde).mul(p.last().pose());
                      for (BakedQuad rbQ2 : q) {
                          for (int i = 0; i < 4; i++) {
                              Vector3fc v = rbQ2.position(i);
                              Vector4f rbD = rbMM.transform(new Vector4f(v.x(), v.y(), v.z(), 1.0F));
                              if (!(Math.abs(rbD.w) < 1e-06F)) {
                                  u0 = Math.min(u0, rbD.x / rbD.w);
                                  u1 = Math.max(u1, rbD.x / rbD.w);
                                  v0 = Math.min(v0, rbD.y / rbD.w);
                                  v1 = Math.max(v1, rbD.y / rbD.w);
                              }
                          }
                      }
                      if (OutlineDebug.enabled) {
                          OutlineDebug.bump("X.puits.item.etendueMonde",
                                  String.format("x[%.2f %.2f] y[%.2f %.2f]  rapport x=%.2f y=%.2f", u0,
                                          u1, v0, v1,
                                          u1 - u0 != 0.0F ? (x1 - x0) / (u1 - u0) : Float.NaN,
                                          v1 - v0 != 0.0F ? (y1 - y0) / (v1 - v0) : Float.NaN));
                      }
                  }
              }
              try {
                  // Quads that ModelQuads.isGeneratedPlate accepts use ITEM_MASK, and all other
                  // quads use MASK. The choice selects both the batch and the render type it is
                  // opened with.
                  RenderType rbType = ModelQuads.isGeneratedPlate(q) ? PlayerMaskRenderType.ITEM_MASK
                          : PlayerMaskRenderType.MASK;
                  if (OutlineDebug.enabled) {
                      OutlineDebug.bump("X.puits.item.type",
                              rbType == PlayerMaskRenderType.ITEM_MASK ? "plaque texturee" : "modele opaque");
                  }
                  // Only writes the quads under the current pose into the chosen batch; they are
                  // drawn when the arm batches are next flushed.
                  DeferredSilhouette.emitQuads(q, p.last(), PlayerMaskRenderer.armBatch(rbType).open(rbType), 1.0F, l,
                          1.0F, 1.0F, 1.0F);
                  PlayerMaskFramebuffer.get().markFilled();
              } catch (Throwable ex) {
                  OutlineDebug.note("X.puits.submitItem.echec", ex::toString);
              }
              // Returns whether the write succeeded or failed, so the empty-item counter below
              // only counts null or empty quad lists.
              return;
          }
          OutlineDebug.bump("X.puits.submitItem.vide");
      }

      @Override
      public void submitShadow(PoseStack p, float a, List<EntityRenderState.ShadowPiece> pc) {
          OutlineDebug.bump("X.puits.submitShadow");
      }

      @Override
      public void submitNameTag(PoseStack p, Vec3 v, int l, Component c, boolean st, int o, CameraRenderState cam) {
          OutlineDebug.bump("X.puits.submitNameTag");
      }

      @Override
      public void submitText(PoseStack p, float x, float y, FormattedCharSequence t, boolean sh, Font.DisplayMode m,
                             int l, int c, int bg, int o) {
          OutlineDebug.bump("X.puits.submitText");
      }

      @Override
      public void submitFlame(PoseStack p, EntityRenderState st, Quaternionf q) {
          OutlineDebug.bump("X.puits.submitFlame");
      }

      @Override
      public void submitLeash(PoseStack p, EntityRenderState.LeashState st) {
          OutlineDebug.bump("X.puits.submitLeash");
      }

      @Override
      public void submitMovingBlock(PoseStack p, MovingBlockRenderState st, int l) {
          OutlineDebug.bump("X.puits.submitMovingBlock");
      }

      @Override
      public void submitBreakingBlockModel(PoseStack p, List<BlockStateModelPart> parts, int l) {
          OutlineDebug.bump("X.puits.submitBreakingBlockModel");
      }

      @Override
      public void submitQuadParticleGroup(QuadParticleRenderState st) {
          OutlineDebug.bump("X.puits.submitQuadParticleGroup");
      }

      @Override
      public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group g, CameraRenderState cam, boolean d) {
          OutlineDebug.bump("X.puits.submitGizmoPrimitives");
      }
   }

   /** Remet le drapeau « le bras a dessiné » à faux. */
   public static void resetArmDrew() {
       armDrewSomething = false;
   }

   /** Vide les lots du bras immédiatement. */
   public static void flushArmBatchNow() {
       // Flushes with whatever projection and model-view are current at the call; unlike
       // drawArmCaptureInline, it sets up neither.
       try {
           flushArmBatches();
       } catch (Throwable t) {
           OutlineDebug.note("X.masque.vidageEchec", t::toString);
       }
   }

   /** Collecteur de capture du bras tenu en main. */
   public static net.minecraft.client.renderer.SubmitNodeCollector armCaptureBuffer() {
       // Returns a new sink on each call; its "brasMain" label turns on the held-arm rule in the
       // pose check.
       return new ArmSink("brasMain");
   }

   /** Mémorise la projection du bras capturé et marque la capture comme présente. */
   public static void markArmCaptured(org.joml.Matrix4f proj) {
       OutlineDebug.jalon("J.bras.capture");
       // Copies proj so that later changes by the caller cannot alter the stored projection; proj
       // must not be null.
       armProj = new org.joml.Matrix4f(proj);
       hasArmCapture = true;
   }

   /**
    * Dessine immédiatement les lots du bras capturé dans le masque du joueur,
    * sous la projection donnée.
    */
   public static void drawArmCaptureInline(org.joml.Matrix4f proj) {
       // A null proj keeps the previously stored arm projection, and the debug line then reports
       // "NULLE".
       if (proj != null) armProj = new org.joml.Matrix4f(proj);
       if (OutlineDebug.enabled) OutlineDebug.bump("K.masque.proj." + (PunchyCompat.isActive() ? "punchy" : "vanilla"),
               proj == null ? "NULLE" : String.format("m00=%.4f m11=%.4f m23=%.3f m33=%.3f",
                       proj.m00(), proj.m11(), proj.m23(), proj.m33()));
       Minecraft mc = Minecraft.getInstance();
       PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
       Matrix4fStack mvStack = RenderSystem.getModelViewStack();
       // Pushed before anything else and popped in the finally block, so the global model-view
       // stack is restored even when the draw throws.
       mvStack.pushMatrix();
       try {
           // The projection is installed only for this block; closing the scope restores the
           // previous projection.
           try (ProjectionScope rbScope = ProjectionScope.push(proj, com.mojang.blaze3d.ProjectionType.PERSPECTIVE)) {
               OutlineDebug.jalon("J.masque.efface.L480");
               // Effacement paresseux : une seule fois par frame.
               if (!OutlineCompositor.rbMasqueEfface) {
                   OutlineCompositor.rbMasqueEfface = true;
                   maskFb.clear();
               }
               // The arm batches already hold fully transformed vertices, so the model-view starts
               // from identity.
               mvStack.identity();
               if (Decisions.rotationCameraRequisePourBras(IrisCompat.useDeferredOutline())) {
                   net.minecraft.client.Camera rbCam = mc.gameRenderer.mainCamera();
                   if (rbCam != null) {
                       // The quaternion is copied before conjugate, which modifies it in place, so
                       // the camera's own rotation is left untouched. For a unit quaternion the
                       // conjugate is the inverse, which undoes the camera rotation.
                       mvStack.rotate(new org.joml.Quaternionf(rbCam.rotation()).conjugate());
                   }
                   OutlineDebug.bump("K.bras.orientation.sansShaders");
               } else {
                   OutlineDebug.bump("K.bras.orientation.shaders");
               }
               flushArmBatches();
               // Marked filled after every successful flush, even if the batches held no vertices.
               maskFb.markFilled();
           }
       } catch (Throwable t) {
           // A failure is only logged. The model-view is still popped, and the projection scope
           // was already closed by try-with-resources.
           CytaDor.LOGGER.warn("AS-Outline: inline arm capture draw failed: {}", t.toString());
       } finally {
           mvStack.popMatrix();
       }
   }

   /** Vide les entrées de masque non consommées et la capture du bras en attente. */
   public static void clearDeferredPlayerMask() {
       // Pending replays are dropped. A pending arm capture is flushed instead of just unflagged,
       // which draws its batched vertices under whatever projection is current.
       MASK_ENTRIES.clear();
       if (hasArmCapture) {
           flushArmBatches();
           hasArmCapture = false;
       }
   }

   private PlayerMaskRenderer() {
   }

   /**
    * Queues a rendered living entity for the deferred mob-body occluder, or routes
    * the local player to its own mask capture.
    */
   public static void onEntityRendered(
           net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?> renderer,
           LivingEntity entity,
           float partialTick,
           PoseStack poseStack,
           int packedLight) {
       // Passe d'ombres : rien à capturer.
       if (IrisCompat.isRenderingShadowPass()) {
           // During the shadow pass, nothing is queued or captured.
           OutlineDebug.bump("X.corps.passeOmbres");
           return;
       }
       // Without a frame camera projection, nothing can be replayed later, so nothing is recorded.
       Matrix4f rbEntityProj = FrameCamera.get();
       if (rbEntityProj == null) return;
       // Own re-entrancy: capture draws must never enter the list.
       if (captureActive) return;
       if (!OutlineConfig.enabled) return;
       // Both the config switch and the compositor's ring path must be on; otherwise the queue is
       // left as it is.
       if (!OutlineCompositor.ringPathActive()) return;
       Minecraft mc = Minecraft.getInstance();

       // The local player never enters the mob path directly. With a renderer or entity of another
       // type, it is ignored.
       if (entity == mc.player) {
           if (renderer instanceof net.minecraft.client.renderer.entity.player.AvatarRenderer pr
                   && entity instanceof net.minecraft.client.player.AbstractClientPlayer player) {
               cytador$localPlayerMask(pr, player, partialTick, poseStack, packedLight, mc);
           }
           return;
       }
       // Tranche de distance pour les compteurs de diagnostic : refus.option = option désactivée,
       // refus.horsPortee = hors de la portée des contours, refus.projPlate = projection plate sous shaders.
       double rbD = mc.player == null ? 0.0 : entity.distanceTo(mc.player);
       // Distance bucket used only in counter keys; 5.2 blocks gives "moyen". The distance is 0
       // when there is no local player, which gives "pres".
       String rbTr = rbD < 3.0 ? "pres" : rbD < 8.0 ? "moyen" : "loin";
       if (!OutlineConfig.mobBodyOcclusion) { if (OutlineDebug.enabled) OutlineDebug.bump("X.corps.refus.option." + rbTr); return; }
       if (!rbDansLaPorteeDesContours(entity, mc)) { if (OutlineDebug.enabled) OutlineDebug.bump("X.corps.refus.horsPortee." + rbTr, String.valueOf(entity.getType())); return; }
       // A projection whose m33 is above 0.5 is treated as flat (orthographic matrices have m33 =
       // 1 and perspective ones have 0), and such entities are not queued while a shader pack is
       // active.
       if (com.cytador.client.compat.IrisCompat.isShaderPackActive() && rbEntityProj != null
               && rbEntityProj.m33() > 0.5f) { if (OutlineDebug.enabled) OutlineDebug.bump("X.corps.refus.projPlate." + rbTr); return; }
       // On ne garde ici que le contexte ; le rendu part dans flushDeferredMobBodies().
       if (OutlineDebug.enabled) OutlineDebug.bump("X.corps.capture." + rbTr, String.valueOf(entity.getType()));
       // Bakes the global model-view times the entity pose into one matrix and copies the
       // projection, so the flush can replay each mob without the render state of this moment. The
       // entity itself is kept by reference, and its render state is extracted again at flush time
       // with the stored partialTick.
       MOB_ENTRIES.add(new MobEntry((net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?>) renderer,
               entity,
               net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot),
               partialTick, packedLight,
               new org.joml.Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrixCopy()).mul(poseStack.last().pose()),
               new org.joml.Matrix4f(rbEntityProj)));
   }

   /**
    * Chooses one of four routes for the local player by camera mode and shader state: no mask in
    * first person, the mob occluder queue in front view, a deferred replay under shaders, and an
    * immediate capture otherwise.
    */
   private static void cytador$localPlayerMask(
           net.minecraft.client.renderer.entity.player.AvatarRenderer renderer,
           net.minecraft.client.player.AbstractClientPlayer player,
           float partialTick, PoseStack poseStack, int packedLight, Minecraft mc) {

       Matrix4f rbLocalProj = FrameCamera.get();
       if (rbLocalProj == null) return;

       boolean shaders = com.cytador.client.compat.IrisCompat.isShaderPackActive();

       // Under shaders with the player-mask option off, the local player produces no mask in any
       // camera mode.
       if (shaders && !OutlineConfig.playerMaskUnderShaders) return;

       // La vue 1re personne ne produit aucun masque du corps.
       CameraType cam = mc.options.getCameraType();
       if (cam == CameraType.FIRST_PERSON) {
           OutlineDebug.bump("V.masqueJoueur.sortie1ereP");
           return;
       }

       // Vue de face : le joueur local passe par l'occludeur des corps.
       if (cam == CameraType.THIRD_PERSON_FRONT) {
           // In front view the player is queued only if mob-body occlusion is on; otherwise
           // nothing is captured.
           if (OutlineConfig.mobBodyOcclusion) {
               MOB_ENTRIES.add(new MobEntry(
                       (net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?>) renderer,
                       player,
                       net.minecraft.util.Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot),
                       partialTick, packedLight,
                       new org.joml.Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrixCopy()).mul(poseStack.last().pose()),
                       new org.joml.Matrix4f(rbLocalProj)));
           }
           return;
       }

       // Sous shaders, la capture est différée et rejouée au flush du masque.
       if (shaders) {
           // The same baked model-view and copied projection as a mob entry, kept for a replay
           // under this exact view at flush time.
           Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy()).mul(poseStack.last().pose());
           Matrix4f proj = new Matrix4f(rbLocalProj);
           player.getYRot();
           // At flush, the replay removes the renderer's layers and resubmits the player through a
           // mask collector that wraps the collector flushDeferredPlayerMask passes in.
           addDeferredMask(modelView, proj, packedLight,
                   (ps, bs, light) -> renderBaseModelOnly((LivingEntityRenderer) renderer,
                           () -> rbSubmitEntity(renderer, player, ps, rbMaskCollector(bs), partialTick)));
           return;
       }

       // Sans shaders : capture immédiate sur une pile de poses isolée.
       PoseStack isolated = new PoseStack();
       // The pose and normal are copied into a separate stack, so pushes and pops made by the
       // renderer during capture cannot disturb the caller's stack.
       isolated.last().pose().set(poseStack.last().pose());
       isolated.last().normal().set(poseStack.last().normal());
       // Set before rendering so that capture draws re-entering onEntityRendered return early
       // instead of being queued or captured again.
       captureActive = true;
       try {
           PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
           // Clears only when the mask has no content and the shared clear flag is unset, so
           // earlier arm or body writes in the same frame are kept.
           if (!maskFb.hasContent()) {
               OutlineDebug.jalon("J.masque.efface.L678");
               if (!OutlineCompositor.rbMasqueEfface) {
                   OutlineCompositor.rbMasqueEfface = true;
                   maskFb.clear();
               }
           }
           renderBaseModelOnly((LivingEntityRenderer) renderer,
                   () -> rbSubmitEntity(renderer, player, isolated, rbMaskCollector(new ArmSink("corpsJoueurLocal")),
                           partialTick));
           // Drawn immediately under the current projection, since this path keeps no deferred
           // entry.
           flushArmBatches();
           PlayerMaskFramebuffer.get().markFilled();
       } catch (Throwable t) {
           CytaDor.LOGGER.warn("AS-Outline: player mask capture failed: {}", t.toString());
           // On failure, the mask framebuffer is reset so a half-written mask is not used.
           PlayerMaskFramebuffer.get().reset();
       } finally {
           captureActive = false;
       }
   }

   /** Vide les entrées de mob non rejouées. */
   public static void clearDeferredMobBodies() {
       MOB_ENTRIES.clear();
   }

   /**
    * Ensures the missing-accessor warning is logged only once.
    */
   private static boolean layersWarned;

   // Liste modifiable des couches du renderer, ou null si l'accesseur mixin n'est pas appliqué.
   private static List<Object> cytador$layers(net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?> r) {
       // The accessor returns the renderer's own list, so changes made by the caller change what
       // the renderer draws.
       if (r instanceof com.cytador.mixin.LivingEntityRendererAccessor acc) {
           return acc.astoutline$getLayers();
       }
       if (!layersWarned) {
           layersWarned = true;
           CytaDor.LOGGER.warn("AS-Outline: LivingEntityRendererAccessor non appliqué → occludeur mob rendu avec layers (fuite possible des carquois modés)");
       }
       return null;
   }

   /** Exécute le rendu avec les couches du renderer retirées, puis les restaure. */
   public static void renderBaseModelOnly(net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?> renderer, Runnable render) {
       // Snapshots the layers, empties the live list, runs the render, then restores the list in
       // finally, so layers come back even when the render throws. The restore clears first, so
       // the original order is kept and anything added during the render is dropped. When the
       // accessor is missing, the render runs with its layers.
       List rawLayers = cytador$layers(renderer);
       List savedLayers = rawLayers != null ? new ArrayList<>(rawLayers) : null;
       if (savedLayers != null) rawLayers.clear();
       try {
           render.run();
       } finally {
           if (savedLayers != null) { rawLayers.clear(); rawLayers.addAll(savedLayers); }
       }
   }

   /**
    * Rejoue les corps de mobs en file dans l'occludeur de profondeur.
    *
    * Les rejeux sont groupés par projection : la projection n'est changée (et le lot
    * en attente vidé) que lorsqu'un mob utilise une autre projection.
    */
   public static boolean flushDeferredMobBodies() {
       // With the feature off, the queue is dropped and false is returned without touching the
       // occluder framebuffer.
       if (!OutlineConfig.enabled || !OutlineConfig.mobBodyOcclusion
               || !OutlineCompositor.ringPathActive()) {
           MOB_ENTRIES.clear();
           return false;
       }

       // Timing covers the whole method, including early returns, because it ends in the outer
       // finally.
       long rbT0 = PerfProbe.start();
       ProjectionScope rbProjScope = null;
       try {
           Minecraft mc = Minecraft.getInstance();

           MobBodyMaskFramebuffer maskFb = MobBodyMaskFramebuffer.get();
           Matrix4f savedProj = FrameCamera.get();
           if (savedProj == null) return false;

           Matrix4fStack mvStack = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
           mvStack.pushMatrix();
           // Set after the model-view push, so replayed draws that re-enter onEntityRendered
           // return early instead of re-queuing themselves.
           captureActive = true;

           boolean any = false;
           try {
               // On purge d'abord l'accumulateur.
               OCC_BATCH.flush();
               OutlineDebug.jalon("J.masque.efface.L814");
               maskFb.clear();
               Matrix4f curProj = null;
               boolean pending = false;  // rejeu groupé en attente (projection curProj)
               for (MobEntry e : MOB_ENTRIES) {
                   // Entity types whose replay threw once are skipped; the set only grows here.
                   if (rbSkipOcclusion.contains(e.entity.getType())) continue;

                   try {
                       // Starts a new projection group when the projection differs by reference
                       // and by value. For entries with projections A, A, B: A is pushed for the
                       // first, the second reuses it, and the third flushes the two pending mobs,
                       // closes A and pushes B.
                       if (curProj == null || (e.proj != curProj && !e.proj.equals(curProj))) {
                           if (pending) { rbFlushOccluder(); pending = false; }
                           if (rbProjScope != null) rbProjScope.close();  // (restaure la projection précédente)
                           rbProjScope = ProjectionScope.push(e.proj, com.mojang.blaze3d.ProjectionType.PERSPECTIVE);
                           // Entries carry the full model-view, so the global stack is reset to
                           // identity under each new projection.
                           mvStack.identity();
                           curProj = e.proj;
                       }
                       PoseStack ps = new PoseStack();
                       ps.last().pose().set(e.modelView);
                       // The normal matrix is derived from the baked model-view (the inverse
                       // transpose of its 3x3 part), because the capture stored only the pose
                       // matrix.
                       ps.last().normal().set(new Matrix3f(e.modelView).normal());

                       net.minecraft.client.renderer.entity.LivingEntityRenderer renderer = e.renderer;
                       net.minecraft.client.renderer.SubmitNodeCollector maskBs =
                               rbOccluderCollector(new ArmSink("occludeurCorps"));
                       // OCC_BATCH is also flushed inside the lambda, while the renderer's layers
                       // are still removed.
                       renderBaseModelOnly(renderer, () -> { rbSubmitEntity(renderer, e.entity, ps, maskBs, e.partialTick); OCC_BATCH.flush(); });
                       // In safe mode each mob is flushed on its own; otherwise the group's flush
                       // waits until the projection changes or the loop ends.
                       if (rbOccluderSafeMode) {
                           // safe : flush isolé par mob
                           rbFlushOccluder();
                       } else {
                           pending = true;  // flush groupé en fin de groupe de projection
                       }
                       PerfProbe.inc(PerfProbe.Counter.MOBS);
                       any = true;
                   } catch (Throwable t) {
                       try {
                           // A failure excludes the whole entity type from later flushes. Nothing
                           // is drawn for it and any stays unchanged.
                           rbSkipOcclusion.add(e.entity.getType());
                       } catch (Throwable ignored) {
                       }
                       if (!rbMobReplayWarned) {
                           rbMobReplayWarned = true;
                           CytaDor.LOGGER.warn("AS-Outline: mob body replay failed (entité au format de vertex incompatible → écartée de l'occlusion ; logs suivants supprimés): {}", t.toString());
                       }
                   }
               }
               if (pending) {  // dernier groupe encore en attente
                   try {
                       rbFlushOccluder();
                   } catch (Throwable t) {
                       // A failed grouped flush switches on per-mob flushing for later calls; this
                       // call's result is kept.
                       rbOccluderSafeMode = true;
                       CytaDor.LOGGER.warn("AS-Outline: flush groupé de l'occludeur échoué → passage en mode sûr (flush par mob) pour identifier l'entité fautive: {}", t.toString());
                   }
               }
               if (any) {
                   maskFb.markFilled();
               }

           } finally {
               // Vidé à toutes les sorties.
               try { rbFlushOccluder(); } catch (Throwable ignored) {}
               try { OCC_BATCH.flush(); } catch (Throwable ignored) {}
               try { OCC_BATCH.flush(); } catch (Throwable ignored) {}
               if (rbProjScope != null) try { rbProjScope.close(); } catch (Throwable ignored) {}  // restaure la projection
               captureActive = false;
               mvStack.popMatrix();
               MOB_ENTRIES.clear();
           }
           // True only if at least one mob was submitted without throwing.
           return any;
       } finally {
           PerfProbe.end(PerfProbe.Slot.MOB_BODIES, rbT0);
       }
   }

   /**
    * Draws the queued self-mask replays, each under its own projection and model-view, then the
    * held-arm capture under armProj, and finally pushes the frame camera projection again. Returns
    * true when at least one replay or the arm draw completed. Returns false when nothing is queued
    * or there is no frame camera, and in those cases the queue is left untouched.
    */
   public static boolean flushDeferredPlayerMask() {
       OutlineDebug.jalon("J.masque.flush");
       if (MASK_ENTRIES.isEmpty() && !hasArmCapture) { OutlineDebug.bump("K.masque.rienACeDessiner"); return false; }
       Minecraft mc = Minecraft.getInstance();
       PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
       Matrix4f savedProj = FrameCamera.get();
       if (savedProj == null) { OutlineDebug.bump("K.masque.cameraAbsente"); return false; }

       Matrix4fStack mvStack = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
       mvStack.pushMatrix();
       long rbTmask = PerfProbe.start();
       captureActive = true;

       boolean any = false;
       try {
           OutlineDebug.jalon("J.masque.efface.L973");
           // The same shared lazy clear as the inline arm path, so a mask already started this
           // frame is drawn onto rather than wiped.
           if (!OutlineCompositor.rbMasqueEfface) {
               OutlineCompositor.rbMasqueEfface = true;
               maskFb.clear();
           }
           for (MaskEntry e : MASK_ENTRIES) {  // each capture = its own view.
               try {
                   // Each entry pushes its own projection. The saved camera projection is pushed
                   // back in the finally block.
                   ProjectionScope.push(e.proj, com.mojang.blaze3d.ProjectionType.PERSPECTIVE);
                   mvStack.identity();
                   PoseStack ps = new PoseStack();
                   ps.last().pose().set(e.modelView);
                   ps.last().normal().set(new Matrix3f(e.modelView).normal());
                   net.minecraft.client.renderer.SubmitNodeCollector maskBs = rbMaskCollector(new ArmSink("rejeuCorps"));
                   // Both batch kinds are flushed right after each replay, so each entry's
                   // vertices are drawn under that entry's projection before the next entry
                   // changes it.
                   e.replay.render(ps, maskBs, e.light);
                   OCC_BATCH.flush();
                   OCC_BATCH.flush();
                   flushArmBatches();
                   any = true;
               } catch (Throwable t) {
                   CytaDor.LOGGER.warn("AS-Outline: player mask replay failed: {}", t.toString());
               }
           }
           // Le bras capturé est dessiné sous sa propre projection.
           if (hasArmCapture) {
               try {
                   ProjectionScope.push(armProj, com.mojang.blaze3d.ProjectionType.PERSPECTIVE);
                   mvStack.identity();
                   flushArmBatches();
                   any = true;
               } catch (Throwable t) {
                   CytaDor.LOGGER.warn("AS-Outline: HMI arm capture draw failed: {}", t.toString());
               } finally {
                   // Cleared in finally, so a failed arm draw is not retried on the next flush.
                   hasArmCapture = false;  // pas de rejeu périmé
               }
           }
           if (OutlineDebug.enabled) OutlineDebug.bump("K.masque.dessine", String.valueOf(any));
           if (any) {
               maskFb.markFilled();
           }
       } finally {
           captureActive = false;
           PerfProbe.end(PerfProbe.Slot.CAPTURE, rbTmask);
           mvStack.popMatrix();
           // Pushes the frame camera projection captured at entry back, after all per-entry
           // projections.
           ProjectionScope.push(savedProj, com.mojang.blaze3d.ProjectionType.PERSPECTIVE);
           MASK_ENTRIES.clear();
       }
       return any;
   }

   /** Collecteur qui alterne entre les deux types du masque ; ne soumet aucune géométrie. */
   private static final class AlternatingMaskBufferSource implements SubmitNodeCollector {
      private final SubmitNodeCollector bs;
      private boolean useAux = false;

      AlternatingMaskBufferSource(SubmitNodeCollector bs) {
          this.bs = bs;
      }

      public VertexConsumer getBuffer(RenderType ignored) {
          useAux = !useAux;
          RenderType rbT = useAux ? PlayerMaskRenderType.MASK_AUX : PlayerMaskRenderType.MASK;
          return PlayerMaskRenderer.armBatch(rbT).open(rbT);
      }

      @Override
      public OrderedSubmitNodeCollector order(int o) {
          return this;
      }

      @Override
      public <S> void submitModel(Model<? super S> m, S st, PoseStack p, RenderType t, int l, int o, int col,
                                  TextureAtlasSprite s, int ol, ModelFeatureRenderer.CrumblingOverlay cr) {
      }

      @Override
      public void submitBlockModel(PoseStack p, RenderType t, List<BlockStateModelPart> parts, int[] tints, int l,
                                   int o, int col) {
          OutlineDebug.bump("X.puits.submitBlockModel");
      }

      @Override
      public void submitShapeOutline(PoseStack p, VoxelShape v, RenderType t, int col, float w, boolean d) {
          OutlineDebug.bump("X.puits.submitShapeOutline");
      }

      @Override
      public void submitCustomGeometry(PoseStack p, RenderType t, SubmitNodeCollector.CustomGeometryRenderer r) {
          OutlineDebug.bump("X.puits.submitCustomGeometry");
      }

      @Override
      public void submitItem(PoseStack p, ItemDisplayContext ctx, int l, int o, int col, int[] tints,
                             List<BakedQuad> q, ItemStackRenderState.FoilType f) {
          OutlineDebug.bump("X.puits.submitItem");
      }

      @Override
      public void submitShadow(PoseStack p, float a, List<EntityRenderState.ShadowPiece> pc) {
          OutlineDebug.bump("X.puits.submitShadow");
      }

      @Override
      public void submitNameTag(PoseStack p, Vec3 v, int l, Component c, boolean st, int o, CameraRenderState cam) {
          OutlineDebug.bump("X.puits.submitNameTag");
      }

      @Override
      public void submitText(PoseStack p, float x, float y, FormattedCharSequence t, boolean sh, Font.DisplayMode m,
                             int l, int col, int bg, int o) {
          OutlineDebug.bump("X.puits.submitText");
      }

      @Override
      public void submitFlame(PoseStack p, EntityRenderState st, Quaternionf q) {
          OutlineDebug.bump("X.puits.submitFlame");
      }

      @Override
      public void submitLeash(PoseStack p, EntityRenderState.LeashState st) {
          OutlineDebug.bump("X.puits.submitLeash");
      }

      @Override
      public void submitMovingBlock(PoseStack p, MovingBlockRenderState st, int l) {
          OutlineDebug.bump("X.puits.submitMovingBlock");
      }

      @Override
      public void submitBreakingBlockModel(PoseStack p, List<BlockStateModelPart> parts, int l) {
          OutlineDebug.bump("X.puits.submitBreakingBlockModel");
      }

      @Override
      public void submitQuadParticleGroup(QuadParticleRenderState st) {
          OutlineDebug.bump("X.puits.submitQuadParticleGroup");
      }

      @Override
      public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group g, CameraRenderState cam, boolean d) {
          OutlineDebug.bump("X.puits.submitGizmoPrimitives");
      }
   }

   // Collecteur de capture qui alterne entre MASK et MASK_AUX.
   private static SubmitNodeCollector rbMaskCollector(SubmitNodeCollector bs) {
       // A one-element array lets the lambda keep a toggle per collector. Successive calls return
       // MASK_AUX, MASK, MASK_AUX and so on, whatever type is requested.
       final boolean[] t = {false};
       return new CaptureCollector(bs, rt -> {
           t[0] = !t[0];
           return t[0] ? PlayerMaskRenderType.MASK_AUX : PlayerMaskRenderType.MASK;
       });
   }

   /** Extrait l'état de rendu de l'entité et le soumet au collecteur ; faux sans caméra. */
   private static boolean rbSubmitEntity(EntityRenderer renderer, Entity entity, PoseStack pose,
                                         SubmitNodeCollector collector, float partialTick) {
       CameraRenderState camera = FrameCamera.state();
       // Without a camera render state, nothing is submitted and false is returned.
       if (camera == null) return false;
       // The render state is extracted at call time from the entity's current fields, with the
       // given partialTick, so deferred replays reflect the entity as it is at flush.
       EntityRenderState state = renderer.createRenderState(entity, partialTick);
       renderer.submit(state, pose, collector, camera);
       return true;
   }

   // Collecteur de capture qui alterne entre les deux types de profondeur de l'occludeur.
   private static SubmitNodeCollector rbOccluderCollector(SubmitNodeCollector bs) {
       // Same per-collector toggle as rbMaskCollector, alternating OCCLUDER_DEPTH_AUX and
       // OCCLUDER_DEPTH.
       final boolean[] t = {false};
       return new CaptureCollector(bs, rt -> {
           t[0] = !t[0];
           return t[0] ? ViewDepthRenderType.OCCLUDER_DEPTH_AUX : ViewDepthRenderType.OCCLUDER_DEPTH;
       });
   }

   /** Vrai si l'entité est à portée des contours (plus une marge de 2 blocs) depuis la caméra. */
   private static boolean rbDansLaPorteeDesContours(LivingEntity rbE, Minecraft rbMc) {
       float rbPortee = DeferredSilhouette.porteeContours();
       // A range of zero or less admits no entity.
       if (rbPortee <= 0f) return false;
       var rbCam = rbMc.gameRenderer.mainCamera();
       if (rbCam == null) return false;
       double rbLim = rbPortee + 2.0;
       // Squared distances are compared to avoid a square root. A range of 32 gives a limit of 34,
       // so entities within 1156 squared blocks of the camera pass.
       return rbE.distanceToSqr(rbCam.position()) <= rbLim * rbLim;
   }

}

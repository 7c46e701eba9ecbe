/*
 * Forwards the game's submit calls to a wrapped collector, swapping the RenderType of model,
 * block, custom-geometry and item submissions through a substitute function; a null from that
 * function drops the submission. captureItem builds one of these collectors with a body-pass
 * substitute and a witness callback, then runs the item render state's submit through it.
 * Afterwards it uses the last quads, display context and pose the witness recorded: it either
 * registers a first-person occluder or queues a deferred silhouette with a colour, projection and
 * distance scale. The static capturing flag makes nested captureItem calls return without doing
 * anything.
 */
package com.cytador.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.color.OutlineColor;
import com.cytador.client.compat.ContourCompat;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.gl.FrameCamera;
import com.cytador.client.particle.ParticleItemMatrix;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.builders.UVPair;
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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Collecteur qui relaie les soumissions au collecteur du jeu en substituant les RenderType, et
 * capture les quads d'items pour la silhouette differee.
 */
public final class CaptureCollector implements SubmitNodeCollector {

  /**
   * Returns at once in CONTOUR style unless the stack is ring-only or its contour failed, and
   * whenever rings are disabled; in both cases neither the ring nor an occluder is produced.
   */
  public static void captureItem(ItemStackRenderState state, ItemStack stack, PoseStack pose,
                                 SubmitNodeCollector delegate, int light, int overlay, int color) {
    // En mode CONTOUR, l'anneau n'est dessine que pour les items en anneau seul ou dont le
    // contour a echoue.
    if (OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.CONTOUR && !ContourCompat.ringOnly(stack)
      && !ContourCompat.contourEchoue(stack)) {
      OutlineDebug.bump("C.anneau.saute.modeContour");
      return;
    }
    // Anneaux coupes : ni anneau ni occulteur.
    if (!OutlineConfig.ringEnabled) { OutlineDebug.bump("C.anneau.saute.anneauxCoupes"); return; }
    // One-element arrays let the lambdas below write results that the code after submit then
    // reads.
    boolean[] useAux = {false};
    boolean[] drewSomething = {false};
    @SuppressWarnings("unchecked")
    List<BakedQuad>[] capturedQuads = new List[] {List.of()};
    ItemDisplayContext[] capturedContext = {ItemDisplayContext.NONE};
    // Seules les passes "corps" sont gardees, en alternant cible principale et auxiliaire.
    CaptureCollector capture = new CaptureCollector(delegate, requested -> {
      // Non-body passes map to null, so the collector drops them. Each body pass flips useAux
      // before choosing a target, so the first body pass goes to the auxiliary target, the second
      // to the main one, and so on.
      if (!RenderTypeTexture.isBodyPass(requested)) return null;
      useAux[0] = !useAux[0];
      Identifier tex = RenderTypeTexture.extract(requested);
      if (tex != null) return SilhouetteRenderType.solidTextured(tex, false, useAux[0]);
      return useAux[0] ? SilhouetteRenderType.SILHOUETTE_SOLID_AUX : SilhouetteRenderType.SILHOUETTE_SOLID;
    });
    Matrix4f[] capturedPose = {null};
    // Keeps only the last witnessed submission. A null-context call (quads whose type was dropped)
    // replaces the record only while nothing with a context has been seen. Once a context call
    // sets drewSomething, later null calls are ignored, but a later context call still overwrites
    // the record.
    capture.witness = (q, ctx, ps) -> {
      // Contexte nul : quads vus mais ecartes, qui ne servent que d'occulteur.
      if (ctx == null && drewSomething[0]) return;
      drewSomething[0] = ctx != null;
      capturedQuads[0] = q;
      capturedContext[0] = ctx;
      capturedPose[0] = ps;
    };
    // The check comes after the collector is built but before submit, so a nested call returns
    // without submitting anything.
    if (capturing) return;
    capturing = true;
    try {
      state.submit(pose, capture, light, overlay, color);
    } finally {
      capturing = false;
    }

    // drewSomething stays false when every item submission was dropped, filtered out (Iris shadow
    // pass, block occlusion) or never reached the witness. What remains can only be used as a
    // first-person occluder.
    if (!drewSomething[0]) {
      // Rien de dessine : l'item tenu en premiere personne sert encore d'occulteur.
      OutlineDebug.bump("3.capture.nothingDrawn");
      ItemDisplayContext ctx = capturedContext[0];
      // A missing or NONE context falls back to the context CurrentItem recorded during submit.
      if (ctx == null || ctx == ItemDisplayContext.NONE) {
        ctx = CurrentItem.context();
      }
      boolean heldFirstPerson = HeldItemDetection.heldLocalFirstPerson(stack, ctx);
      Matrix4f handProj = ParticleItemMatrix.handProj;
      if (!heldFirstPerson) {
        if (OutlineDebug.enabled) OutlineDebug.bump("3.occSeul.rejet.pasMain", String.valueOf(ctx));
      } else if (capturedQuads[0] != null && !capturedQuads[0].isEmpty()) {
        if (handProj == null) {
          OutlineDebug.bump("3.occSeul.rejet.sansProjMain");
        } else {
          // The pose and the hand projection are copied, so later changes to the shared matrices
          // do not move the queued occluder.
          Matrix4f occluderPose = capturedPose[0] != null ? new Matrix4f(capturedPose[0])
                  : new Matrix4f(pose.last().pose());
          DeferredSilhouette.addFpOccluder(capturedQuads[0], occluderPose, new Matrix4f(handProj), 1.0f, light);
          if (OutlineDebug.enabled) {
            OutlineDebug.bump("3.capture.occludeurSeul", capturedQuads[0].size() + " quads");
          }
        }
      } else {
        OutlineDebug.bump("3.occSeul.rejet.sansQuads", capturedQuads[0] == null ? "nul" : "vide");
      }
      return;
    }

    // Without a colour from OutlineColor the outline defaults to white (1, 1, 1).
    float[] rgb = OutlineColor.forItem(stack, capturedQuads[0]);
    float colR = rgb != null ? rgb[0] : 1.0f;
    float colG = rgb != null ? rgb[1] : 1.0f;
    float colB = rgb != null ? rgb[2] : 1.0f;
    OutlineCompositor.setActiveColor(colR, colG, colB);
    OutlineCompositor.markRendered();
    OutlineDebug.bump("3.capture.markRendered");

    ItemDisplayContext ctx = capturedContext[0];
    boolean heldFirstPerson = HeldItemDetection.heldLocalFirstPerson(stack, ctx);
    // Projection du bras en premiere personne, sinon celle de la camera du monde.
    Matrix4f proj = heldFirstPerson ? ParticleItemMatrix.handProj : FrameCamera.get();
    if (OutlineDebug.enabled) {
      OutlineDebug.bump(heldFirstPerson ? "9.proj.choisie.bras" : "9.proj.choisie.monde");
    }
    if (OutlineDebug.enabled) {
      OutlineDebug.bump(heldFirstPerson ? "Z.proj.bras" : "Z.proj.monde", OutlineDebug.mat(proj));
    }
    if (proj == null) {
      OutlineDebug.bump("3.capture.noCamera");
      return;
    }
    // The view matrix feeds diagnostics only. The silhouette uses the captured pose, which
    // submitItem already built as model-view x pose.
    Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
    OutlineDebug.once("9.repere.vue", () -> OutlineDebug.mat(view));
    OutlineDebug.once("9.repere.pose", () -> OutlineDebug.mat(pose.last().pose()));
    Matrix4f itemPose = capturedPose[0] != null ? capturedPose[0] : new Matrix4f(pose.last().pose());
    Matrix4f modelView = new Matrix4f(itemPose);
    OutlineDebug.once("9.repere.retenu",
            () -> (heldFirstPerson ? "main, pose seule : " : "monde, vue x pose : ") + OutlineDebug.mat(modelView));
    OutlineDebug.once("9.repere.produit", () -> OutlineDebug.mat(modelView));

    // Echelle selon la distance de l'item, bornee a [0.05, 1].
    Matrix4f poseMatrix = itemPose;
    // The translation column of the pose gives the item's distance from the eye. The scale is
    // 2/distance, with distance floored at 0.5 and the result clamped. For example, distance 4
    // gives 0.5, distance 0.2 gives 2/0.5 = 4 clamped to 1, and distance 100 gives 0.02 raised to
    // 0.05.
    float dx = poseMatrix.m30();
    float dy = poseMatrix.m31();
    float dz = poseMatrix.m32();
    float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    float itemScale = Math.max(0.05f, Math.min(1.0f, 2.0f / Math.max(0.5f, distance)));
    boolean firstPerson = heldFirstPerson;

    // Diagnostic : position projetee du premier sommet.
    String clipInfo;
    // Catching Throwable also covers a first quad that cannot be read, so the diagnostic never
    // aborts the capture.
    try {
      Vector3fc p0 = capturedQuads[0].get(0).position(0);
      Vector4f v = new Vector4f(p0.x(), p0.y(), p0.z(), 1.0f);
      new Matrix4f(proj).mul(modelView).transform(v);
      clipInfo = Math.abs(v.w) < 1e-06f ? "w nul, projection degeneree"
              : String.format("ndc(%.3f %.3f %.3f) w=%.3f", v.x / v.w, v.y / v.w, v.z / v.w, v.w);
    } catch (Throwable t) {
      clipInfo = "indisponible";
    }
    if (OutlineDebug.enabled) {
      OutlineDebug.bump(heldFirstPerson ? "Z.clip.main" : "Z.clip.monde", clipInfo);
    }
    try {
      Vector3fc p0 = capturedQuads[0].get(0).position(0);
      Vector4f v = new Vector4f(p0.x(), p0.y(), p0.z(), 1.0f);
      // This second projection also applies the view matrix, for comparison with the one above.
      new Matrix4f(proj).mul(view).mul(modelView).transform(v);
      String clipWithView = Math.abs(v.w) < 1e-06f ? "w nul"
              : String.format("ndc(%.3f %.3f %.3f) w=%.3f", v.x / v.w, v.y / v.w, v.z / v.w, v.w);
      if (OutlineDebug.enabled) {
        OutlineDebug.bump(heldFirstPerson ? "Z.clip.mainAvecVue" : "Z.clip.mondeAvecVue", clipWithView);
      }
    } catch (Throwable t) {
      if (OutlineDebug.enabled) {
        OutlineDebug.bump(heldFirstPerson ? "Z.clip.mainAvecVue" : "Z.clip.mondeAvecVue", "indisponible");
      }
    }
    OutlineDebug.once("Z.vue", () -> OutlineDebug.mat(view));
    if (heldFirstPerson) {
      OutlineDebug.jalon("J.produit.main");
    }
    if (OutlineDebug.enabled) {
      OutlineDebug.bump(heldFirstPerson ? "Y.capture.main" : "Y.capture.monde", OutlineDebug.mat(modelView));
    }
    // Passes the context held by CurrentItem rather than the captured one, together with the
    // colour chosen above.
    DeferredSilhouette.add(capturedQuads[0], modelView, proj, itemScale, light, firstPerson,
            CurrentItem.context(), colR, colG, colB);
    if (OutlineDebug.enabled) {
      OutlineDebug.bump("3.capture.deferred",
              (firstPerson ? "fp" : "monde") + " scale=" + String.format("%.2f", itemScale));
    }
  }

  /** Vrai pendant le submit de captureItem : un appel imbrique est ignore. */
  public static volatile boolean capturing = false;

  private final OrderedSubmitNodeCollector delegate;
  /**
   * Returns the RenderType to use instead, or null to drop the submission.
   */
  private final Function<RenderType, RenderType> substitute;
  /**
   * Null unless set by captureItem or copied by order(). When it is set, submitItem reports quads
   * to it and emits no geometry of its own.
   */
  private RbWitness witness;

  public CaptureCollector(OrderedSubmitNodeCollector delegate, Function<RenderType, RenderType> substitute) {
    this.delegate = delegate;
    this.substitute = substitute;
  }

  private RenderType sub(RenderType requested) {
    return substitute.apply(requested);
  }

  @Override
  public OrderedSubmitNodeCollector order(int order) {
    // Only a full SubmitNodeCollector delegate can produce an ordered child. That child is wrapped
    // with the same substitute and witness, so ordered submissions are still swapped and
    // witnessed. Otherwise the order is ignored and this collector is returned.
    if (delegate instanceof SubmitNodeCollector s) {
      CaptureCollector c = new CaptureCollector(s.order(order), substitute);
      c.witness = witness;
      return c;
    }
    return this;
  }

  // Vrai quand l'item en cours de rendu est affiche en interface (contexte GUI).
  private boolean inInterface() {
    return CurrentItem.context() == ItemDisplayContext.GUI;
  }

  @Override
  public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type,
                              int light, int overlay, int color, TextureAtlasSprite sprite,
                              int outline, ModelFeatureRenderer.CrumblingOverlay crumbling) {
    // En interface, on relaie sans substitution.
    if (inInterface()) {
      OutlineDebug.bump("Y.collecteur.interface.modele");
      delegate.submitModel(model, state, pose, type, light, overlay, color, sprite, outline, crumbling);
      return;
    }
    if (OutlineDebug.enabled) {
      OutlineDebug.bump("Y.collecteur.modele." + (model != null ? model.getClass().getSimpleName() : "null"));
    }
    // A null substitution drops the model entirely instead of forwarding it.
    RenderType t = sub(type);
    if (t == null) return;
    delegate.submitModel(model, state, pose, t, light, overlay, color, sprite, outline, crumbling);
  }

  @Override
  public void submitBlockModel(PoseStack pose, RenderType type, List<BlockStateModelPart> parts,
                               int[] tints, int light, int overlay, int color) {
    // En interface, on relaie sans substitution.
    if (inInterface()) {
      OutlineDebug.bump("Y.collecteur.interface.blocModele");
      delegate.submitBlockModel(pose, type, parts, tints, light, overlay, color);
      return;
    }
    RenderType t = sub(type);
    if (t == null) return;
    delegate.submitBlockModel(pose, t, parts, tints, light, overlay, color);
  }

  /**
   * Shape outlines are always forwarded unchanged, even outside the interface.
   */
  @Override
  public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType renderType, int color, float lineWidth, boolean depthTest) {
    OutlineDebug.bump("Y.collecteur.contourBloc");
    delegate.submitShapeOutline(pose, shape, renderType, color, lineWidth, depthTest);
  }

  @Override
  public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
    if (OutlineDebug.enabled)
      OutlineDebug.bump("Y.collecteur.geometrie", type != null ? String.valueOf(type) : "null");
    // Geometry is substituted even in the interface, unlike models and block models.
    RenderType t = sub(type);
    if (t == null) return;
    // Triangles, bandes et eventails verses dans un type en quads passent par FormatAdapter.
    if (type != null && t.primitiveTopology() == PrimitiveTopology.QUADS
            && FormatAdapter.supports(type.primitiveTopology())) {
      CustomGeometryRenderer inner = renderer;
      renderer = (last, vc) -> inner.render(last, new FormatAdapter(vc, type.primitiveTopology()));
    }
    delegate.submitCustomGeometry(pose, t, renderer);
  }

  @Override
  public void submitItem(PoseStack pose, ItemDisplayContext displayContext, int light,
                         int overlay, int color, int[] tintLayers, List<BakedQuad> quads,
                         ItemStackRenderState.FoilType foilType) {
    if (OutlineDebug.enabled) OutlineDebug.bump("2.submitItem.in", String.valueOf(displayContext));
    if (OutlineDebug.enabled) OutlineDebug.bump("D.item.entree." + displayContext);

    // Au mask pass, rien n'est capture.
    if (PlayerMaskRenderer.maskItemPass) {
      OutlineDebug.bump("2.submitItem.horsMasque");
      return;
    }
    // Memorise le contexte d'affichage de l'item en cours.
    CurrentItem.set(CurrentItem.stack(), displayContext);

    // GUI : relaye tel quel.
    if (displayContext == ItemDisplayContext.GUI) {
      OutlineDebug.bump("2.submitItem.guiRedelegue");
      delegate.submitItem(pose, displayContext, light, overlay, color, tintLayers, quads, foilType);
      return;
    }

    // Returns before the witness is called, so an empty item leaves the capture's record
    // unchanged.
    if (quads == null || quads.isEmpty()) {
      OutlineDebug.bump("2.submitItem.noQuads");
      return;
    }
    // Le RenderType du premier quad sert pour tout le tableau.
    RenderType requested = quads.get(0).materialInfo().itemRenderType();
    OutlineDebug.once("2.submitItem.firstType", () -> String.valueOf(requested));
    RenderType t = sub(requested);
    if (t == null) {
      OutlineDebug.bump("2.submitItem.dropped");
      // A dropped item is still reported, with a null context, so captureItem can use its quads as
      // an occluder.
      if (witness != null) {
        witness.seen(quads, null, new Matrix4f(RenderSystem.getModelViewMatrixCopy()).mul(pose.last().pose()));
      }
      return;
    }
    OutlineDebug.once("2.submitItem.poseRecue", () -> displayContext + " " + OutlineDebug.mat(pose.last().pose()));
    if (OutlineDebug.enabled)
      OutlineDebug.bump("2.submitItem.emitted", quads.size() + " quads -> " + t);
    // Pas de capture pendant la passe d'ombres d'Iris.
    if (IrisCompat.isRenderingShadowPass()) {
      OutlineDebug.bump("I.capture.passeOmbres");
      return;
    }
    // Occlusion par les blocs : testee pour les items au sol ou fixes, et pour les items tenus
    // en troisieme personne par une autre entite que le joueur local.
    boolean testOcclusion = false;
    if (displayContext == ItemDisplayContext.GROUND
      || displayContext == ItemDisplayContext.FIXED) {
      testOcclusion = true;
    } else if (displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
      || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
      Entity ent = CurrentRenderEntity.get();
      if (ent != null && ent != Minecraft.getInstance().player) testOcclusion = true;
    }
    if (OutlineDebug.enabled) {
      OutlineDebug.bump(testOcclusion ? "R.occlusion.teste" : "R.occlusion.nonTeste");
    }
    if (testOcclusion && BlockOcclusion.isOccluded(pose)) {
      OutlineDebug.bump("R.occlusion.bloc");
      return;
    }
    // Diagnostic : la projection de la camera date-t-elle de cette frame ?
    if (FrameCamera.projFrameId != OutlineDebug.frameId) {
      if (OutlineDebug.enabled) {
        OutlineDebug.bump("F.proj.perimee", "capture=" + OutlineDebug.frameId + " proj=" + FrameCamera.projFrameId);
      }
    } else {
      OutlineDebug.bump("F.proj.fraiche");
    }
    OutlineDebug.bump("O.mvALaCapture", OutlineDebug.mat(RenderSystem.getModelViewMatrixCopy()));
    if (witness != null) {
      // The pose is model-view x pose, so captureItem can use it directly as model-view.
      witness.seen(quads, displayContext,
              new Matrix4f(RenderSystem.getModelViewMatrixCopy()).mul(pose.last().pose()));
    }
    // Avec un temoin, seule la silhouette differee est emise.
    if (witness != null) {
      OutlineDebug.bump("N.emission.differeeSeule");
      return;
    }
    // Emits each quad as four vertices in white, full bright, with no overlay and a fixed up
    // normal. Only position and UV come from the quad, which suits a flat silhouette fill.
    delegate.submitCustomGeometry(pose, t, (last, vc) -> {
      for (BakedQuad q : quads) {
        for (int i = 0; i < 4; i++) {
          Vector3fc v = q.position(i);
          long uv = q.packedUV(i);
          vc.addVertex(last, v.x(), v.y(), v.z())
                  .setColor(255, 255, 255, 255)
                  .setUv(UVPair.unpackU(uv), UVPair.unpackV(uv))
                  .setOverlay(OverlayTexture.NO_OVERLAY)
                  .setLight(LightConstants.FULL_BRIGHT)
                  .setNormal(0.0f, 1.0f, 0.0f);
        }
      }
    });
  }

  /**
   * The remaining submissions are forwarded unchanged, with no substitution, filtering or witness.
   */
  @Override
  public void submitShadow(PoseStack pose, float alpha, List<EntityRenderState.ShadowPiece> pieces) {
    delegate.submitShadow(pose, alpha, pieces);
  }

  @Override
  public void submitNameTag(PoseStack pose, Vec3 offset, int light,
                            Component text, boolean seeThrough, int outline, CameraRenderState camera) {
    delegate.submitNameTag(pose, offset, light, text, seeThrough, outline, camera);
  }

  @Override
  public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text,
                         boolean dropShadow, Font.DisplayMode displayMode, int packedLight, int color,
                         int backgroundColor, int outlineColor) {
    delegate.submitText(pose, x, y, text, dropShadow, displayMode, packedLight, color, backgroundColor, outlineColor);
  }

  @Override
  public void submitFlame(PoseStack pose, EntityRenderState renderState, Quaternionf rotation) {
    delegate.submitFlame(pose, renderState, rotation);
  }

  @Override
  public void submitLeash(PoseStack pose, EntityRenderState.LeashState leashState) {
    delegate.submitLeash(pose, leashState);
  }

  @Override
  public void submitMovingBlock(PoseStack matrices, MovingBlockRenderState state, int packedLight) {
    delegate.submitMovingBlock(matrices, state, packedLight);
  }

  @Override
  public void submitBreakingBlockModel(PoseStack matrices, List<BlockStateModelPart> parts,
                                       int light) {
    delegate.submitBreakingBlockModel(matrices, parts, light);
  }

  @Override
  public void submitQuadParticleGroup(QuadParticleRenderState state) {
    delegate.submitQuadParticleGroup(state);
  }

  @Override
  public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group group, CameraRenderState state, boolean depthTest) {
    delegate.submitGizmoPrimitives(group, state, depthTest);
  }

  // Recoit les quads, le contexte d'affichage et la pose (vue x pose) d'un item capture.
  @FunctionalInterface
  public interface RbWitness {
    /**
     * context is null when the quads' render type was dropped by the substitute; pose already
     * includes the model-view matrix.
     */
    void seen(List<BakedQuad> quads, ItemDisplayContext context, Matrix4f pose);
  }

}

package com.cytador.client.particle;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.gl.FrameCamera;
import com.cytador.client.gl.ImmediateBatch;
import com.cytador.client.gl.ProjectionScope;
import com.cytador.mixin.ParticleEngineAccessor;
import com.cytador.mixin.ParticleGroupAccessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Dessine les runes de main (groupe {@link GlowEnchantParticle#RB_HAND}) avec la
 * projection du bras et une vue identité, regroupées par atlas dans un lot
 * immédiat.
 */
public final class HandParticleRenderer {

    private HandParticleRenderer() {}

    /**
     * Dessine la couche demandée ; pour la couche de main, dessine ensuite aussi
     * les couches fournies par {@link GlowLayers#handIpLayers()}.
     */
    public static void renderWithBorrowed(
            ParticleEngine engine,
            Lightmap lightTexture,
            Camera camera,
            float partialTick,
            SingleQuadParticle.Layer wanted,
            SubmitNodeCollector collector) {
        render(engine, lightTexture, camera, partialTick, wanted, collector);
        if (wanted == GlowLayers.HAND) {
            for (SingleQuadParticle.Layer t : GlowLayers.handIpLayers()) {
                render(engine, lightTexture, camera, partialTick, t, collector);
            }
        }
    }

    public static void render(
            ParticleEngine engine,
            Lightmap lightTexture,
            Camera camera,
            float partialTick,
            SingleQuadParticle.Layer wanted,
            SubmitNodeCollector collector) {
        if (!GlowEnchantParticle.renderHandPass) {
            // Le compteur dit pourquoi rien ne se dessine hors de la passe de main.
            OutlineDebug.bump("R.dessinMain.horsPasse");
            return;
        }
        OutlineDebug.bump("R.dessinMain.entree");
        ParticleGroup<?> groupe = ((ParticleEngineAccessor) engine)
                .astoutline$particles()
                .get(GlowEnchantParticle.RB_HAND);
        if (groupe == null) return;

        Queue<? extends Particle> file = ((ParticleGroupAccessor) groupe).astoutline$file();
        if (file == null || file.isEmpty()) return;

        Matrix4f proj = FrameCamera.armProjection(new Matrix4f());
        if (proj == null) {
            OutlineDebug.bump("R.runes.sansProjection");
            return;
        }
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        // Filet de sécurité de la pile de matrices : si le dessin lance une
        // exception, le pop du finally évite de laisser la vue empilée.
        mv.pushMatrix();
        int rbEcrites = 0;
        try (ProjectionScope ps = ProjectionScope.push(proj, ProjectionType.PERSPECTIVE)) {
            mv.identity();

            // Chaque rune porte son atlas : on regroupe par atlas pour un lot
            // (et un type de rendu) par atlas.
            RB_PAR_ATLAS.clear();
            for (Particle p : file) {
                if (p instanceof GlowEnchantParticle rune && rune.getLayer() == wanted) {
                    Identifier rbA = rune.rbAtlas();
                    if (OutlineDebug.enabled) {
                        OutlineDebug.bump("R.runes.atlas."
                                + rbA.getNamespace() + "_"
                                + rbA.getPath().replace('/', '_'));
                    }
                    RB_PAR_ATLAS.computeIfAbsent(rbA, a -> new java.util.ArrayList<>()).add(rune);
                }
            }
            for (Map.Entry<Identifier, List<GlowEnchantParticle>> rbGroupe : RB_PAR_ATLAS.entrySet()) {
                RenderType type = GlowLayers.typeMain(rbGroupe.getKey());
                VertexConsumer vc = BATCH.open(type);
                for (GlowEnchantParticle rune : rbGroupe.getValue()) {
                    if (rune.rbEmitEye(vc, partialTick)) rbEcrites++;
                }
                BATCH.flush();
            }
        } catch (Throwable t) {
            // Ne pas remonter l'erreur : elle interromprait tout le rendu pour
            // quelques runes d'enchantement.
            CytaDor.LOGGER.warn("AS-Outline: rendu des runes de main echoue", t);
        } finally {
            mv.popMatrix();
        }
        if (OutlineDebug.enabled) {
            OutlineDebug.bump("R.runes.dessinees", rbEcrites + "/" + file.size());
        }
    }

    /** Les runes de main regroupées par atlas ; réutilisée d'une image à l'autre. */
    private static final LinkedHashMap<Identifier, List<GlowEnchantParticle>> RB_PAR_ATLAS =
            new LinkedHashMap<>();

    private static final ImmediateBatch BATCH =
            new ImmediateBatch("astoutline/runes main", 64 * 1024);
}

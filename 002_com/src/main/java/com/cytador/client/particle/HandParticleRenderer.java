package com.cytador.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.mixin.ParticleEngineAccessor;

import java.util.Queue;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_3999;
import net.minecraft.class_4184;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_757;
import net.minecraft.class_765;
import net.minecraft.class_9801;

/**
 * Rendu manuel des particules main {@code GLOW_ENCHANT_HAND} et de leurs types IP par atlas.
 *
 * <p>Calque la boucle de rendu du moteur de particules (boucle particules, begin/draw, mesh)
 * mais force {@code enableDepthTest} + {@code setShader} avant chaque type.
 */
public final class HandParticleRenderer {

    private HandParticleRenderer() {}

    /**
     * Dessine le type {@code wanted} puis, pour le type main, tous les types IP main par atlas.
     * Un type sans particules est ignoré.
     */
    public static void renderWithBorrowed(class_702 engine, class_765 lightTexture, class_4184 activeRenderInfo,
                                          float partialTicks, class_3999 wanted) {
        // The glint type is drawn first and its IP types after it, so the src-over sprites are
        // drawn over the additive glint.
        render(engine, lightTexture, activeRenderInfo, partialTicks, wanted);
        // Compared by identity. Any other type is drawn alone.
        if (wanted == GlowEnchantParticle.GLOW_ENCHANT_HAND) {
            for (class_3999 t : GlowEnchantParticle.handIpTypes()) render(engine, lightTexture, activeRenderInfo, partialTicks, t);
        }
    }

    /** Dessine une queue de particules du type {@code wanted} avec le shader + état GL correct. */
    public static void render(class_702 engine, class_765 lightTexture, class_4184 activeRenderInfo,
                              float partialTicks, class_3999 wanted) {

        // Accès aux queues et au gestionnaire de textures via mixin.
        ParticleEngineAccessor acc = (ParticleEngineAccessor) engine;
        // Queues are keyed by type instance. A type that has never held a particle has no queue.
        Queue<class_703> queue = acc.astoutline$particles().get(wanted);
        if (queue == null || queue.isEmpty()) return;

        // Active la lightmap.
        lightTexture.method_3316();
        // The type's begin call runs after this line. The hand types turn the depth test off
        // again.
        RenderSystem.enableDepthTest();
        // Restaure le shader par défaut au cas où le dessin précédent en aurait laissé un autre.
        RenderSystem.setShader(class_757::method_34546);

        class_289 tess = class_289.method_1348();
        // Null when the type refuses to begin, as the hand types do outside their pass. Nothing is
        // drawn in that case, but the state below is still restored.
        class_287 bb = wanted.method_18130(tess, acc.astoutline$textureManager());

        if (bb != null) {
            try {
                for (class_703 particle : queue) {
                    particle.method_3074(bb, activeRenderInfo, partialTicks);
                }

                class_9801 mesh = bb.method_60794();
                if (mesh != null) class_286.method_43433(mesh);
            } catch (Throwable t) {
                // Rendu best-effort : une erreur ne doit pas interrompre la frame ; on abandonne le dessin des runes.
                CytaDor.LOGGER.warn("AS-Outline: rendu des runes de main \u00e9chou\u00e9: {}", t.toString());
                // The state restoration below still runs after a failure.
                tess.method_60828();
            }
        }

        // Restaure l'état attendu par les suivants.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        // Undoes the lightmap enabling above.
        lightTexture.method_3315();
    }
}

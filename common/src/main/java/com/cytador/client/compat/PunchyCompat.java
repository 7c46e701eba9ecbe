package com.cytador.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.CytaDor;
import com.cytador.client.HeldItemDetection;
import com.cytador.client.PerfProbe;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.platform.PlatformHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class PunchyCompat {
    private PunchyCompat() {
    }

    private static Boolean loaded;
    private static boolean resolved;
    private static Method renderFirstPerson;
    private static Method isModEnabled;

    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = PlatformHelper.isModLoaded("punchy");
            CytaDor.LOGGER.info("AS-Outline: Punchy détecté = {}", loaded);
        }
        return loaded;
    }

    private static void resolve() {
        if (resolved) return;
        // The flag is set before any lookup, so a failed resolution is never retried and the
        // integration stays off for the session.
        resolved = true;
        if (!isLoaded()) return;
        try {
            Class<?> armRenderer = Class.forName("punchy.client.render.PunchyArmRenderer");
            // Cible = `renderFirstPerson(ItemInHandRenderer, LocalPlayer, float, PoseStack, tampon, lumière)`.
            // Le type du tampon n'est pas contrôlé (il est seulement journalisé) ;
            // les autres paramètres sont validés par `isAssignableFrom`, pas par
            // égalité stricte de classe.
            renderFirstPerson = null;
            for (Method m : armRenderer.getDeclaredMethods()) {
                if (!m.getName().equals("renderFirstPerson") || !Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] p = m.getParameterTypes();
                // Exactly six parameters are expected. The fifth (the buffer) and the sixth (the
                // light) are not type-checked here.
                if (p.length != 6) continue;
                // [0]=ItemInHandRenderer, [1]=LocalPlayer, [2]=float, [3]=PoseStack, [4]=tampon ; [5]=lumière (ignoré)
                if (p[0].isAssignableFrom(ItemInHandRenderer.class)
                        && p[1].isAssignableFrom(LocalPlayer.class)
                        && p[2] == float.class
                        && p[3].isAssignableFrom(PoseStack.class)) {
                    renderFirstPerson = m;
                    CytaDor.LOGGER.info("AS-Outline: Punchy renderFirstPerson resolu, tampon = {}", p[4].getName());
                    break;
                }
            }
            if (renderFirstPerson == null) {
                throw new NoSuchMethodException("renderFirstPerson introuvable sous une forme exploitable dans " + armRenderer.getName());
            }
            renderFirstPerson.setAccessible(true);
            // Lue par réflexion : pas de dépendance de compilation à Punchy.
            // Si la méthode est introuvable, on désactive l'intégration proprement.
            Class<?> config = Class.forName("punchy.config.PunchyConfig");
            isModEnabled = config.getDeclaredMethod("isModEnabled");
            isModEnabled.setAccessible(true);
            CytaDor.LOGGER.info("AS-Outline: Punchy integration prête (renderFirstPerson + isModEnabled résolus)");
        } catch (Throwable t) {
            // Both handles are cleared together, because renderFirstPerson may already be set when
            // the isModEnabled lookup fails. isActive() then reports false instead of a half-ready
            // integration.
            renderFirstPerson = null;
            isModEnabled = null;
            CytaDor.LOGGER.warn("AS-Outline: Punchy présent mais réflexion échouée ({}) → intégration désactivée",
                    t.toString());
        }
    }

    public static boolean isActive() {
        if (!isLoaded()) return false;
        resolve();
        if (renderFirstPerson == null || isModEnabled == null) return false;
        long now = System.nanoTime();
        // The config call is cached for 50 ms, so at most one reflective call is made per 50 ms
        // window, however many frames ask.
        if (now - activeStamp < CACHE_TTL_NANOS) return activeCached;
        activeStamp = now;
        try {
            // A null or non-Boolean result counts as disabled.
            activeCached = Boolean.TRUE.equals(isModEnabled.invoke(null));
        } catch (Throwable t) {
            // A failing call counts as inactive until the cache expires, and then it is tried
            // again.
            activeCached = false;
        }
        return activeCached;
    }

    // --- Pivot du bras ---

    private static Field heldPivotField;
    private static boolean pivotResolved;
    private static final long CACHE_TTL_NANOS = 50_000_000L;
    private static long activeStamp = 0L;
    private static boolean activeCached = false;

    /**
     * Le pivot côté bras pour {@code arm}, lu dans le champ
     * {@code HELD_PIVOT_WORLD} de Punchy.
     * <p>
     * Repli sûr : {@code null} si Punchy est absent, son champ introuvable
     * ou s'il n'a pas de pivot pour ce bras.
     */
    public static Vec3 heldPivotWorld(HumanoidArm arm) {
        if (!isLoaded() || arm == null) return null;
        if (!pivotResolved) {
            // There is one lookup attempt only. After a failure, every later call returns null
            // straight away.
            pivotResolved = true;
            try {
                Class<?> inHand = Class.forName("punchy.client.render.InHandBlockEntityRenderer");
                heldPivotField = inHand.getDeclaredField("HELD_PIVOT_WORLD");
                heldPivotField.setAccessible(true);
                CytaDor.LOGGER.info("AS-Outline: Punchy HELD_PIVOT_WORLD résolu (runes suivront le pivot natif)");
            } catch (Throwable t) {
                heldPivotField = null;
                CytaDor.LOGGER.warn("AS-Outline: Punchy HELD_PIVOT_WORLD introuvable ({}) → runes en repli", t.toString());
            }
        }
        if (heldPivotField == null) return null;
        try {
            Object map = heldPivotField.get(null);
            // The field is read on each call and not cached, so a replaced map is still seen. A
            // missing entry for the arm gives null.
            if (!(map instanceof Map<?, ?> m)) return null;
            Object v = m.get(arm);
            if (!(v instanceof Vec3 vec)) return null;
            return vec;
        } catch (Throwable e) {
            return null;
        }
    }

    // --- Pivot « à nous » : instantané des pivots de Punchy ---

    private static volatile Vec3 ourPivotLeft;
    private static volatile Vec3 ourPivotRight;
    private static volatile long ourPivotNanos;

    /** Capture les pivots des deux bras et horodate l'instantané. */
    public static void captureOurPivot() {
        // Either arm may be null here. ourHeldPivot then falls back to a live read for that arm.
        ourPivotLeft = heldPivotWorld(HumanoidArm.LEFT);
        ourPivotRight = heldPivotWorld(HumanoidArm.RIGHT);
        ourPivotNanos = System.nanoTime();
    }

    /** Pivot à employer pour {@code arm} : l'instantané tant qu'il est
     *  frais (au plus 200 ms) et présent, sinon la lecture directe. */
    public static Vec3 ourHeldPivot(HumanoidArm arm) {
        if (arm == null) return null;
        // A snapshot older than 200 ms is ignored and Punchy's map is read directly.
        if (System.nanoTime() - ourPivotNanos > 200_000_000L) return heldPivotWorld(arm);
        Vec3 ours = (arm == HumanoidArm.LEFT) ? ourPivotLeft : ourPivotRight;
        return ours != null ? ours : heldPivotWorld(arm);
    }

    /**
     * Rejoue le rendu première personne de Punchy dans le tampon donné.
     * Un échec est journalisé et ignoré.
     */
    public static void renderFirstPerson(ItemInHandRenderer handRenderer, LocalPlayer player, float partialTicks,
            PoseStack poseStack, SubmitNodeCollector buffer, int light) {
        // The handle is only set by resolve(), which runs through isActive(). Until then this call
        // is skipped silently.
        if (renderFirstPerson == null) return;
        long rbT0 = PerfProbe.start();
        try {
            renderFirstPerson.invoke(null, handRenderer, player, partialTicks, poseStack, buffer, light);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: Punchy renderFirstPerson re-invoke échoué: {}", t.toString());
        } finally {
            // This sits in finally so the PUNCHY timing slot closes even when the invoke throws.
            PerfProbe.end(PerfProbe.Slot.PUNCHY, rbT0);
        }
    }

    /**
     * La pile contient-elle déjà la vue-modèle de l'œil ? Vrai seulement si
     * Punchy est actif, que le contexte est une main en tiers personne et que
     * l'objet est tenu par le joueur local en première personne.
     * <p>
     * Repli sûr vers « non » (on compose alors nous-mêmes).
     */
    public static boolean pileDejaOeil(ItemStack stack, ItemDisplayContext ctx) {
        if (!isActive()) return false;
        // Only the third-person hand contexts can already carry the eye transform. Every other
        // context is composed by us.
        if (ctx != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND && ctx != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return false;
        }
        return HeldItemDetection.heldLocalFirstPerson(stack, ctx);
    }

    /**
     * Convertit l'espace-modèle de la pile en espace-vue.
     * <p>
     * Si {@link #pileDejaOeil(ItemStack, ItemDisplayContext)} est vraie, la
     * pile est rendue telle quelle ; sinon on la compose avec la matrice
     * modèle-vue courante. La branche prise est comptée
     * ({@code R.repere.pile.dejaOeil} / {@code R.repere.pile.produit}).
     */
    public static Matrix4f modeleVersOeil(PoseStack pose, ItemStack stack, ItemDisplayContext ctx) {
        // The pose is copied so later pushes on the PoseStack do not change the returned matrix.
        Matrix4f pile = new Matrix4f(pose.last().pose());
        boolean dejaOeil = pileDejaOeil(stack, ctx);
        if (OutlineDebug.enabled) OutlineDebug.bump(dejaOeil ? "R.repere.pile.dejaOeil" : "R.repere.pile.produit");
        // À-l'œil : la vue-modèle est déjà composée sur la pile.
        if (dejaOeil) return pile;
        // The product is modelView × pile, so the stack transform applies first and the view
        // transform after it. Composing when the stack is already in eye space would apply the
        // view twice.
        return new Matrix4f(RenderSystem.getModelViewMatrixCopy()).mul(pile);
    }
}

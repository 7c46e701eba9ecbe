package com.cytador.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.CytaDor;
import com.cytador.platform.PlatformHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Compat réflexive avec Punchy.
 *
 * <p>Détection via {@link PlatformHelper#isModLoaded}, puis résolution réflexive de
 * {@code PunchyArmRenderer.renderFirstPerson} (re-invoqué directement) et de
 * {@code PunchyConfig.isModEnabled} (gate de {@link #isActive()}). Lecture seule du
 * pivot {@code HELD_PIVOT_WORLD} de son {@code InHandBlockEntityRenderer}.
 * Aucun accès direct à une classe Punchy : si quoi que ce soit manque, les champs
 * restent null → zéro-op, aucun crash.
 */
public final class PunchyCompat {

    /**
     * Tri-state cache: null until the first call, then the mod-loaded answer, so the detection log
     * line is written only once.
     */
    private static Boolean loaded;
    private static boolean resolved;
    private static Method renderFirstPerson;
    private static Method isModEnabled;

    private PunchyCompat() {}

    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = PlatformHelper.isModLoaded("punchy");
            CytaDor.LOGGER.info("AS-Outline: Punchy détecté = {}", loaded);
        }
        return loaded;
    }

    /** Résout (réflexivement) l'entrée de la passe + le gate. N'aboutit que si les
     *  deux classes/signatures existent — sinon les champs restent null (zéro-op). */
    private static void resolve() {
        if (resolved) return;
        // Set before the lookup so that a failed reflection is tried only once; later calls keep
        // the null fields and stay a no-op.
        resolved = true;
        if (!isLoaded()) return;
        try {
            Class<?> arm = Class.forName("punchy.client.render.PunchyArmRenderer");
            renderFirstPerson = arm.getDeclaredMethod("renderFirstPerson", ItemInHandRenderer.class,
                    LocalPlayer.class, float.class, PoseStack.class, MultiBufferSource.class, int.class);
            renderFirstPerson.setAccessible(true);

            Class<?> cfg = Class.forName("punchy.config.PunchyConfig");
            isModEnabled = cfg.getDeclaredMethod("isModEnabled");
            isModEnabled.setAccessible(true);
            CytaDor.LOGGER.info("AS-Outline: Punchy integration prête (renderFirstPerson + isModEnabled résolus)");
        } catch (Throwable t) {
            // Both are cleared together: if the first method resolved but the second did not,
            // nothing must look half-integrated to isActive().
            renderFirstPerson = null;
            isModEnabled = null;
            CytaDor.LOGGER.warn("AS-Outline: Punchy présent mais réflexion échouée ({}) → intégration désactivée",
                    t.toString());
        }
    }

    /** Vrai si Punchy est présent, résolu ET activé (résultat mis en cache 50 ms). */
    public static boolean isActive() {
        if (!isLoaded()) return false;
        resolve();
        if (renderFirstPerson == null || isModEnabled == null) return false;
        long now = System.nanoTime();
        // isModEnabled is invoked at most once per 50 ms window; in between, the last answer is
        // returned even if the other mod's config changed.
        if (now - activeStamp < CACHE_TTL_NANOS) return activeCached;
        activeStamp = now;
        try {
            // Anything but Boolean.TRUE, including null, counts as disabled; a failed invoke also
            // reads as disabled until the next refresh.
            activeCached = Boolean.TRUE.equals(isModEnabled.invoke(null));
        } catch (Throwable t) {
            activeCached = false;
        }
        return activeCached;
    }

    // ── Pivot du bloc en main sous Punchy (lecture seule de HELD_PIVOT_WORLD) ─
    private static boolean pivotResolved;
    private static Field heldPivotField;

    /**
     * 50 ms expressed in nanoseconds: 50_000_000 ns = 0.05 s.
     */
    private static final long CACHE_TTL_NANOS = 50_000_000L;

    private static long activeStamp = 0L;
    private static boolean activeCached = false;

    /** Pivot du bloc en main pour le bras donné, lu dans la map HELD_PIVOT_WORLD de
     *  Punchy — null = pas de pivot / indispo. */
    public static Vec3 heldPivotWorld(net.minecraft.world.entity.HumanoidArm arm) {
        if (!isLoaded() || arm == null) return null;
        if (!pivotResolved) {
            // Set first, as in resolve(): if the field lookup fails, every later call returns null
            // without retrying.
            pivotResolved = true;
            try {
                Class<?> inHand = Class.forName("punchy.client.render.InHandBlockEntityRenderer");
                heldPivotField = inHand.getDeclaredField("HELD_PIVOT_WORLD");
                heldPivotField.setAccessible(true);
                CytaDor.LOGGER.info("AS-Outline: Punchy HELD_PIVOT_WORLD résolu (runes suivront le pivot natif)");
            } catch (Throwable t) {
                heldPivotField = null;
                CytaDor.LOGGER.warn("AS-Outline: Punchy HELD_PIVOT_WORLD introuvable ({}) → runes en repli",
                        t.toString());
            }
        }
        if (heldPivotField == null) return null;
        try {
            // The map is fetched again on every call, so the other mod's current entries are seen.
            // A non-Map value, a missing key or a non-Vec3 entry all give null.
            Object map = heldPivotField.get(null);
            if (!(map instanceof Map<?, ?> m)) return null;
            Object v = m.get(arm);
            return v instanceof Vec3 vec ? vec : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ── Snapshot de NOTRE pivot (gauche/droite séparés) ──
    private static volatile net.minecraft.world.phys.Vec3 ourPivotLeft, ourPivotRight;
    /**
     * The three fields are written one after another, so a reader may pair a left pivot from one
     * capture with a right pivot from another.
     */
    private static volatile long ourPivotNanos;

    /** Mémorise les pivots courants des deux bras comme les NÔTRES, horodatés. */
    public static void captureOurPivot() {
        ourPivotLeft = heldPivotWorld(net.minecraft.world.entity.HumanoidArm.LEFT);
        ourPivotRight = heldPivotWorld(net.minecraft.world.entity.HumanoidArm.RIGHT);
        ourPivotNanos = System.nanoTime();
    }

    /** Notre pivot le plus récent pour le bras, s'il a ≤200 ms — sinon (ou s'il est
     *  null) la lecture fraîche. */
    public static net.minecraft.world.phys.Vec3 ourHeldPivot(net.minecraft.world.entity.HumanoidArm arm) {
        if (arm == null) return null;
        // A snapshot older than 200 ms (200_000_000 ns) is ignored and the live map is read
        // instead.
        if (System.nanoTime() - ourPivotNanos > 200_000_000L) return heldPivotWorld(arm);
        net.minecraft.world.phys.Vec3 ours = (arm == net.minecraft.world.entity.HumanoidArm.LEFT)
                ? ourPivotLeft : ourPivotRight;
        return ours != null ? ours : heldPivotWorld(arm);
    }

    /** Re-invoke direct (réflexif) du {@code PunchyArmRenderer.renderFirstPerson}.
     *  Inerte si non résolu. */
    public static void renderFirstPerson(ItemInHandRenderer handRenderer, LocalPlayer player,
            float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light) {
        // Only resolve() sets this field, and it runs from isActive(). Until then this is a no-op.
        if (renderFirstPerson == null) return;
        long rbT0 = com.cytador.client.PerfProbe.start();
        try {
            // Static target, so the receiver is null. A failure is logged on every call, not once.
            renderFirstPerson.invoke(null, handRenderer, player, partialTicks, poseStack, buffer, light);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: Punchy renderFirstPerson re-invoke échoué: {}", t.toString());
        } finally {
            // Closed in finally so the timing slot ends even when the invoke throws.
            com.cytador.client.PerfProbe.end(com.cytador.client.PerfProbe.Slot.PUNCHY, rbT0);
        }
    }
}

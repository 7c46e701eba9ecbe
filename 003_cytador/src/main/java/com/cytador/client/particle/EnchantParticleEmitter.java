/*
 * Each client tick, this walks the level's entities near the camera and randomly spawns glow
 * enchant particles around stacks that OutlineTargets selects: on item entities, in front of
 * frames, and at players' hands. Spawn odds and the per-tick cap both come from the configured
 * particle density. Before each spawn, static pending fields on GlowEnchantParticle,
 * BewlrSpawnMask and HeldItemShapeSampler are filled, and both spawn paths clear them in a finally
 * block. The tick also bumps the hand epoch counters whenever a held stack changes.
 */
package com.cytador.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.OutlineConfig;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.InventoryParticlesCompat;

import net.minecraft.class_1087;
import net.minecraft.class_1297;
import net.minecraft.class_1533;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5819;
import net.minecraft.class_638;

import org.joml.Vector3f;

/**
 * Client tick spawner for enchant particles around dropped items, item frames and
 * held items of outlined stacks.
 */
public final class EnchantParticleEmitter {
    /**
     * This is compared against the squared camera distance, so entities more than 32 blocks away
     * are skipped without taking a square root.
     */
    private static final double MAX_DISTANCE_SQ = 32.0 * 32.0;
    private static final int MAX_PARTICLES_PER_TICK = 24;
    private static final int SPAWN_DIVISOR = 13;

    /** Last seen held stacks; a change bumps the matching hand epoch. */
    private static class_1799 rbLastMain = class_1799.field_8037;
    private static class_1799 rbLastOff = class_1799.field_8037;

    private EnchantParticleEmitter() {}

    /** Spawn chance divisor, scaled inversely by the configured particle density. */
    private static int spawnDivisor() {
        // Density is floored at 0.05 so the quotient stays bounded. For example, density 1 gives
        // 13, density 2 gives round(6.5) = 7, density 0.5 gives 26, and 0.01 is raised to 0.05,
        // giving 260. A result of 1 makes every eligible roll succeed.
        float d = Math.max(0.05F, OutlineConfig.particleDensity);
        return Math.max(1, Math.round(13.0F / d));
    }

    /** Per-tick particle cap, raised when the density is above 1. */
    private static int maxPerTick() {
        // Densities at or below 1 keep the cap at 24; density 2.5 gives ceil(60) = 60.
        return Math.max(24, (int) Math.ceil(24.0F * Math.max(1.0F, OutlineConfig.particleDensity)));
    }

    /**
     * Called after particles render; re-enables the depth test.
     */
    public static void afterParticles() {
        RenderSystem.enableDepthTest();
    }

    public static void onClientTick() {
        // Nothing spawns and the epochs stay put while the feature is off, while the level or
        // player is missing, or while method_1493 reports true.
        if (!OutlineConfig.enchantParticles) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        if (mc.method_1493()) return;

        // Bump the hand epoch whenever the held stack changes.
        class_1799 rbCurMain = mc.field_1724.method_6047();
        class_1799 rbCurOff = mc.field_1724.method_6079();
        // The stack is compared with the stored one rather than tracked by a flag, so any swap,
        // including to an empty hand, bumps the epoch once and then becomes the new reference.
        if (!class_1799.method_31577(rbCurMain, rbLastMain)) {
            GlowEnchantParticle.handEpochMain++;
            rbLastMain = rbCurMain;
        }
        if (!class_1799.method_31577(rbCurOff, rbLastOff)) {
            GlowEnchantParticle.handEpochOff++;
            rbLastOff = rbCurOff;
        }
        class_638 level = mc.field_1687;
        class_4184 cam = mc.field_1773.method_19418();
        class_243 camPos = cam.method_19326();
        // The level's random source drives every roll, so spawn odds, box offsets and hand
        // positions all draw from it.
        class_5819 rng = level.field_9229;
        int spawned = 0;

        for (class_1297 entity : level.method_18112()) {
            // The cap is checked only before each entity, and a player can add two spawns in one
            // pass, so the count can end one above the cap.
            if (spawned >= maxPerTick()) break;
            if (entity.method_5707(camPos) > MAX_DISTANCE_SQ) continue;

            if (entity instanceof class_1542 itemEntity) {
                var stack = itemEntity.method_6983();
                if (!OutlineTargets.shouldOutline(stack)) continue;
                // There is one roll per eligible stack per tick; with divisor 13, an item spawns
                // on average once every 13 ticks.
                if (rng.method_43048(spawnDivisor()) != 0) continue;
                class_243 center = entity.method_19538().method_1031(0.0, 0.22, 0.0);
                // The sprite has to be queued immediately before spawnBox, which clears it after
                // the spawn.
                rbBorrowSprite(stack);
                spawnBox(level, rng, ModParticles.GLOW_ENCHANT, center,
                        0.13);
                spawned++;
                continue;
            }

            if (entity instanceof class_1533 frame) {
                var stack = frame.method_6940();
                if (stack.method_7960() || !OutlineTargets.shouldOutline(stack)) continue;
                if (rng.method_43048(spawnDivisor()) != 0) continue;
                class_2350 dir = frame.method_5735();
                // For a facing of (1,0,0), the centre moves 0.13 along +x, putting the particles
                // in front of the frame rather than inside it.
                class_243 normal = new class_243(dir.method_10148(), dir.method_10164(), dir.method_10165());
                // Offset the centre out from the frame along its facing.
                class_243 center = entity.method_19538().method_1019(normal.method_1021(0.13));
                rbBorrowSprite(stack);
                spawnBox(level, rng, ModParticles.GLOW_ENCHANT, center,
                        0.16);
                spawned++;
                continue;
            }

            if (entity instanceof class_1657 player) {
                // Only the local player in the view where method_31034 is true takes the
                // camera-relative path; other players, and the local player in other views, use
                // the world approximation.
                boolean localFP = player == mc.field_1724
                        && mc.field_1690.method_31044().method_31034();
                if (localFP) {
                    // First person: spawn relative to the camera, near the held items.
                    if (tryEmitHeldLocal(level, rng, cam, camPos, player.method_6047(), true)) spawned++;
                    if (tryEmitHeldLocal(level, rng, cam, camPos, player.method_6079(), false)) spawned++;
                    continue;
                }

                // Other views and players: approximate the hand position in world space.
                if (tryEmitPlayerWorld(level, rng, player, player.method_6047(), true)) spawned++;
                if (tryEmitPlayerWorld(level, rng, player, player.method_6079(), false)) spawned++;
                continue;
            }
        }
    }

    private static void spawnBox(class_638 level, class_5819 rng, class_2400 type,
                                 class_243 center, double half) {
        // Each offset is uniform in [-half, half), so half 0.13 gives a 0.26 cube around the
        // centre; velocity is a horizontal drift within ±0.001 with no vertical speed.
        double dx = (rng.method_43058() - 0.5) * 2.0 * half;
        double dy = (rng.method_43058() - 0.5) * 2.0 * half;
        double dz = (rng.method_43058() - 0.5) * 2.0 * half;
        double vx = (rng.method_43058() - 0.5) * 0.002;
        double vz = (rng.method_43058() - 0.5) * 0.002;
        try {
            level.method_8406(type,
                    center.field_1352 + dx, center.field_1351 + dy, center.field_1350 + dz,
                    vx, 0.0, vz);
        } finally {
            // These pending fields are static and shared by every spawn, so they are reset even if
            // the spawn throws, keeping one stack's sprites, hand or shape from carrying into the
            // next particle.
            GlowEnchantParticle.pendingSprites = null;
            GlowEnchantParticle.pendingMainHand = -1;
            BewlrSpawnMask.clearPending();
            HeldItemShapeSampler.clearPending();
        }
    }

    private static boolean tryEmitHeldLocal(
            class_638 level, class_5819 rng, class_4184 cam, class_243 camPos,
            class_1799 stack, boolean mainHand
    ) {
        if (stack == null || stack.method_7960()) return false;
        if (!OutlineTargets.shouldOutline(stack)) return false;
        if (rng.method_43048(spawnDivisor()) != 0) return false;

        Vector3f jl = cam.method_19335();
        Vector3f jlf = cam.method_35689();
        Vector3f ju = cam.method_19336();
        class_243 look = new class_243(jl.x(), jl.y(), jl.z());
        // The method_35689 vector is negated so that a positive lateral offset moves toward the
        // main hand's side, and sideSign flips it for the off hand.
        class_243 right = new class_243(-jlf.x(), -jlf.y(), -jlf.z());
        class_243 up = new class_243(ju.x(), ju.y(), ju.z());

        double sideSign = mainHand ? 1.0 : -1.0;
        // With every roll at 0.5, the main hand gets lateral 0.54, vert -0.24 and forward 0.73
        // relative to the camera; the off hand mirrors lateral to -0.54.
        double lateral = sideSign * (0.44 + rng.method_43058() * 0.20);
        double vert = -0.55 + rng.method_43058() * 0.62;
        double forward = 0.66 + rng.method_43058() * 0.14;
        class_243 at = camPos.method_1019(right.method_1021(lateral))
                .method_1019(up.method_1021(vert))
                .method_1019(look.method_1021(forward));

        // Sample a spawn shape from the held item's model; failures are ignored.
        double vx = (rng.method_43058() - 0.5) * 0.002;
        double vz = (rng.method_43058() - 0.5) * 0.002;
        try {
            class_310 rbMc = class_310.method_1551();
            // The model is looked up with seed 0. Any exception from the lookup or the sampling is
            // swallowed, so the particle still spawns, just without a sampled shape pending.
            class_1087 rbModel = rbMc.method_1480().method_4019(stack, level, rbMc.field_1724, 0);
            boolean rb3d = BewlrSpawnMask.needsDeproject(rbModel);
            if (rb3d) {
                // Prefer the projected BEWLR mask; fall back to the held-item shape if it
                // yields no spawn position.
                if (!BewlrSpawnMask.sampleForSpawn(rng, mainHand)) {
                    HeldItemShapeSampler.sampleForSpawn(rbModel, stack, rng);
                }
            } else {
                HeldItemShapeSampler.sampleForSpawn(rbModel, stack, rng);
            }
        } catch (Throwable ignored) {}
        rbBorrowSprite(stack);
        // 1 marks the main hand and 0 the off hand; -1 is the idle value restored in finally.
        GlowEnchantParticle.pendingMainHand = mainHand ? 1 : 0;
        try {
            // No box jitter is added here, because position variation already comes from the
            // random lateral, vertical and forward offsets.
            level.method_8406(ModParticles.GLOW_ENCHANT_HAND, at.field_1352, at.field_1351, at.field_1350,
                    vx, 0.0, vz);
        } finally {
            GlowEnchantParticle.pendingSprites = null;
            GlowEnchantParticle.pendingMainHand = -1;
            BewlrSpawnMask.clearPending();
            HeldItemShapeSampler.clearPending();
        }
        // True means a particle was requested, and the caller counts it toward the per-tick cap.
        return true;
    }

    private static boolean tryEmitPlayerWorld(
            class_638 level, class_5819 rng, class_1657 player,
            class_1799 stack, boolean mainHand
    ) {
        if (stack == null || stack.method_7960()) return false;
        if (!OutlineTargets.shouldOutline(stack)) return false;
        if (rng.method_43048(spawnDivisor()) != 0) return false;

        class_243 forward = player.method_5720();
        // Approximate world-space hand placement from the look direction.
        class_243 worldRight = new class_243(-forward.field_1350, 0.0, forward.field_1352).method_1029();
        double lateral = mainHand ? 0.35 : -0.35;
        // The centre sits at three quarters of method_17682 above the position and 0.30 ahead
        // along the full look vector, so looking down also lowers it.
        class_243 center = player.method_19538()
                .method_1031(0.0, player.method_17682() * 0.75, 0.0)
                .method_1019(worldRight.method_1021(lateral))
                .method_1019(forward.method_1021(0.30));
        rbBorrowSprite(stack);
        spawnBox(level, rng, ModParticles.GLOW_ENCHANT, center,
                0.12);
        return true;
    }

    /** Queue the item's InventoryParticles sprites when that rune texture is selected. */
    private static void rbBorrowSprite(class_1799 stack) {
        // Under other rune textures, pendingSprites is left as is, which is null after the
        // previous spawn's cleanup.
        if (OutlineConfig.runeTexture
                != OutlineConfig.RuneTexture.INVENTORY_PARTICLES) return;
        if (stack == null || stack.method_7960()) return;
        GlowEnchantParticle.pendingSprites =
                InventoryParticlesCompat
                        .spritesFor(stack.method_7909());
    }
}

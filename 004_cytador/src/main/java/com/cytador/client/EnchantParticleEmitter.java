/*
 * Spawns glow-enchant particles each client tick around outlined items within 32 blocks of the
 * camera: dropped item entities, items in frames, and items held by players. Candidates are
 * filtered by OutlineTargets.shouldOutline, then thinned by a random 1-in-N roll whose N, like the
 * per-tick cap, scales with OutlineConfig.particleDensity. The local player in first person gets
 * hand particles placed relative to the camera; other players, and third-person views, get
 * world-space boxes near the hands. The tick also advances GlowEnchantParticle.handEpoch whenever
 * either held stack changes, and a separate render hook turns depth testing back on after the
 * particle stage.
 */
package com.cytador.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Spawnar glow_enchant-particles runt ground items, item frames och spelares hållna items som ska outlinas.
 */
@EventBusSubscriber(modid = "astoutline", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class EnchantParticleEmitter {

    private EnchantParticleEmitter() {}

    /**
     * Squared so it can be compared with distanceToSqr without a square root; 32 blocks gives
     * 1024.
     */
    private static final double MAX_DISTANCE_SQ = 32.0 * 32.0;

    private static final int MAX_PARTICLES_PER_TICK = 24;

    private static final int SPAWN_DIVISOR = 13;

    /**
     * Density is clamped to at least 0.05 before dividing. Density 1 gives 13 (a 1-in-13 chance
     * per candidate per tick), 2 gives round(6.5) = 7, and 0.05 gives 260. Very high densities
     * bottom out at 1, where every roll passes.
     */
    private static int spawnDivisor() {
        float d = Math.max(0.05F, OutlineConfig.particleDensity);
        return Math.max(1, Math.round(SPAWN_DIVISOR / d));
    }

    /**
     * Never below 24; only densities above 1 raise it. For example, 1.5 gives 36 and 2 gives 48.
     */
    private static int maxPerTick() {
        return Math.max(MAX_PARTICLES_PER_TICK, (int) Math.ceil(MAX_PARTICLES_PER_TICK * Math.max(1f, OutlineConfig.particleDensity)));
    }

    @SubscribeEvent
    public static void afterParticles(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Turns depth testing back on once the after-particles stage is reached, so later
        // rendering starts with it enabled.
        RenderSystem.enableDepthTest();
    }

    /**
     * Held stacks of the local player from the previous tick, used only to detect a change of item
     * or components.
     */
    private static ItemStack rbLastMain = ItemStack.EMPTY;
    private static ItemStack rbLastOff  = ItemStack.EMPTY;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!OutlineConfig.enchantParticles) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (mc.isPaused()) return;

        ItemStack rbCurMain = mc.player.getMainHandItem();
        ItemStack rbCurOff  = mc.player.getOffhandItem();
        if (!ItemStack.isSameItemSameComponents(rbCurMain, rbLastMain)
                || !ItemStack.isSameItemSameComponents(rbCurOff, rbLastOff)) {
            // Any change in either hand advances the epoch, including switching to or from an
            // empty hand; the stored stacks are then replaced.
            GlowEnchantParticle.handEpoch++;
            rbLastMain = rbCurMain;
            rbLastOff = rbCurOff;
        }

        ClientLevel level = mc.level;
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 camPos = cam.getPosition();
        RandomSource rng = level.random;

        int spawned = 0;
        // The cap is only checked at the start of each entity, and a player can add two spawns, so
        // one tick may end one above the cap.
        for (Entity entity : level.entitiesForRendering()) {
            if (spawned >= maxPerTick()) break;
            // Distance is measured from the camera, not the player, so a third-person camera
            // shifts the range.
            if (entity.distanceToSqr(camPos) > MAX_DISTANCE_SQ) continue;

            if (entity instanceof ItemEntity itemEntity) {
                ItemStack stack = itemEntity.getItem();
                if (!OutlineTargets.shouldOutline(stack)) continue;
                if (rng.nextInt(spawnDivisor()) != 0) continue;
                // Centre is raised 0.22 above the entity position; a half-size of 0.13 gives a
                // 0.26-block cube.
                Vec3 center = entity.position().add(0, 0.22, 0);
                spawnBox(level, rng, ModParticles.GLOW_ENCHANT.get(), center, 0.13);
                spawned++;
            } else if (entity instanceof ItemFrame frame) {
                ItemStack stack = frame.getItem();
                if (stack.isEmpty() || !OutlineTargets.shouldOutline(stack)) continue;
                if (rng.nextInt(spawnDivisor()) != 0) continue;
                Direction dir = frame.getDirection();
                Vec3 normal = new Vec3(dir.getStepX(), dir.getStepY(), dir.getStepZ());
                // Moved 0.13 out along the frame's facing direction.
                Vec3 center = entity.position().add(normal.scale(0.13));
                spawnBox(level, rng, ModParticles.GLOW_ENCHANT.get(), center, 0.16);
                spawned++;
            } else if (entity instanceof Player player) {
                // Only the local player with a first-person camera uses camera-relative placement.
                // Everyone else, including the local player in third person, goes through
                // tryEmitPlayerWorld.
                boolean localFP = player == mc.player && mc.options.getCameraType().isFirstPerson();
                if (localFP) {
                    if (tryEmitHeldLocal(level, rng, cam, camPos, player.getMainHandItem(), true)) spawned++;
                    if (tryEmitHeldLocal(level, rng, cam, camPos, player.getOffhandItem(), false)) spawned++;
                } else {
                    if (tryEmitPlayerWorld(level, rng, player, player.getMainHandItem(), true)) spawned++;
                    if (tryEmitPlayerWorld(level, rng, player, player.getOffhandItem(), false)) spawned++;
                }
            }
        }
    }

    private static void spawnBox(ClientLevel level, RandomSource rng, SimpleParticleType type,
                                 Vec3 center, double half) {
        // Offsets are uniform in [-half, half) on each axis. Velocity is a horizontal drift of at
        // most 0.001 per axis, with no vertical component.
        double dx = (rng.nextDouble() - 0.5) * 2.0 * half;
        double dy = (rng.nextDouble() - 0.5) * 2.0 * half;
        double dz = (rng.nextDouble() - 0.5) * 2.0 * half;
        double vx = (rng.nextDouble() - 0.5) * 0.002;
        double vz = (rng.nextDouble() - 0.5) * 0.002;
        level.addParticle(type, center.x + dx, center.y + dy, center.z + dz, vx, 0, vz);
    }

    /**
     * Places a hand particle in the camera's own frame. The main hand sits 0.44–0.64 to the right
     * (mirrored to the left for the off hand), −0.55 to +0.07 vertically, and 0.66–0.80 ahead.
     * Returns true only when a particle is added.
     */
    private static boolean tryEmitHeldLocal(ClientLevel level, RandomSource rng, Camera cam,
                                            Vec3 camPos, ItemStack stack, boolean mainHand) {
        if (stack == null || stack.isEmpty()) return false;
        if (!OutlineTargets.shouldOutline(stack)) return false;
        if (rng.nextInt(spawnDivisor()) != 0) return false;

        Vector3f lookDir = cam.getLookVector();
        Vector3f leftDir = cam.getLeftVector();
        Vector3f upDir   = cam.getUpVector();

        Vec3 look  = new Vec3(lookDir.x(),  lookDir.y(),  lookDir.z());
        // The camera exposes a left vector, so it is negated to get right.
        Vec3 right = new Vec3(-leftDir.x(), -leftDir.y(), -leftDir.z());
        Vec3 up    = new Vec3(upDir.x(),    upDir.y(),    upDir.z());

        double sideSign = mainHand ? 1.0 : -1.0;
        double lateral  = sideSign * (0.44 + rng.nextDouble() * 0.20);
        double vert     = -0.55 + rng.nextDouble() * 0.62;
        double forward  = 0.66 + rng.nextDouble() * 0.14;

        Vec3 at = camPos
            .add(right.scale(lateral))
            .add(up.scale(vert))
            .add(look.scale(forward));
        double vx = (rng.nextDouble() - 0.5) * 0.002;
        double vz = (rng.nextDouble() - 0.5) * 0.002;

        // Any throwable from the model lookup or the sampler calls is swallowed, so the particle
        // below is still added; the samplers draw from the same rng.
        try {
            Minecraft rbMc = Minecraft.getInstance();
            var rbModel = rbMc.getItemRenderer().getModel(stack, level, rbMc.player, 0);
            boolean rb3d = BewlrSpawnMask.needsDeproject(rbModel);
            if (rb3d) {
                if (!BewlrSpawnMask.sampleForSpawn(rng)) {
                    HeldItemShapeSampler.sampleForSpawn(rbModel, rng);
                }
            } else {
                HeldItemShapeSampler.sampleForSpawn(rbModel, rng);
            }
        } catch (Throwable ignored) {}

        level.addParticle(ModParticles.GLOW_ENCHANT_HAND.get(),
            at.x, at.y, at.z, vx, 0, vz);
        return true;
    }

    private static boolean tryEmitPlayerWorld(ClientLevel level, RandomSource rng, Player player,
                                              ItemStack stack, boolean mainHand) {
        if (stack == null || stack.isEmpty()) return false;
        if (!OutlineTargets.shouldOutline(stack)) return false;
        if (rng.nextInt(spawnDivisor()) != 0) return false;

        Vec3 forward = player.getLookAngle();
        // Horizontal perpendicular of the look direction, ignoring pitch: looking along +x gives
        // +z.
        Vec3 worldRight = new Vec3(-forward.z, 0.0, forward.x).normalize();
        double lateral = mainHand ? 0.35 : -0.35;
        // Centre sits at three quarters of the bounding-box height, 0.35 toward the hand's side
        // and 0.30 along the full look vector, so pitch does tilt the forward offset.
        Vec3 center = player.position()
            .add(0.0, player.getBbHeight() * 0.75, 0.0)
            .add(worldRight.scale(lateral))
            .add(forward.scale(0.30));
        spawnBox(level, rng, ModParticles.GLOW_ENCHANT.get(), center, 0.12);
        return true;
    }
}

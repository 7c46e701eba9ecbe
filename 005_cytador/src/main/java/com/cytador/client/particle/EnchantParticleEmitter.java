package com.cytador.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.OutlineConfig;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.contour.TextureAlpha;
import com.cytador.geom.Occupancy;
import com.cytador.geom.QuadSampler;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class EnchantParticleEmitter {

    /**
     * Distance is measured from the camera, not the player; 32 * 32 = 1024, so the cutoff is 32
     * blocks.
     */
    private static final double MAX_DISTANCE_SQ = 32 * 32;
    private static final int MAX_PARTICLES_PER_TICK = 24;
    private static final int SPAWN_DIVISOR = 13;

    private EnchantParticleEmitter() {}

    /**
     * Chance of one spawn per eligible item per tick is 1 in this value. Density 1 gives 13,
     * density 2 gives round(6.5) = 7, and the 0.05 floor caps it at 260.
     */
    private static int spawnDivisor() {
        float d = Math.max(0.05F, OutlineConfig.particleDensity);
        // Above density 26 the quotient rounds to 0, and RandomSource.nextInt(0) throws, so the
        // result is held at 1 or more.
        return Math.max(1, Math.round(SPAWN_DIVISOR / d));
    }

    /**
     * The cap grows with density but never drops below 24. Density 1.5 gives ceil(36) = 36, and
     * any density up to 1 gives 24.
     */
    private static int maxPerTick() {
        return Math.max(MAX_PARTICLES_PER_TICK,
                (int) Math.ceil(MAX_PARTICLES_PER_TICK * Math.max(1.0F, OutlineConfig.particleDensity)));
    }

    public static void afterParticles() {
        // Re-enable depth testing after particle pass completes
        RenderSystem.enableDepthTest();
    }

    /**
     * Emits glowing enchant-style particles for items we'd normally outline:
     * - {@link ItemEntity} in world
     * - {@link ItemFrame} content
     * - held items of players (main + off hand)
     */
    public static void onClientTick() {
        if (!OutlineConfig.enchantParticles) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        // No spawns while paused, so particles do not pile up behind the pause screen.
        if (mc.isPaused()) {
            return;
        }

        // Bump the hand epochs whenever the local player's held stacks change, so
        // particles spawned afterwards pick up the new item.
        ItemStack currentMain = mc.player.getMainHandItem();
        ItemStack currentOff = mc.player.getOffhandItem();
        // isSameItemSameComponents ignores stack count, so only a change of item or components
        // bumps the epoch, not a count change.
        if (!ItemStack.isSameItemSameComponents(currentMain, lastMainStack)) {
            GlowEnchantParticle.handEpochMain++;
            lastMainStack = currentMain;
        }
        if (!ItemStack.isSameItemSameComponents(currentOff, lastOffStack)) {
            GlowEnchantParticle.handEpochOff++;
            lastOffStack = currentOff;
        }

        ClientLevel level = mc.level;
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 camPos = cam.getPosition();

        RandomSource rng = level.random;
        int spawned = 0;

        for (Entity entity : level.entitiesForRendering()) {
            // The cap is checked once per entity, and a player can add two, so spawned may end one
            // over the cap.
            if (spawned >= maxPerTick()) {
                break;
            }
            if (entity.distanceToSqr(camPos) > MAX_DISTANCE_SQ) {
                continue;
            }

            // --- Ground items (ItemEntity) ---
            if (entity instanceof ItemEntity itemEntity) {
                ItemStack stack = itemEntity.getItem();
                if (!OutlineTargets.shouldOutline(stack)) {
                    continue;
                }
                if (rng.nextInt(spawnDivisor()) != 0) {
                    continue;
                }
                // Lifted 0.22 above the entity position so the box sits around the item rather
                // than at its feet.
                Vec3 center = entity.position().add(0, 0.22, 0);
                borrowSprite(stack);
                spawnBox(level, rng, ModParticles.GLOW_ENCHANT, center, 0.13);
                spawned++;
                continue;
            }

            // --- Item frame content ---
            if (entity instanceof ItemFrame frame) {
                ItemStack stack = frame.getItem();
                // Ground items skip this empty check and go straight to shouldOutline.
                if (stack.isEmpty() || !OutlineTargets.shouldOutline(stack)) {
                    continue;
                }
                if (rng.nextInt(spawnDivisor()) != 0) {
                    continue;
                }
                // Offset along the frame's facing so particles sit in front of the item
                // rather than inside the wall.
                Direction dir = frame.getDirection();
                Vec3 normal = new Vec3(dir.getStepX(), dir.getStepY(), dir.getStepZ());
                Vec3 center = entity.position().add(normal.scale(0.13));
                borrowSprite(stack);
                spawnBox(level, rng, ModParticles.GLOW_ENCHANT, center, 0.16);
                spawned++;
                continue;
            }

            // --- Held items of players ---
            if (entity instanceof Player player) {
                // Other players, and the local player in third person, use the world-space
                // placement below.
                boolean localFP = player == mc.player && mc.options.getCameraType().isFirstPerson();
                if (localFP) {
                    // Local player in first person: place particles in camera space.
                    if (tryEmitHeldLocal(level, rng, cam, camPos, player.getMainHandItem(), true)) {
                        spawned++;
                    }
                    if (tryEmitHeldLocal(level, rng, cam, camPos, player.getOffhandItem(), false)) {
                        spawned++;
                    }
                } else {
                    if (tryEmitPlayerWorld(level, rng, player, player.getMainHandItem(), true)) {
                        spawned++;
                    }
                    if (tryEmitPlayerWorld(level, rng, player, player.getOffhandItem(), false)) {
                        spawned++;
                    }
                }
            }
        }
    }

    /**
     * Offsets are uniform in [-half, half) on each axis. Horizontal drift is at most 0.001 per
     * axis, with no vertical velocity.
     */
    private static void spawnBox(ClientLevel level, RandomSource rng, SimpleParticleType type,
                                  Vec3 center, double half) {
        double dx = (rng.nextDouble() - 0.5) * 2.0 * half;
        double dy = (rng.nextDouble() - 0.5) * 2.0 * half;
        double dz = (rng.nextDouble() - 0.5) * 2.0 * half;
        double vx = (rng.nextDouble() - 0.5) * 0.002;
        double vz = (rng.nextDouble() - 0.5) * 0.002;
        // The finally resets every pending field, even if addParticle throws. This keeps
        // borrowSprite's early returns from leaving an older sprite or tint in place for the next
        // spawn.
        try {
            level.addParticle(type, center.x + dx, center.y + dy, center.z + dz, vx, 0.0, vz);
        } finally {
            // Clear all pending spawn state so it doesn't leak into the next particle.
            GlowEnchantParticle.pendingSprites = null;
            GlowEnchantParticle.pendingTint = -1;
            // World particles never set pendingMainHand; it is reset here anyway so all spawn
            // paths leave the same cleared state.
            GlowEnchantParticle.pendingMainHand = -1;
            BewlrSpawnMask.clearPending();
            HeldItemShapeSampler.clearPending();
        }
    }

    /** Last-observed main/off hand stacks; a change bumps the matching hand epoch in
     *  {@link GlowEnchantParticle}. */
    private static ItemStack lastMainStack = ItemStack.EMPTY;
    private static ItemStack lastOffStack  = ItemStack.EMPTY;

    /**
     * Spawns a hand-mode particle for the local first-person player. We place it inside the
     * camera's right/up/forward frame so it lands near the player's visible held item:
     * main hand to the right of the view, off hand to the left.
     */
    private static boolean tryEmitHeldLocal(ClientLevel level, RandomSource rng, Camera cam,
            Vec3 camPos, ItemStack stack, boolean mainHand) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (!OutlineTargets.shouldOutline(stack)) {
            return false;
        }
        if (rng.nextInt(spawnDivisor()) != 0) {
            return false;
        }

        // Build the emitter basis from the camera's look/left/up vectors in world space.
        Vector3f lookVec = cam.getLookVector();
        Vector3f leftVec = cam.getLeftVector();
        Vector3f upVec = cam.getUpVector();

        Vec3 look = new Vec3(lookVec.x(), lookVec.y(), lookVec.z());
        // Flip left -> right so lateral offsets below map intuitively.
        Vec3 right = new Vec3(-leftVec.x(), -leftVec.y(), -leftVec.z());
        Vec3 up = new Vec3(upVec.x(), upVec.y(), upVec.z());

        // Main hand on the right of the view (positive camera-right), off hand on
        // the left (negative camera-right), both below and in front of the camera.
        double sideSign = mainHand ? 1.0 : -1.0;
        // Ranges, in camera units: lateral 0.44 to 0.64, vertical -0.55 to 0.07, forward 0.66 to
        // 0.80.
        double lateral = sideSign * (0.44 + rng.nextDouble() * 0.20);
        double vert = -0.55 + rng.nextDouble() * 0.62;
        double forward = 0.66 + rng.nextDouble() * 0.14;
        Vec3 at = camPos.add(right.scale(lateral))
                .add(up.scale(vert))
                .add(look.scale(forward));

        // Tiny horizontal velocity jitter in world space.
        double vx = (rng.nextDouble() - 0.5) * 0.002;
        double vz = (rng.nextDouble() - 0.5) * 0.002;

        // Pick a spawn point on the item: cached quad geometry first, then the BEWLR
        // mask for models that need deprojection, then the handheld shape sampler.
        try {
            Minecraft mc = Minecraft.getInstance();
            BakedModel model = mc.getItemRenderer().getModel(stack, level, mc.player, 0);
            boolean needs3d = BewlrSpawnMask.needsDeproject(model);
            // Cached quads win. The BEWLR mask is tried only for models that need deprojection,
            // and the shape sampler is the last fallback in both branches.
            if (!sampleGeometry(mainHand, stack, rng)) {
                if (needs3d) {
                    if (!BewlrSpawnMask.sampleForSpawn(rng, mainHand)) {
                        HeldItemShapeSampler.sampleForSpawn(model, stack, rng);
                    }
                } else {
                    HeldItemShapeSampler.sampleForSpawn(model, stack, rng);
                }
            }
        } catch (Throwable ignored) {
            // A sampler failure must not abort the emitter tick; the particle still spawns.
        }

        borrowSprite(stack);
        // Set after sampling and before addParticle; the finally below puts it back to -1.
        GlowEnchantParticle.pendingMainHand = mainHand ? 1 : 0;
        try {
            level.addParticle(ModParticles.GLOW_ENCHANT_HAND, at.x, at.y, at.z, vx, 0.0, vz);
        } finally {
            GlowEnchantParticle.pendingSprites = null;
            GlowEnchantParticle.pendingTint = -1;
            GlowEnchantParticle.pendingMainHand = -1;
            BewlrSpawnMask.clearPending();
            HeldItemShapeSampler.clearPending();
        }
        return true;
    }

    /**
     * Spawns a single world particle for one of a player's held items. We compute a
     * world position roughly at the player's right (main hand) or left (off hand) of the body,
     * just in front of their torso.
     */
    private static boolean tryEmitPlayerWorld(ClientLevel level, RandomSource rng, Player player,
            ItemStack stack, boolean mainHand) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (!OutlineTargets.shouldOutline(stack)) {
            return false;
        }
        if (rng.nextInt(spawnDivisor()) != 0) {
            return false;
        }

        Vec3 forward = player.getLookAngle();
        // Right of the body: horizontal part of forward rotated 90 deg around Y.
        Vec3 worldRight = new Vec3(-forward.z, 0, forward.x).normalize();
        double lateral = mainHand ? 0.35 : -0.35;
        // At 0.75 of the bounding-box height; a 1.8-tall player gives 1.35 above the feet.
        Vec3 center = player.position().add(0, player.getBbHeight() * 0.75, 0)
                .add(worldRight.scale(lateral))
                .add(forward.scale(0.30));

        borrowSprite(stack);
        spawnBox(level, rng, ModParticles.GLOW_ENCHANT, center, 0.12);
        return true;
    }

    /**
     * Samples a point on the cached {@link Occupancy.Quad} list of {@link ParticleItemMatrix}
     * for the given hand, but only when those quads were recorded for the stack's Item.
     * A sampled point is published through {@link BewlrSpawnMask#poserPending}.
     *
     * <p>Returns {@code true} iff geometry was found AND a point was sampled.</p>
     */
    private static boolean sampleGeometry(boolean mainHand, ItemStack stack, RandomSource rng) {
        List<Occupancy.Quad> quads = mainHand
                ? ParticleItemMatrix.mainHandQuads : ParticleItemMatrix.offHandQuads;
        Item quadItem = mainHand
                ? ParticleItemMatrix.mainHandQuadsItem : ParticleItemMatrix.offHandQuadsItem;
        // Strict: only the exact Item the quads were recorded for may pull from them.
        if (quadItem == null || stack == null || stack.getItem() != quadItem) return false;
        // An empty list returns false, so the caller moves on to the other samplers instead of
        // sampling nothing.
        if (quads == null || quads.isEmpty()) return false;
        float[] point = new float[3];
        // Only on a successful sample is a point published; on failure nothing pending is set.
        if (!QuadSampler.sample(quads, TextureAlpha.SOURCE,
                rng::nextFloat, point)) {
            return false;
        }
        BewlrSpawnMask.poserPending(point[0], point[1], point[2]);
        return true;
    }

    /**
     * Sets {@link GlowEnchantParticle#pendingSprites} / pendingTint from the borrowed
     * inventory-particles sprite when {@link OutlineConfig#runeTexture} asks for it.
     */
    private static void borrowSprite(ItemStack stack) {
        // For every other rune texture the pending fields stay at their cleared values.
        if (OutlineConfig.runeTexture != OutlineConfig.RuneTexture.INVENTORY_PARTICLES) {
            return;
        }
        if (stack == null || stack.isEmpty()) {
            return;
        }
        InventoryParticlesCompat.Borrowed borrowed =
                InventoryParticlesCompat.borrowedFor(stack);
        // A null borrow leaves the pending sprite and tint cleared rather than partly set.
        if (borrowed == null) {
            return;
        }
        GlowEnchantParticle.pendingSprites = borrowed.frames();
        GlowEnchantParticle.pendingTint = borrowed.argb();
    }
}

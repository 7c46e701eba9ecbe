/*
 * On each client tick, while enabled and not paused, walks the rendered entities within 32 blocks
 * of the camera and randomly spawns glow-enchant particles around outlined items lying on the
 * ground, sitting in item frames or held by players. Per-spawn data such as borrowed sprites,
 * tint, hand and shape samples is held in static pending fields on GlowEnchantParticle,
 * BewlrSpawnMask and HeldItemShapeSampler. These fields are set just before each addParticle call
 * and reset in a finally block right after it. A change of the held item bumps a per-hand epoch
 * counter. Both the spawn chance and the per-tick cap scale with the configured particle density.
 */
package com.cytador.client.particle;

import com.cytador.client.ItemQuads;
import com.cytador.client.OutlineConfig;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.debug.OutlineDebug;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Emite as rúnas de encantamento em volta de itens no chão, em molduras e
 * segurados por jogadores. Só nascem perto da câmera.
 */
public final class EnchantParticleEmitter {
    private EnchantParticleEmitter() {
    }

    /** Só incrementa o contador de debug. */
    public static void afterParticles() {
        OutlineDebug.bump("6.particles.afterParticles");
    }

    /** Distância máxima (ao quadrado) da câmera para nascer. */
    private static final double MAX_DISTANCE_SQ = 32.0 * 32.0;
    /** Divisor de chance e budget por tick; ambos escalam com a densidade. */
    private static final int SPAWN_DIVISOR = 13;
    /**
     * Base cap on spawns per tick; densities of 1 or less keep exactly this value.
     */
    private static final int MAX_PARTICLES_PER_TICK = 24;

    /**
     * Returns N for a 1-in-N spawn roll. Density is clamped to at least 0.05, so zero or negative
     * values become 0.05 and give round(13/0.05) = 260. Density 1 gives 13, density 2 gives
     * round(6.5) = 7, and density 20 gives round(0.65) = 0, which is raised to 1, so every roll
     * succeeds.
     */
    private static int spawnDivisor() {
        float d = Math.max(0.05f, OutlineConfig.particleDensity);
        return Math.max(1, Math.round(SPAWN_DIVISOR / d));
    }

    /**
     * Only densities above 1 raise the cap, so lower density reduces chance but not the budget.
     * For example, density 2.5 gives ceil(24 * 2.5) = 60.
     */
    private static int maxPerTick() {
        return Math.max(MAX_PARTICLES_PER_TICK,
                (int) Math.ceil(MAX_PARTICLES_PER_TICK * Math.max(1.0f,
                        OutlineConfig.particleDensity)));
    }

    /**
     * The cap is checked once per entity, but a player entity can add two spawns in one pass. This
     * means the count may end one above the cap.
     */
    public static void onClientTick() {
        if (!OutlineConfig.enchantParticles) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // While paused, neither particles nor hand epochs change.
        if (mc.isPaused()) return;

        // Detecta troca do item empunhado em cada mão.
        ItemStack rbCurMain = mc.player.getMainHandItem();
        ItemStack rbCurOff = mc.player.getOffhandItem();
        // The comparison ignores stack count, so eating or placing from a stack does not bump the
        // epoch; a different item or changed components does.
        if (!ItemStack.isSameItemSameComponents(rbCurMain, rbLastMain)) {
            GlowEnchantParticle.handEpochMain++;
            rbLastMain = rbCurMain;
        }
        if (!ItemStack.isSameItemSameComponents(rbCurOff, rbLastOff)) {
            GlowEnchantParticle.handEpochOff++;
            rbLastOff = rbCurOff;
        }

        ClientLevel level = mc.level;
        Camera cam = mc.gameRenderer.mainCamera();
        Vec3 camPos = cam.position();
        RandomSource rng = level.getRandom();

        int spawned = 0;
        for (Entity entity : level.entitiesForRendering()) {
            // The cap is recomputed on every iteration, so config edits take effect mid-loop.
            if (spawned >= maxPerTick()) break;
            // Ignora entidades longe demais da câmera.
            if (entity.distanceToSqr(camPos) > MAX_DISTANCE_SQ) continue;

            if (entity instanceof ItemEntity itemEntity) {
                ItemStack stack = itemEntity.getItem();
                if (!OutlineTargets.shouldOutline(stack)) continue;
                // Each eligible entity gets exactly one roll per tick.
                if (rng.nextInt(spawnDivisor()) != 0) continue;
                Vec3 center = entity.position().add(0.0, 0.22, 0.0);
                rbBorrowSprite(stack);
                spawnBox(level, rng, ModParticles.GLOW_ENCHANT, center, 0.13);
                spawned++;
                continue;
            }

            if (entity instanceof ItemFrame frame) {
                ItemStack stack = frame.getItem();
                // Unlike dropped items, frames can hold an empty stack, so that case is skipped
                // here.
                if (stack.isEmpty() || !OutlineTargets.shouldOutline(stack)) continue;
                if (rng.nextInt(spawnDivisor()) != 0) continue;
                Direction dir = frame.getDirection();
                // The facing's step vector is the frame's unit normal. Scaling it by 0.13 pushes
                // the spawn box out of the wall toward the viewer.
                Vec3 normal = new Vec3(dir.getStepX(), dir.getStepY(), dir.getStepZ());
                Vec3 center = entity.position().add(normal.scale(0.13));
                rbBorrowSprite(stack);
                spawnBox(level, rng, ModParticles.GLOW_ENCHANT, center, 0.16);
                spawned++;
                continue;
            }

            if (entity instanceof Player player) {
                // The local player in first person is handled in camera space near the rendered
                // hands. Other players, and the local player in third person, use a point on the
                // body in world space.
                boolean localFP = player == mc.player && mc.options.getCameraType().isFirstPerson();
                if (localFP) {
                    if (tryEmitHeldLocal(level, rng, cam, camPos, player.getMainHandItem(), true))
                        spawned++;
                    if (tryEmitHeldLocal(level, rng, cam, camPos, player.getOffhandItem(), false))
                        spawned++;
                    continue;
                }
                if (tryEmitPlayerWorld(level, rng, player, player.getMainHandItem(), true)) spawned++;
                if (tryEmitPlayerWorld(level, rng, player, player.getOffhandItem(), false)) spawned++;
            }
        }
    }

    /**
     * Offsets are uniform in a cube with edge 2*half around center; half 0.13 keeps each axis
     * within ±0.13. Velocity is a horizontal drift of at most ±0.001 with zero vertical speed.
     */
    private static void spawnBox(ClientLevel level, RandomSource rng, SimpleParticleType type,
                                 Vec3 center, double half) {
        double dx = (rng.nextDouble() - 0.5) * 2.0 * half;
        double dy = (rng.nextDouble() - 0.5) * 2.0 * half;
        double dz = (rng.nextDouble() - 0.5) * 2.0 * half;

        double vx = (rng.nextDouble() - 0.5) * 0.002;
        double vz = (rng.nextDouble() - 0.5) * 0.002;
        // The finally block resets every pending field even if addParticle throws. This keeps one
        // spawn's sprites, tint or shape sample from reaching the next particle.
        try { level.addParticle(type, center.x + dx, center.y + dy, center.z + dz, vx, 0.0, vz); } finally {
            GlowEnchantParticle.pendingSprites = null;
            GlowEnchantParticle.pendingTint = -1;
            GlowEnchantParticle.pendingMainHand = -1;
            BewlrSpawnMask.clearPending();
            HeldItemShapeSampler.clearPending();
        }
    }

    /**
     * Item segurado em primeira pessoa: emite perto da mão, no espaço da câmera.
     */
    private static boolean tryEmitHeldLocal(ClientLevel level, RandomSource rng, Camera cam,
                                            Vec3 camPos, net.minecraft.world.item.ItemStack stack,
                                            boolean mainHand) {
        // Returns true only when a particle was requested, so the caller can count it against the
        // cap.
        if (stack == null || stack.isEmpty()) return false;
        if (!OutlineTargets.shouldOutline(stack)) return false;
        if (rng.nextInt(spawnDivisor()) != 0) return false;

        Vector3f forwardJoml = new Vector3f(cam.forwardVector());
        Vector3f leftJoml = new Vector3f(cam.leftVector());
        Vector3f upJoml = new Vector3f(cam.upVector());

        Vec3 look = new Vec3(forwardJoml.x(), forwardJoml.y(), forwardJoml.z());
        // The camera exposes a left vector, so right is its negation.
        Vec3 right = new Vec3(-leftJoml.x(), -leftJoml.y(), -leftJoml.z());
        Vec3 up = new Vec3(upJoml.x(), upJoml.y(), upJoml.z());

        double sideSign = mainHand ? 1.0 : -1.0;
        // Main hand goes right and off hand left, 0.44 to 0.64 sideways. Height ranges from 0.55
        // below to 0.07 above eye level, and depth from 0.66 to 0.80 ahead.
        double lateral = sideSign * (0.44 + rng.nextDouble() * 0.20);
        double vert = -0.55 + rng.nextDouble() * 0.62;
        double forward = 0.66 + rng.nextDouble() * 0.14;

        Vec3 at = camPos.add(right.scale(lateral))
                .add(up.scale(vert))
                .add(look.scale(forward));

        double vx = (rng.nextDouble() - 0.5) * 0.002;
        double vz = (rng.nextDouble() - 0.5) * 0.002;

        // Amostra a forma do modelo: itens 3D tentam a máscara BEWLR e, se ela
        // falhar, caem no amostrador de quads.
        try {
            Minecraft.getInstance();
            // Any throwable from the sampling steps is swallowed by the catch below, so the
            // particle is still spawned.
            List<BakedQuad> rbModel = ItemQuads.quadsOf(stack, ItemDisplayContext.NONE);
            boolean rb3d = BewlrSpawnMask.needsDeproject(rbModel);
            if (rb3d) {
                // When the BEWLR mask reports no sample, the quad sampler is tried as a fallback.
                if (!BewlrSpawnMask.sampleForSpawn(rng, mainHand)) {
                    HeldItemShapeSampler.sampleForSpawn(rbModel, stack, rng);
                }
            } else {
                HeldItemShapeSampler.sampleForSpawn(rbModel, stack, rng);
            }
        } catch (Throwable rbIgnored) { }

        rbBorrowSprite(stack);
        // 1 means main hand and 0 means off hand; the finally block restores the neutral -1.
        GlowEnchantParticle.pendingMainHand = mainHand ? 1 : 0;
        // Held particles use the separate hand particle type instead of GLOW_ENCHANT.
        try { level.addParticle(ModParticles.GLOW_ENCHANT_HAND, at.x, at.y, at.z, vx, 0.0, vz); }
        finally {
            GlowEnchantParticle.pendingSprites = null;
            GlowEnchantParticle.pendingTint = -1;
            GlowEnchantParticle.pendingMainHand = -1;
            BewlrSpawnMask.clearPending();
            HeldItemShapeSampler.clearPending();
        }
        return true;
    }

    /** Jogador visto no mundo: ponto na frente do peito. */
    private static boolean tryEmitPlayerWorld(ClientLevel level, RandomSource rng,
                                              Player player, net.minecraft.world.item.ItemStack stack,
                                              boolean mainHand) {
        if (stack == null || stack.isEmpty()) return false;
        if (!OutlineTargets.shouldOutline(stack)) return false;

        // Like the other paths, spawning only happens after the item passes the outline check and
        // the density-scaled roll.
        if (rng.nextInt(spawnDivisor()) != 0) return false;
        Vec3 forward = player.getLookAngle();
        // (-z, 0, x) turns the look's horizontal part a quarter turn about Y toward the player's
        // right; for example, looking along +Z gives (-1, 0, 0).
        Vec3 worldRight = new Vec3(-forward.z, 0.0, forward.x).normalize();
        double lateral = mainHand ? 0.35 : -0.35;
        // Three quarters of the bounding-box height sits roughly at chest level. From there the
        // point is shifted 0.35 to the hand's side and 0.30 along the look, which includes pitch.
        Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.75, 0.0)
                .add(worldRight.scale(lateral))
                .add(forward.scale(0.30));

        rbBorrowSprite(stack);
        spawnBox(level, rng, ModParticles.GLOW_ENCHANT, center, 0.12);
        return true;
    }


    /**
     * No modo INVENTORY_PARTICLES, deixa pendentes os sprites e a cor ARGB
     * emprestados de {@link InventoryParticlesCompat#borrowedFor} para a
     * próxima partícula.
     */
    private static void rbBorrowSprite(ItemStack stack) {
        // In any other rune mode nothing is borrowed, and the pending fields keep their reset
        // values.
        if (OutlineConfig.runeTexture != OutlineConfig.RuneTexture.INVENTORY_PARTICLES) return;
        if (stack == null || stack.isEmpty()) return;
        InventoryParticlesCompat.Borrowed b = InventoryParticlesCompat.borrowedFor(stack);
        // With nothing to borrow, the particle keeps its default sprites and tint.
        if (b == null) return;
        GlowEnchantParticle.pendingSprites = b.frames();
        GlowEnchantParticle.pendingTint = b.argb();
    }

    /** Último item segurado em cada mão; uma troca avança o epoch da mão. */
    private static ItemStack rbLastMain = ItemStack.EMPTY;
    /**
     * Both start empty, so the first tick with an item in hand bumps that hand's epoch once.
     */
    private static ItemStack rbLastOff = ItemStack.EMPTY;

}

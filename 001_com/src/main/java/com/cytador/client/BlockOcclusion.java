package com.cytador.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Raycast check whether blocks hide an item from the camera. Results are
 * cached per entity and re-cast only when the camera or the item position
 * moves, or after a 100ms TTL. Stale entries are purged and the cache is
 * cleared on level change.
 */
public final class BlockOcclusion {

    /** Cached results older than this are re-cast. */
    private static final long TTL_NANOS = 100_000_000L;
    /** Movement threshold forcing a re-cast inside the TTL. */
    private static final double MOVE_EPS = 0.15;
    /**
     * Square of MOVE_EPS (0.15 × 0.15 = 0.0225), so distSq results can be compared without a sqrt.
     * Keep the two in step.
     */
    private static final double MOVE_EPS_SQ = 0.0225;

    private static final long PURGE_PERIOD_NANOS = 1_000_000_000L;
    /**
     * This must stay above TTL_NANOS. An entry not refreshed for 2 s is dropped by the purge.
     */
    private static final long STALE_NANOS = 2_000_000_000L;

    private static final class Entry {
        double camX, camY, camZ;
        double itemX, itemY, itemZ;
        boolean occluded;
        long stamp;
    }

    private static final Map<Integer, Entry> CACHE = new HashMap<>();
    private static Level cachedLevel;
    private static long lastPurge;

    private BlockOcclusion() {}

    /** @return true if a block is between the camera and the current item. */
    public static boolean isOccluded(PoseStack poseStack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;

        Camera camera = mc.gameRenderer.getMainCamera();
        if (camera == null) return false;

        Vec3 camPos = camera.getPosition();

        // Resolve the entity being rendered, if any.
        Entity entity = CurrentRenderEntity.get();
        Vec3 itemPos;
        if (entity != null) {
            // Estimate visual item position based on entity height
            double yFactor = entity instanceof Player ? 0.85 : 0.5;
            itemPos = entity.position().add(0, entity.getBbHeight() * yFactor, 0);
        } else {
            // Map pose translation (camera-relative) back into world-space
            Matrix4f m = poseStack.last().pose();
            // In JOML, m30, m31 and m32 hold the translation. The pose is camera-relative, so
            // adding camPos gives world space.
            Vector3f offset = new Vector3f(m.m30(), m.m31(), m.m32());
            itemPos = camPos.add(offset.x(), offset.y(), offset.z());
        }

        // Entity ids are only valid within one level.
        if (mc.level != cachedLevel) {
            CACHE.clear();
            cachedLevel = mc.level;
        }

        long now = System.nanoTime();
        // Only entity-bound items are cached.
        Entry entry = entity != null ? CACHE.get(entity.getId()) : null;
        // A cached result is reused only while it is under 100 ms old and both camera and item
        // have moved less than 0.15 blocks.
        if (entry != null && now - entry.stamp < TTL_NANOS
                && distSq(entry.camX, entry.camY, entry.camZ, camPos) < MOVE_EPS_SQ
                && distSq(entry.itemX, entry.itemY, entry.itemZ, itemPos) < MOVE_EPS_SQ) {
            PerfProbe.inc(PerfProbe.Counter.RAY_HIT);
            return entry.occluded;
        }

        PerfProbe.inc(PerfProbe.Counter.RAY_MISS);
        boolean occluded = raycast(mc, camPos, itemPos);

        // Items with no entity are re-cast on every call.
        if (entity != null) {
            if (entry == null) {
                entry = new Entry();
                CACHE.put(entity.getId(), entry);
            }
            entry.camX = camPos.x; entry.camY = camPos.y; entry.camZ = camPos.z;
            entry.itemX = itemPos.x; entry.itemY = itemPos.y; entry.itemZ = itemPos.z;
            entry.occluded = occluded;
            entry.stamp = now;

            // The purge runs at most once per second, and only on the entity path.
            if (now - lastPurge > PURGE_PERIOD_NANOS) {
                lastPurge = now;
                CACHE.values().removeIf(e -> now - e.stamp > STALE_NANOS);
            }
        }

        return occluded;
    }

    private static boolean raycast(Minecraft mc, Vec3 camPos, Vec3 itemPos) {
        // Fluids are ignored, so water or lava never counts as occluding.
        BlockHitResult hit = mc.level.clip(new ClipContext(
                camPos, itemPos,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()
        ));
        if (hit.getType() == HitResult.Type.MISS) return false;
        double dItem = itemPos.distanceTo(camPos);
        double dHit = hit.getLocation().distanceTo(camPos);
        // Hits within half a block of the item don't count.
        return dHit < dItem - 0.5;
    }

    private static double distSq(double x, double y, double z, Vec3 v) {
        double dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }
}

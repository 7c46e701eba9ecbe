package com.cytador.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.debug.OutlineDebug;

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
 * Decide si un item est cache par un bloc. On lance un rayon camera -> item et on compare la
 * distance d'impact a la distance de l'item : un bloc plus proche d'au moins 0.5 l'occulte. Le
 * resultat par entite est mis en cache (TTL + seuil de mouvement), pour ne raycaster que quand la
 * situation change.
 */
public final class BlockOcclusion {

  /**
   * 100 ms: a cached result older than this is recomputed even if nothing moved.
   */
  private static final long TTL_NANOS = 100_000_000L;
  private static final double MOVE_EPS = 0.15;
  /**
   * Square of MOVE_EPS (0.15 × 0.15 = 0.0225). Change the two together.
   */
  private static final double MOVE_EPS_SQ = 0.0225;

  private static final class Entry {
    double camX, camY, camZ, itemX, itemY, itemZ;
    boolean occluded;
    long stamp;
  }

  /**
   * Keyed by entity id. Draws with no render entity are never cached and are raycast on every
   * call.
   */
  private static final Map<Integer, Entry> CACHE = new HashMap<>();
  private static Level cachedLevel;
  private static long lastPurge;
  private static final long PURGE_PERIOD_NANOS = 1_000_000_000L;
  /**
   * Entries untouched for 2 s are dropped by the purge, which runs at most once per second.
   */
  private static final long STALE_NANOS = 2_000_000_000L;

  private BlockOcclusion() {
  }

  public static boolean isOccluded(PoseStack poseStack) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) return false;
    Camera camera = mc.gameRenderer.mainCamera();
    if (camera == null) return false;
    Vec3 camPos = camera.position();

    Entity entity = CurrentRenderEntity.get();
    Vec3 itemPos;
    if (entity != null) {
      // Point de reference sur l'entite : 0.85 de sa hauteur pour un joueur, mi-hauteur sinon.
      double yFactor = entity instanceof Player ? 0.85 : 0.5;
      // For example, a player 1.8 tall is tested at 1.53 above its feet. A 1.0-tall mob is tested
      // at 0.5.
      itemPos = entity.position().add(0.0, entity.getBbHeight() * yFactor, 0.0);
    } else {
      // Sans entite : translation de la pose (relative a la camera, dans les axes du monde :
      // la rotation de vue est dans la matrice model-view), ajoutee a la position camera.
      Matrix4f m = poseStack.last().pose();
      // m30, m31 and m32 are the translation column of the pose matrix.
      Vector3f offset = new Vector3f(m.m30(), m.m31(), m.m32());
      itemPos = camPos.add(offset.x, offset.y, offset.z);
    }

    // Changement de monde => le cache entier est perime.
    if (mc.level != cachedLevel) {
      CACHE.clear();
      cachedLevel = mc.level;
    }

    long now = System.nanoTime();
    // Cache indexe par id d'entite.
    Entry cache = entity != null ? CACHE.get(entity.getId()) : null;
    // A cache hit needs all three: younger than 100 ms, and both camera and item moved less than
    // 0.15 since the stamp.
    if (cache != null
      && now - cache.stamp < TTL_NANOS
      && distSq(cache.camX, cache.camY, cache.camZ, camPos) < MOVE_EPS_SQ
      && distSq(cache.itemX, cache.itemY, cache.itemZ, itemPos) < MOVE_EPS_SQ) {
      PerfProbe.inc(PerfProbe.Counter.RAY_HIT);
      return cache.occluded;
    }
    PerfProbe.inc(PerfProbe.Counter.RAY_MISS);

    boolean occluded = raycast(mc, camPos, itemPos);
    if (entity != null) {
      if (cache == null) {
        cache = new Entry();
        CACHE.put(entity.getId(), cache);
      }
      cache.camX = camPos.x;
      cache.camY = camPos.y;
      cache.camZ = camPos.z;
      cache.itemX = itemPos.x;
      cache.itemY = itemPos.y;
      cache.itemZ = itemPos.z;
      cache.occluded = occluded;
      cache.stamp = now;

      // Purge throttlee : retire les entrees plus vues depuis STALE, une fois par seconde au lieu
      // d'un removeIf a chaque rayon.
      if (now - lastPurge > PURGE_PERIOD_NANOS) {
        lastPurge = now;
        CACHE.values().removeIf(e -> now - e.stamp > STALE_NANOS);
      }
    }
    return occluded;
  }

  private static boolean raycast(Minecraft mc, Vec3 from, Vec3 to) {
    // VISUAL : forme visuelle des blocs ; les fluides sont ignores.
    BlockHitResult hit = mc.level.clip(new ClipContext(
            from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
    double dItem = to.distanceTo(from);
    // Diagnostic par tranche de distance camera->item : compte les issues par tranche et
    // l'ecart dItem-dHit.
    if (OutlineDebug.enabled) {
      String tranche = dItem < 3.0 ? "pres" : dItem < 8.0 ? "moyen" : "loin";
      if (hit.getType() == HitResult.Type.MISS) {
        OutlineDebug.bump("R.rayon." + tranche + ".aucunBloc", String.format("dItem=%.2f", dItem));
      } else {
        double dHitBloc = hit.getLocation().distanceTo(from);
        OutlineDebug.bump("R.rayon." + tranche + (dHitBloc < dItem - 0.5 ? ".occlude" : ".troppres"),
                String.format("dItem=%.2f dHit=%.2f ecart=%.2f", dItem, dHitBloc, dItem - dHitBloc));
      }
    }
    if (hit.getType() == HitResult.Type.MISS) return false;
    double dHit = hit.getLocation().distanceTo(from);
    // A 0.5 margin keeps blocks right at the item from hiding it. With the item at 10.0, a hit at
    // 9.6 is not occluded and a hit at 9.4 is.
    return dHit < dItem - 0.5;
  }

  private static double distSq(double x, double y, double z, Vec3 v) {
    double dx = x - v.x;
    double dy = y - v.y;
    double dz = z - v.z;
    return dx * dx + dy * dy + dz * dz;
  }
}

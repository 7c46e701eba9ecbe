package com.cytador.client.contour;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.ItemReplay;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.gl.ImmediateBatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Queues contour vertices for shader-pack drawing: PENDING for first-person held items,
 * WORLD_PENDING for everything else.
 */
public final class ContourHandPass {
    private ContourHandPass() {}

    private record Entry(float[] verts, Matrix4f pose, int argb,
                         Replay replay, int light, int overlay) {}

    public record Replay(ItemStack stack, List<BakedQuad> quads, ItemReplay bewlr, ItemDisplayContext ctx) {}

    private static final List<Entry> PENDING = new ArrayList<>();

    public static void record(float[] verts, Matrix4f pose, int argb, Replay replay, int light, int overlay) {
        if (verts == null || verts.length == 0) return;
        // The pose is copied, so later changes to the caller's matrix do not move the queued
        // contour; verts is kept by reference and must not change before the flush.
        PENDING.add(new Entry(verts, new Matrix4f(pose), argb, replay, light, overlay));
    }

    /**
     * True from the first record until flushProfondeur, clearMain or clear empties the list.
     */
    public static boolean hasPending() {
        return !PENDING.isEmpty();
    }

    private static final List<Entry> WORLD_PENDING = new ArrayList<>();

    public static void recordWorld(float[] verts, Matrix4f pose, int argb) {
        if (verts == null || verts.length == 0) return;
        // World entries carry no replay and zero light and overlay.
        WORLD_PENDING.add(new Entry(verts, new Matrix4f(pose), argb, null, 0, 0));
    }

    // Runs twice a frame: the first call draws and empties the list, the second finds it empty.
    public static void flushWorld() {
        if (WORLD_PENDING.isEmpty()) return;
        // The phase is switched to none for the passes and restored in finally, even when drawing
        // throws.
        Object prevPhase = IrisCompat.setPhaseNone();
        try (ImmediateBatch batch = new ImmediateBatch("astoutline/contour monde", 4096).confieAuPack()) {
            VertexConsumer contour = batch.open(ItemContour.CONTOUR_PACK);
            for (Entry e : WORLD_PENDING) ItemContour.emitRaw(e.verts(), e.pose(), contour, e.argb());
            // The colour pass is flushed before the depth pass opens, so depth is written after
            // the colour is drawn.
            batch.flush();

            VertexConsumer depth = batch.open(ItemContour.CONTOUR_PACK_DEPTH);
            for (Entry e : WORLD_PENDING) ItemContour.emitRaw(e.verts(), e.pose(), depth, e.argb());
            batch.flush();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: contour world pass failed: {}", t.toString());
        } finally {
            IrisCompat.restorePhase(prevPhase);
            // Cleared in finally, so a failed pass is not retried next frame.
            WORLD_PENDING.clear();
        }
    }

    // 003's flush() drew the contour, replayed the held item over it, then wrote the contour's
    // depth. The hand pass now sits between flushCouleur() and flushProfondeur() (head and end of
    // the feature dispatch), so the game itself draws the held item over the contour.

    // Draws the contour in colour and keeps the hand list.
    public static void flushCouleur() {
        // Leaves PENDING intact: flushProfondeur draws the same entries for depth and only it
        // empties the list. Calling this alone lets entries pile up until clearMain or clear.
        if (PENDING.isEmpty()) return;
        Object prevPhase = IrisCompat.setPhaseNone();
        try (ImmediateBatch batch = new ImmediateBatch("astoutline/contour main", 4096).confieAuPack()) {
            VertexConsumer contour = batch.open(ItemContour.CONTOUR_PACK);
            for (Entry e : PENDING) ItemContour.emitRaw(e.verts(), e.pose(), contour, e.argb());
            batch.flush();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: contour hand pass failed: {}", t.toString());
        } finally {
            IrisCompat.restorePhase(prevPhase);
        }
    }

    // Writes the contour's depth, then drops the hand list.
    public static void flushProfondeur() {
        if (PENDING.isEmpty()) return;
        Object prevPhase = IrisCompat.setPhaseNone();
        try (ImmediateBatch batch = new ImmediateBatch("astoutline/contour main profondeur", 4096).confieAuPack()) {
            VertexConsumer depth = batch.open(ItemContour.CONTOUR_PACK_DEPTH);
            for (Entry e : PENDING) ItemContour.emitRaw(e.verts(), e.pose(), depth, e.argb());
            batch.flush();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: contour hand pass failed: {}", t.toString());
        } finally {
            IrisCompat.restorePhase(prevPhase);
            // Cleared even on failure, which ends the hand list for this frame.
            PENDING.clear();
        }
    }

    // Drops the hand list without drawing it.
    public static void clearMain() {
        PENDING.clear();
    }

    /**
     * Drops both lists without drawing.
     */
    public static void clear() {
        PENDING.clear();
        WORLD_PENDING.clear();
    }
}

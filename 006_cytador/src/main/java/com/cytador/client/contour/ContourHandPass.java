package com.cytador.client.contour;

import com.cytador.CytaDor;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.ItemReplay;
import com.cytador.client.compat.IrisCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4696;
import net.minecraft.class_811;
import net.minecraft.class_918;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

public final class ContourHandPass {
    private ContourHandPass() {}

    private record Entry(float[] verts, Matrix4f pose, int argb,
                         Replay replay, int light, int overlay) {}

    public record Replay(class_1799 stack, class_1087 model, ItemReplay bewlr, class_811 ctx) {}

    private static final List<Entry> PENDING = new ArrayList<>();

    public static void record(float[] verts, Matrix4f pose, int argb, Replay replay, int light, int overlay) {
        if (verts == null || verts.length == 0) return;
        PENDING.add(new Entry(verts, new Matrix4f(pose), argb, replay, light, overlay));
    }

    public static boolean hasPending() {
        return !PENDING.isEmpty();
    }

    private static final List<Entry> WORLD_PENDING = new ArrayList<>();

    public static void recordWorld(float[] verts, Matrix4f pose, int argb) {
        if (verts == null || verts.length == 0) return;
        WORLD_PENDING.add(new Entry(verts, new Matrix4f(pose), argb, null, 0, 0));
    }

    public static void flushWorld() {
        if (WORLD_PENDING.isEmpty()) return;
        Object prevPhase = IrisCompat.setPhaseNone();
        try {
            class_287 contour = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
            for (Entry e : WORLD_PENDING) ItemContour.emitRaw(e.verts(), e.pose(), contour, e.argb());
            class_9801 contourMesh = contour.method_60794();
            if (contourMesh != null) ItemContour.CONTOUR.method_60895(contourMesh);

            class_287 depth = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
            for (Entry e : WORLD_PENDING) ItemContour.emitRaw(e.verts(), e.pose(), depth, e.argb());
            class_9801 depthMesh = depth.method_60794();
            if (depthMesh != null) ItemContour.CONTOUR_DEPTH.method_60895(depthMesh);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: contour world pass failed: {}", t.toString());
        } finally {
            IrisCompat.restorePhase(prevPhase);
            WORLD_PENDING.clear();
        }
    }

    // Draws the contour, replays the held item over it, then writes the contour's depth.
    public static void flush() {
        if (PENDING.isEmpty()) return;
        Object prevPhase = IrisCompat.setPhaseNone();
        try {
            class_287 contour = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
            for (Entry e : PENDING) ItemContour.emitRaw(e.verts(), e.pose(), contour, e.argb());
            class_9801 contourMesh = contour.method_60794();
            if (contourMesh != null) ItemContour.CONTOUR.method_60895(contourMesh);

            for (Entry e : PENDING) replayItem(e);

            class_287 depth = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
            for (Entry e : PENDING) ItemContour.emitRaw(e.verts(), e.pose(), depth, e.argb());
            class_9801 depthMesh = depth.method_60794();
            if (depthMesh != null) ItemContour.CONTOUR_DEPTH.method_60895(depthMesh);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: contour hand pass failed: {}", t.toString());
        } finally {
            IrisCompat.restorePhase(prevPhase);
            PENDING.clear();
        }
    }

    private static void replayItem(Entry e) {
        Replay r = e.replay();
        if (r == null) return;
        class_4597.class_4598 buf = replayBuffer();
        class_4587 ps = new class_4587();
        ps.method_34425(e.pose());
        if (r.bewlr() != null && r.stack() != null) {
            boolean was = BEWLRCapture.capturing;
            BEWLRCapture.capturing = true;
            try {
                r.bewlr().render(r.stack(), r.ctx(), ps, buf, e.light(), e.overlay());
            } catch (Throwable ignored) {
            } finally {
                BEWLRCapture.capturing = was;
            }
            buf.method_22993();
        } else if (r.model() != null && r.stack() != null) {
            class_918 ir = class_310.method_1551().method_1480();
            class_1921 rt = class_4696.method_23678(r.stack(), true);
            class_4588 vc = class_918.method_29711(buf, rt, true, r.stack().method_7958());
            ir.method_23182(r.model(), r.stack(), e.light(), e.overlay(), ps, vc);
            buf.method_22993();
        }
    }

    private static class_4597.class_4598 replayBuffer;

    private static class_4597.class_4598 replayBuffer() {
        if (replayBuffer == null)
            replayBuffer = class_4597.method_22991(new class_9799(4096));
        return replayBuffer;
    }

    public static void clear() {
        PENDING.clear();
        WORLD_PENDING.clear();
    }
}

/*
 * Checks that FormatAdapter turns triangle lists and triangle strips into quads for a quad
 * consumer. The proxy records the x, y of each vertex the adapter passes on, and winding compares
 * the turn of the first triangle of two written quads.
 */
package com.cytador.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Triangles and strips handed to a quad render type, as CaptureCollector wraps them. */
class FormatAdapterTest {

    private final List<float[]> written = new ArrayList<>();
    /**
     * Returning the proxy from every call keeps the chained setColor and setUv calls working.
     */
    private final VertexConsumer quads = (VertexConsumer) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {VertexConsumer.class}, (proxy, method, args) -> {
                if (method.getName().equals("addVertex")) written.add(new float[] {(float) args[0], (float) args[1]});
                return proxy;
            });

    private static void vertex(VertexConsumer c, float x, float y) {
        c.addVertex(x, y, 0f).setColor(-1).setUv(x, y);
    }

    /** Twice the signed area of the triangle that opens the quad written at {@code first}. */
    private float winding(int first) {
        float[] a = written.get(first), b = written.get(first + 1), c = written.get(first + 2);
        // Cross product of ab and ac in the xy plane: for (0,0), (1,0), (0,1) it gives 1*1 - 0*0 =
        // 1, so positive means counter-clockwise.
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    @Test
    void theLastTriangleOfADrawIsWritten() {
        VertexConsumer adapter = new FormatAdapter(quads, PrimitiveTopology.TRIANGLES);
        vertex(adapter, 0f, 0f);
        vertex(adapter, 1f, 0f);
        vertex(adapter, 0f, 1f);

        // Three vertices in, four out: the triangle is written as one quad as soon as its third
        // vertex arrives, with no later flush call.
        assertEquals(4, written.size());
    }

    @Test
    void aStripKeepsOneWinding() {
        VertexConsumer adapter = new FormatAdapter(quads, PrimitiveTopology.TRIANGLE_STRIP);
        vertex(adapter, 0f, 0f);
        vertex(adapter, 0f, 1f);
        vertex(adapter, 1f, 0f);
        vertex(adapter, 1f, 1f);

        assertEquals(8, written.size());
        // Taken as given, the strip's second triangle (0,1), (1,0), (1,1) winds +1 against the
        // first's -1; both written quads must still share a sign.
        assertEquals(Math.signum(winding(0)), Math.signum(winding(4)));
    }
}

// Stand-in for com.mojang.blaze3d.buffers.GpuBuffer (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

/** An inert GPU buffer: keeps its label, usage bits, size and a copy of the bytes written into it. */
public class GpuBuffer implements AutoCloseable {
    // usage bits
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_COPY_DST = 8;

    private final Supplier<String> label;
    private final int usage;
    private final int size;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, int size) {
        this.label = label;
        this.usage = usage;
        this.size = size;
        this.data = ByteBuffer.allocate(Math.max(0, size)).order(ByteOrder.nativeOrder());
    }

    public GpuBuffer(Supplier<String> label, int usage, ByteBuffer contents) {
        this(label, usage, contents.remaining());
        this.data.put(contents.duplicate()).flip();
    }

    private String label() {
        return label == null ? "" : label.get();
    }

    /** A read view of the bytes the buffer keeps, open until closed. */
    public final class MappedView implements AutoCloseable {
        public ByteBuffer data() {
            return data.duplicate().order(ByteOrder.nativeOrder());
        }

        @Override
        public void close() {
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only sets the flag; a real GPU buffer also releases its GPU memory.
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuBuffer[" + label() + ", " + size + " bytes]";
    }
}

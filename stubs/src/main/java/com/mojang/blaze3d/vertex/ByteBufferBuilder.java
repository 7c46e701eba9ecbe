// Stand-in for com.mojang.blaze3d.vertex.ByteBufferBuilder (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growable byte area that vertex builders write into. */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocate(Math.max(16, capacity)).order(ByteOrder.nativeOrder());
    }

    /** Reserves {@code bytes} zeroed bytes at the end and returns their offset. */
    int reserve(int bytes) {
        if (closed) throw new IllegalStateException("byte buffer builder closed");
        int at = buffer.position();
        if (buffer.remaining() < bytes) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, at + bytes)).order(ByteOrder.nativeOrder());
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        buffer.position(at + bytes);
        return at;
    }

    ByteBuffer buffer() {
        return buffer;
    }

    /** A copy of the bytes from {@code from} to the end. */
    ByteBuffer copy(int from) {
        ByteBuffer out = ByteBuffer.allocateDirect(buffer.position() - from).order(ByteOrder.nativeOrder());
        ByteBuffer src = buffer.duplicate();
        src.position(from).limit(buffer.position());
        out.put(src).flip();
        return out;
    }

    @Override
    public void close() {
        closed = true;
    }
}

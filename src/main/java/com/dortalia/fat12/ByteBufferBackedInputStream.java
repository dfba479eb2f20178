package com.dortalia.fat12;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads a buffer from index 0 to its limit, whatever its position, and leaves the buffer's own
 * position alone. Like ByteArrayInputStream, reset without a mark goes back to the start.
 */
public class ByteBufferBackedInputStream extends InputStream {
    private final ByteBuffer buffer;
    private int mark = 0;

    public ByteBufferBackedInputStream(ByteBuffer buffer) {
        // The duplicate shares the bytes but keeps its own position, so reading never moves the
        // caller's buffer; rewind starts it at 0.
        this.buffer = buffer.duplicate();
        ((Buffer) this.buffer).rewind();
    }

    @Override
    public int read() {
        // The & 0xFF makes byte 0xFF read as 255 instead of -1, which would mean end of stream.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readLimit) {
        // readLimit is ignored, because the whole buffer stays readable.
        mark = buffer.position();
    }

    @Override
    public void reset() {
        ((Buffer) buffer).position(mark);
    }
}

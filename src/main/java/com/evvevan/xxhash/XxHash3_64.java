package com.evvevan.xxhash;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * XXH3 64-bits streaming implementation.
 */
public class XxHash3_64 implements Closeable {
    private static final long DEFAULT_SEED = 0;

    /**
     * Native handle; 0 means closed, and checkState rejects it.
     */
    private long state;

    /**
     * Creates a new XXH3 streaming hash calculator using the default seed.
     */
    public XxHash3_64() {
        this(DEFAULT_SEED);
    }

    /**
     * Creates a new XXH3 streaming hash calculator using the provided seed.
     *
     * @param seed A seed for the hash function.
     */
    public XxHash3_64(final long seed) {
        state = XxHash3_64Native.create(seed);
    }

    /**
     * Updates the hash calculator with the provided buffer's contents within the given range.
     *
     * @param buffer Buffer to read data from.
     * @param offset The zero-based byte offset in buffer at which to begin reading data.
     * @param size   The number of bytes to be read from the buffer.
     */
    public void update(@Nonnull final byte[] buffer, final int offset, final int size) {
        checkBufferNotNull(buffer);
        checkValidRange(buffer.length, offset, size);
        XxHash3_64Native.updateWithArray(checkState(), buffer, offset, size);
    }

    /**
     * Returns the hash calculated up to this point.
     *
     * @return Hash value.
     */
    public long digest() {
        return XxHash3_64Native.digest(checkState());
    }

    /**
     * Resets this instance to be used again with the default seed.
     */
    public void reset() {
        XxHash3_64Native.reset(checkState(), DEFAULT_SEED);
    }

    /**
     * Resets this instance to be used again with the provided seed.
     *
     * @param seed A seed for the hash function.
     */
    public void reset(final long seed) {
        XxHash3_64Native.reset(checkState(), seed);
    }

    @Override
    public void close() throws IOException {
        // Safe to call twice; the second call does nothing.
        if (state != 0) {
            XxHash3_64Native.destroy(state);
            state = 0L;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    private static void checkBufferNotNull(final Object buffer) {
        if (buffer == null) {
            throw new NullPointerException("Buffer cannot be null");
        }
    }

    /**
     * Allows an empty range even at the end. For length 10, off 8 and len 3, end is 11 and it
     * throws.
     */
    private static void checkValidRange(final int bufferLength, final int off, final int len) {
        if (len < 0) {
            throw new IllegalArgumentException("Size cannot be negative");
        }

        int end = off + len;
        if (off < 0 || end > bufferLength) {
            throw new IndexOutOfBoundsException(
                    "Range [" + off + ", " + end + ") doesn't fit the buffer [0, " + bufferLength + ")"
            );
        }
    }

    /**
     * Every native call goes through here, so a closed instance throws instead of passing a zero
     * handle.
     */
    private long checkState() {
        final long currentState = state;
        if (currentState == 0L) {
            throw new IllegalStateException("XxHash3_64 instance is destroyed");
        }
        return currentState;
    }
}

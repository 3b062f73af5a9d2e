package app.codec;

/**
 * A payload of bytes; each kind says which bytes it stands for when none are given.
 */
abstract class BytesPayload {
    /**
     * Kept as given, not copied: whoever holds the array can still change these bytes.
     */
    protected final byte[] data;

    BytesPayload(byte[] data) {
        this.data = data;
    }

    /**
     * Each subclass gives its own bytes for the case where no data is given.
     */
    protected abstract byte[] defaultBytes();
}

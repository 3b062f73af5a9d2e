/*
 * Payload subclass that hands its data to BytesPayload and supplies default bytes decoded from an
 * empty string.
 */
package app.codec;

final class EmptyBytesPayload extends BytesPayload {
    EmptyBytesPayload(byte[] data) {
        super(data);
    }

    @Override
    protected final byte[] defaultBytes() {
        return ByteDecoder.decode("");
    }
}

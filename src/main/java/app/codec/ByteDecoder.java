package app.codec;

import java.nio.charset.StandardCharsets;

final class ByteDecoder {
    private ByteDecoder() {
    }

    /** The text's bytes as they stand, so "" gives an empty array. */
    static byte[] decode(String text) {
        // UTF-8 is named so the bytes do not depend on the platform's default charset.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}

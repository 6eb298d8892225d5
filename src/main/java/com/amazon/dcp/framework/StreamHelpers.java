/*
 * Reads an input stream fully into memory.
 */
package com.amazon.dcp.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamHelpers {
    /**
     * Size of each read, not a cap on the total.
     */
    private static final int BUFFER_SIZE = 8192;

    private StreamHelpers() {
    }

    /**
     * Reads the stream to its end. The caller closes the stream.
     */
    public static byte[] readInputStream(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // A read may fill less than the buffer, so only the bytes read are copied. An empty stream
        // gives an empty array.
        while ((read = input.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}

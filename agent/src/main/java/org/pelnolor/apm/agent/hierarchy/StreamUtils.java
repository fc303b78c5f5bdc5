/*
 * Reads an input stream to its end into a byte array and can optionally close it afterwards.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    public static byte[] readBytes(InputStream inputStream, boolean closeInputStream) throws IOException {
        // available() only sets the size of the first buffer; the copy still reads until the end
        // of the stream.
        return readBytes(inputStream, inputStream.available(), closeInputStream);
    }

    public static byte[] readBytes(InputStream inputStream, int readSize, boolean closeInputStream) throws IOException {
        // A hint of zero or less, such as available() returning 0, falls back to an 8192-byte
        // buffer.
        if (readSize <= 0) {
            readSize = 8192;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(readSize);
        copyStream(inputStream, baos, readSize, closeInputStream);
        return baos.toByteArray();
    }

    private static int copyStream(InputStream in, ByteArrayOutputStream out, int bufferSize, boolean closeIo)
            throws IOException {
        try {
            final byte[] buffer = new byte[bufferSize];
            int count = 0;
            for (int n = 0; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
                count += n;
            }
            return count;
        } finally {
            if (closeIo) {
                in.close();
                out.close();
            }
        }
    }
}

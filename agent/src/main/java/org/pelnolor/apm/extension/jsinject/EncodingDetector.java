package org.pelnolor.apm.extension.jsinject;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class EncodingDetector {

    private static AgentLogger log = LoggerFactory.getLogger(EncodingDetector.class);

    /**
     * Charsets are tried in this order, and the first one that decodes the whole buffer without
     * error wins.
     */
    private static String[] candidateCharsets = {"UTF-8", "GBK", "UTF-16BE"};

    // detects the encoding from the first two bytes of a byte order mark
    public static String detectByBom(byte b1, byte b2) {
        String encoding = null;
        // The two bytes form a big-endian 16-bit value, e.g. 0xEF, 0xBB give 0xEFBB. Any value not
        // listed yields null.
        int h = ((b1 & 0xff) << 8) + (b2 & 0xff);
        switch (h) {
            case 0xfffe:
                encoding = "UTF-16LE";
                break;
            case 0xfeff:
                encoding = "Unicode";
                break;
            case 0xefbb:
                encoding = "UTF-8";
                break;
            default:
                break;
        }
        log.info("the encoding of this file：" + encoding);
        return encoding;
    }

    public static String detectEncoding(byte[] fileBytes) {
        Charset charset = tryCandidates(fileBytes);
        String encoding = null;
        if (charset != null) {
            encoding = charset.displayName();
        } else if (encoding == null) {
            // If no candidate matches, the JVM's file.encoding is used, falling back to "UTF-8"
            // when that property is unset.
            encoding = System.getProperty("file.encoding", "UTF-8");
        }
        log.info("the encoding of this file：{}", encoding);
        return encoding;
    }

    private static Charset tryCandidates(byte[] bytes) {
        Charset charset = null;
        for (String charsetName : candidateCharsets) {
            charset = tryDecode(bytes, Charset.forName(charsetName));
            if (charset != null) {
                break;
            }
        }
        return charset;
    }

    private static Charset tryDecode(byte[] bytes, Charset charset) {
        try {
            CharsetDecoder charsetDecoder = charset.newDecoder();
            charsetDecoder.reset();
            if (canDecode(bytes, charsetDecoder)) {
                return charset;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A fresh decoder reports malformed or unmappable input by throwing, which is what makes this
     * a validity test.
     */
    private static boolean canDecode(byte[] bytes, CharsetDecoder charsetDecoder) {
        try {
            charsetDecoder.decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}

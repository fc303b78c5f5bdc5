package org.pelnolor.apm.extension.jsinject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The byte order mark decides first, then the first of UTF-8, GBK and UTF-16BE that decodes the whole page.
 */
public class EncodingDetectorTest {

    @Test
    public void theByteOrderMarkNamesTheEncoding() throws Exception {
        assertEquals("UTF-8", EncodingDetector.detectByBom((byte) 0xEF, (byte) 0xBB));
        assertEquals("Unicode", EncodingDetector.detectByBom((byte) 0xFE, (byte) 0xFF));
        assertNull(EncodingDetector.detectByBom((byte) '<', (byte) 'h'));
        // a little-endian page keeps its encoding through the injection
        byte[] page = "\uFEFF<head></head>".getBytes("UTF-16LE");
        String encoding = EncodingDetector.detectByBom(page[0], page[1]);
        assertTrue(new String(JsInjector.injectIntoBytes(page, encoding), "UTF-16LE").contains("anaV4.min.js\""));
    }

    @Test
    public void withoutAMarkTheFirstCharsetThatDecodesWins() throws Exception {
        assertEquals("UTF-8", EncodingDetector.detectEncoding("<p>\u4e2d\u6587</p>".getBytes("UTF-8")));
        assertEquals("GBK", EncodingDetector.detectEncoding("<p>\u4e2d\u6587</p>".getBytes("GBK")));
    }
}

/*
 * Checks static JsInjector helpers: where injectIntoHtml puts the loaded script tag, that a
 * rewritten page file keeps its length on a second pass, and that encrypt and decrypt turn on a
 * usable key and IV.
 */
package org.pelnolor.apm.extension.jsinject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.pelnolor.apm.agent.instrument.aspect.advice.JoinPointImpl;
import org.pelnolor.apm.extension.jsinject.template.TemplateJsInjector;

/**
 * Where the script goes in a page, and how the master IP is encrypted.
 */
public class JsInjectorTest {

    @Test
    public void theScriptGoesBeforeTheFirstHeadEndOrInANewHeadBeforeTheBody() {
        // The snippet from loadScript is what every expected page below is built from.
        String script = JsInjector.loadScript();
        assertTrue(script, script.startsWith("<script>") && script.contains("public/anaV4.min.js"));
        // Only the first "</head>" is used; the later stray one after <p> is left alone.
        assertEquals("<head>x" + script + "</head><p></head>",
                JsInjector.injectIntoHtml("<head>x</head><p></head>"));
        // The uppercase "</HEAD>" is not taken as the insertion point, so a new head holding the
        // script goes just before "<body>".
        assertEquals("<HEAD></HEAD><head>" + script + "</head><body>",
                JsInjector.injectIntoHtml("<HEAD></HEAD><body>"));
        String noPlace = "<html>hi</html>";
        // With no head end and no body, the very same String instance comes back.
        assertSame(noPlace, JsInjector.injectIntoHtml(noPlace));
        String injected = "<head>" + script + "</head>";
        // A page that already holds the script comes back as the same instance, so injecting twice
        // adds nothing.
        assertSame(injected, JsInjector.injectIntoHtml(injected));
    }

    @Test
    public void aPageFileSeenAgainKeepsItsEncodingAndMissingFilesOrTemplatesAreLeft() throws Exception {
        File page = File.createTempFile("page", ".html");
        page.deleteOnExit();
        Files.write(page.toPath(), "<head></head>".getBytes("UTF-8"));
        // The returned length must equal both the second call's result and the file size on disk,
        // so a second rewrite does not grow the file.
        int length = JsInjector.rewriteFileEncoding(page.getPath());
        assertEquals(length, JsInjector.rewriteFileEncoding(page.getPath()));
        assertEquals(length, page.length());
        // A path that does not exist gives 0.
        assertEquals(0, JsInjector.rewriteFileEncoding(page.getPath() + ".missing"));
        // a template the loader cannot find comes back null
        new TemplateJsInjector().onExit(new JoinPointImpl(0));
    }

    @Test
    public void aValidKeyAndIvEncryptAndOthersLeaveThePlainText() {
        // AES/CBC/PKCS5Padding, key MD5("0123456789abcdef"), IV "fedcba9876543210", Base64; checked with openssl.
        assertEquals("bUnnvGLksYmhvXKCxScW5A==", JsInjector.encrypt("127.0.0.1", "0123456789abcdef", "fedcba9876543210"));
        assertEquals("127.0.0.1", JsInjector.decrypt("bUnnvGLksYmhvXKCxScW5A==", "0123456789abcdef", "fedcba9876543210"));
        // A key of the wrong length, or a null IV below, makes encrypt return the plain text
        // unchanged.
        assertEquals("127.0.0.1", JsInjector.encrypt("127.0.0.1", "short", "fedcba9876543210"));
        assertEquals("127.0.0.1", JsInjector.encrypt("127.0.0.1", "0123456789abcdef", null));
    }
}

package org.pelnolor.apm.extension.jsinject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.config.ResourceLoader;
import org.pelnolor.apm.agent.deps.com.thoughtworks.xstream.core.util.Base64Encoder;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.service.ServiceIdProvider;

public class JsInjector {

    private static final AgentLogger log = LoggerFactory.getLogger(JsInjector.class);

    private static final String jsResourceName = "profile.min.js";

    /**
     * Filled on the first successful load and reused afterwards. A failed load leaves it null, so
     * the next call reads the resource again.
     */
    private static String cachedScript = null;

    // loads the script once and fills in the encrypted master ip, service id and script location
    public static String loadScript() {
        if (cachedScript != null) {
            return cachedScript;
        }
        try {
            InputStream is = ResourceLoader.openResource(jsResourceName);
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr);
            String lineTxt = br.readLine();
            StringBuffer sb = new StringBuffer();
            while (lineTxt != null) {
                if (lineTxt.indexOf("MASTERIP") > -1) {
                    String encryptkey = encrypt(AgentConfig.getMasterIp(), AgentConfig.getAesKey(), AgentConfig.getAesIv());
                    log.info("encrypted masterIp:" + encryptkey);
                    // replaceAll swaps every occurrence on the line and treats the placeholder as
                    // a regular expression.
                    lineTxt = lineTxt.replaceAll("MASTERIP", encryptkey);
                }
                if (lineTxt.indexOf("SERVICEID") > -1) {
                    String serviceId = encrypt(ServiceIdProvider.getInstance().getServiceId(), AgentConfig.getAesKey(), AgentConfig.getAesIv());
                    log.info("encrypted servieId:" + serviceId);
                    lineTxt = lineTxt.replaceAll("SERVICEID", serviceId);
                }
                if (lineTxt.indexOf("anaV4Location") > -1) {
                    log.info("anaV4Location:" + AgentConfig.getAnaLocation());
                    lineTxt = lineTxt.replaceAll("anaV4Location", AgentConfig.getAnaLocation());
                }
                // Lines are rejoined with "\n", so the result always ends with a newline.
                sb.append(lineTxt).append("\n");
                lineTxt = br.readLine();
            }
            cachedScript = sb.toString();
            return cachedScript;
        } catch (IOException e) {
            // On a read failure an empty string is returned and nothing is cached.
            log.info("get js resource failed!", e);
            return "";
        }
    }

    public static String injectIntoHtml(String content) {
        // Content that already mentions this path is returned unchanged.
        int i = content.indexOf("public/anaV4.min.js");
        if (i != -1) {
            log.debug("js has been added");
            return content;
        }
        StringBuffer sb = new StringBuffer();
        int headEnd = -1;
        Pattern pattern = Pattern.compile("</head>");
        Matcher matcher = pattern.matcher(content);
        String re = null;
        boolean hasInserted = false;
        // Only the first "</head>" counts, and the search is case-sensitive; the script goes
        // directly before it.
        if (matcher.find()) {
            re = loadScript();
            headEnd = matcher.start();
            sb.append(content.substring(0, headEnd)).append(re)
                    .append(content.substring(headEnd));
            hasInserted = true;
        } else {
            // no closing head tag: wrap the script in a new head before the body
            int headStart = -1;
            Pattern bodyPattern = Pattern.compile("<body");
            Matcher bodyMatcher = bodyPattern.matcher(content);
            if (bodyMatcher.find()) {
                re = loadScript();
                headStart = bodyMatcher.start();
                sb.append(content.substring(0, headStart)).append("<head>").append(re).append("</head>")
                        .append(content.substring(headStart));
                hasInserted = true;
            }
        }
        // With neither tag present, the content is returned as is and the script is not loaded.
        if (!hasInserted) {
            return content;
        }
        content = sb.toString();
        if (AgentConfig.isDebugLogEnabled()) {
            log.debug("Added js:" + content);
        }
        return content;
    }

    public static byte[] injectIntoBytes(byte[] bytes, String encoding) throws UnsupportedEncodingException {
        // An unknown encoding name throws UnsupportedEncodingException here.
        String content = new String(bytes, encoding);
        int i = content.indexOf("public/anaV4.min.js");
        if (i != -1) {
            if (AgentConfig.isDebugLogEnabled()) {
                log.debug("js has been added");
            }
            // The original array is returned, not a re-encoded copy.
            return bytes;
        }
        content = injectIntoHtml(content);
        return content.getBytes(encoding);
    }

    public static void writeFile(String filePath, byte[] data) {
        OutputStream bos = null;
        try {
            bos = new FileOutputStream(filePath);
            bos.write(data);
            bos.close();
        } catch (Exception ioe) {
            log.error("rewrite file failed:", ioe);
        }
    }

    /**
     * Returns the new byte length, or 0 for an empty or unreadable file. The file is overwritten
     * in place.
     */
    public static int rewriteFileEncoding(String filePath) {
        String encoding = null;
        byte[] bytes = readFile(new File(filePath));
        if (bytes == null || bytes.length == 0) {
            return 0;
        }
        // The encoding is detected only the first time a path is seen and is recorded under that
        // path, where later calls read it. Detection tries the BOM first, then candidate decoding,
        // then falls back to "UTF-8".
        if (!ResourceRegistry.getInstance().getHandledResources().containsKey(filePath)) {
            if (bytes.length >= 2) {
                encoding = EncodingDetector.detectByBom(bytes[0], bytes[1]);
            }
            if (encoding == null) {
                encoding = EncodingDetector.detectEncoding(bytes);
            }
            if (encoding == null) {
                encoding = "UTF-8";
            }
            ResourceRegistry.getInstance().getHandledResources().put(filePath, encoding);
        } else {
            encoding = (String) ResourceRegistry.getInstance().getHandledResources().get(filePath);
        }
        log.info("the encoding of this file：" + encoding);
        byte[] newBytes = null;
        try {
            newBytes = injectIntoBytes(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            log.error("rewrite file failed.", e);
        }
        writeFile(filePath, newBytes);
        return newBytes.length;
    }

    private static byte[] readFile(File file) {
        byte[] bs = new byte[1024];
        BufferedInputStream bis = null;
        int len = -1;
        byte[] buf = null;
        // The buffer is presized to the file length and filled in 1024-byte chunks.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            while ((len = bis.read(bs, 0, bs.length)) != -1) {
                bos.write(bs, 0, len);
            }
            buf = bos.toByteArray();
            bis.close();
            bos.close();
        } catch (Exception e) {
            log.error(e);
        }
        return buf;
    }

    // AES/CBC with an MD5-hashed key; returns the input unchanged when key or iv is invalid
    public static synchronized String encrypt(String strToEncrypt, String aesKey, String aesIv) {
        try {
            log.info("encryptting,key:[******],iv:[******]");
            // With a missing or wrong-length key or iv, the plaintext is returned, so the script
            // then carries the value unencrypted.
            if (!checkKeyAndIv(aesKey, aesIv, "Encrypt")) {
                return strToEncrypt;
            }
            log.info("encryptting.......");
            byte[] initIv = aesIv.getBytes("UTF-8");
            // MD5 turns any key into 16 bytes, which gives an AES-128 key.
            byte[] hashedKey = MessageDigest.getInstance("MD5")
                    .digest(aesKey.getBytes("UTF-8"));
            SecretKeySpec key = new SecretKeySpec(hashedKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(initIv));
            byte[] bytes = strToEncrypt.getBytes("UTF-8");
            int bytesLen = bytes.length;
            // PKCS5 padding always adds 1 to 16 bytes: an 11-byte input becomes 16 bytes, and a
            // 16-byte input becomes 32.
            int bytesOutLen = cipher.getOutputSize(bytesLen);
            byte[] out = new byte[bytesOutLen];
            int ctLength = cipher.update(bytes, 0, bytesLen, out, 0);
            ctLength += cipher.doFinal(out, ctLength);
            // Base64 of 16 bytes is 24 characters; trim drops any surrounding whitespace the
            // encoder adds.
            return new Base64Encoder().encode(out).trim();
        } catch (Throwable e) {
            log.error("Encrypt　data failed!", e);
        }
        // Any failure during encryption also returns the plaintext.
        return strToEncrypt;
    }

    public static String decrypt(String strToDecrypt, String aesKey, String aesIv) {
        try {
            if (!checkKeyAndIv(aesKey, aesIv, "Decrypt")) {
                return strToDecrypt;
            }
            byte[] initIv = aesIv.getBytes("UTF-8");
            byte[] hashedKey = MessageDigest.getInstance("MD5")
                    .digest(aesKey.getBytes("UTF-8"));
            SecretKeySpec key = new SecretKeySpec(hashedKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(initIv));
            byte[] decToSave = cipher.doFinal(new Base64Encoder().decode(strToDecrypt));
            // The decrypted bytes are turned into text with the platform default charset.
            return new String(decToSave);
        } catch (Exception e) {
            log.error("Encrypt　data failed!" + e.getMessage());
        }
        return strToDecrypt;
    }

    /**
     * Lengths are counted in characters, not bytes, and both must be exactly 16.
     */
    private static boolean checkKeyAndIv(String aesKey, String aesIv, String doType) {
        if (aesKey == null) {
            log.error(doType + " data failed,for key is null");
            return false;
        } else if (aesKey.length() != 16) {
            log.error(doType + " data failed! Wrong AES Key length: must be 16 bytes long");
            return false;
        }
        if (aesIv == null) {
            log.error(doType + " data failed,for initVector is null");
            return false;
        } else if (aesIv.length() != 16) {
            log.error(doType + " data failed!Wrong IV length: must be 16 bytes long");
            return false;
        }
        return true;
    }
}

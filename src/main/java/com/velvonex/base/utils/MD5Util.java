/*
 * Hashes the UTF-8 bytes of a string with MD5 and renders the 16-byte digest as hex.
 */
package com.velvonex.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，结果为 32 位小写十六进制字符串
 */
public class MD5Util {

    private MD5Util() {
    }

    public static String md5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xff makes the byte unsigned, so %02x gives exactly two digits; for
                // example, byte -1 becomes "ff". Sixteen bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("md5 error: " + e.getMessage());
            // Returns "" instead of throwing when the MD5 algorithm is unavailable.
            return "";
        }
    }

    /**
     * 内容的 MD5，内容为空（如未取到的设备标识）时按空串计算
     */
    public static String getContentMD5(String content) {
        return md5(content == null ? "" : content);
    }
}

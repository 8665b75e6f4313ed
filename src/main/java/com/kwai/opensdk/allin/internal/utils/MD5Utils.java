/*
 * Computes a file's MD5 digest by streaming it in 8 KB chunks, so large files are never fully
 * loaded, and renders digests as lower-case hex.
 */
package com.kwai.opensdk.allin.internal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    public static byte[] getFileMD5Digest(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            // Closing in finally releases the file handle even when a read throws; the IOException
            // still reaches the caller.
            in.close();
        }
        return digest.digest();
    }

    /**
     * Lower-case hex.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // For example, b & 0xff maps byte -1 to 255, which prints "ff" rather than "ffffffff",
            // and %02x pads 10 to "0a".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}

/*
 * Formats byte counts as short size text and computes md5 hex digests of files. Both methods are
 * static and share no state.
 */
package com.kwai.allin.alive.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Size text with one decimal, e.g. "1.5MB"; bytes stay whole ("512B").
     */
    public static String getFileSizeStr(long bytes) {
        if (bytes < 1024) {
            // Negative counts are clamped and show as "0B".
            return Math.max(bytes, 0) + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // For example, 1572864 bytes is 1536.0 KB, which divides once to 1.5 and gives "1.5MB". GB
        // is the top unit, so 2 TB shows "2048.0GB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }

    /**
     * Lower-case hex md5 of the file's content, or null when it cannot be read.
     */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two hex digits, negative bytes included, so the result is 32
                // characters.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as a missing file, gives null. AppUtils then treats the file as a
            // mismatch and deletes it.
            return null;
        }
    }
}

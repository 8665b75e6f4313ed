/*
 * Static helper that reads a whole text file into a list of its lines, decoded with the given
 * charset.
 */
package com.kwai.kanas.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

final class BundleUtils {

    private BundleUtils() {
    }

    static List<String> readLines(File file, Charset charset) throws IOException {
        List<String> lines = new ArrayList<>();
        // The try-with-resources closes the file even when a read throws; the IOException then
        // propagates and no partial list is returned.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }
}

/*
 * Reads an input stream to its end and decodes all of its bytes as one UTF-8 string.
 */
package com.ralbero.monitor.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {
    /**
     * 读取整个流，按UTF-8转成字符串
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The stream is read until read returns -1. This method never closes it.
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decoding once at the end keeps a multi-byte character that spans two 4096-byte chunks
        // intact.
        return out.toString("UTF-8");
    }
}

/*
 * Small stream helpers for this package: a char-by-char copy loop, and close methods that accept
 * null and swallow errors so they can sit in finally blocks.
 */
package com.priberix.bugreport.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;

class IoUtil {
    /**
     * Copies everything the reader holds to the writer and returns the number of chars copied.
     */
    static long copy(Reader input, Writer output) throws IOException {
        char[] buffer = new char[4096];
        // The counter is a long, so copies longer than Integer.MAX_VALUE chars are still counted
        // correctly.
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Any exception from close is discarded, so a failing close does not replace an exception
     * already on its way out of a finally block.
     */
    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    static void closeQuietly(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}

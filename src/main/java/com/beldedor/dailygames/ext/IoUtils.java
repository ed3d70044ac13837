/*
 * Stream helpers. closeQuietly swallows an IOException on close, and readToString drains an
 * InputStream through a 4096-char buffer into a String using the platform default charset.
 */
package com.beldedor.dailygames.ext;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class IoUtils {
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    public static String readToString(InputStream inputStream) throws IOException {
        final StringWriter writer = new StringWriter();
        copy(inputStream, writer);
        return writer.toString();
    }

    public static void copy(InputStream inputStream, Writer writer) throws IOException {
        copyToInt(new InputStreamReader(inputStream), writer);
    }

    public static int copyToInt(Reader input, Writer output) throws IOException {
        long count = copyToLong(input, output);
        // A count above Integer.MAX_VALUE is reported as -1 instead of a wrapped negative number.
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static long copyToLong(Reader input, Writer output) throws IOException {
        final char[] buffer = new char[4096];
        long count = 0;
        // Loops until read returns -1 at the end of the stream. Neither stream is closed here, so
        // callers must close them.
        for (int n; (n = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

}

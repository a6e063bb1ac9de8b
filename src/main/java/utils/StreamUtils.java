/*
 * Reads a whole input stream into a String or writes a String to an output stream through Commons
 * IO, closing the stream afterwards in both cases.
 */
package utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public class StreamUtils {
    public static String readString(InputStream input) throws IOException {
        final StringWriter writer = new StringWriter();
        try {
            // This overload decodes with the platform default charset.
            IOUtils.copy(input, writer);
        } finally {
            // The caller's stream is always closed, even if copying fails.
            input.close();
        }
        return writer.toString();
    }

    public static void writeString(OutputStream output, String str) throws IOException {
        try {
            // Encodes with the platform default charset; the stream is closed even if writing
            // fails.
            IOUtils.write(str, output);
        } finally {
            output.close();
        }
    }
}

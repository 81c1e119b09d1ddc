/*
 * Reads a stream to its end in 4096-byte chunks, closes it, and decodes all the bytes at once with
 * the given charset, so a character split across chunks still decodes.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class StringUtil {
    public static String inputStreamToString(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), charset);
    }
}

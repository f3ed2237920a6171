/*
 * Copies one stream into another and closes streams without raising IOException.
 */
package velverix.context.utility;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers used by the downloads.
 */
public class StreamUtils {

    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        // Reads up to 8192 bytes a pass until end of stream; neither stream is closed here.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            total += read;
        }
        output.flush();
        return total;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed; a null argument is skipped.
            closeable.close();
        } catch (IOException e) {
        }
    }
}

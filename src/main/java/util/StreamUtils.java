package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying: downloads read whole into memory (avatars, previews), files added to a zip.
 */
public final class StreamUtils {
    public static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Copies everything the input holds to the output and closes the input.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        long total = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
        } finally {
            in.close();
        }
        return total;
    }
}

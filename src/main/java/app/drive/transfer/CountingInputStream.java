/*
 * Wraps any input stream and adds the bytes delivered by its single-byte and ranged reads to a
 * ProgressCounter.
 */
package app.drive.transfer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {
    public final ProgressCounter counter = new ProgressCounter();

    public CountingInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public int read() throws IOException {
        int n = super.read();
        // A result of -1 signals end of stream and is not a byte.
        if (n != -1) {
            counter.addBytes(1);
        }
        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream's read(byte[]) delegates here, so whole-array reads are counted too.
        int n = super.read(b, off, len);
        if (n > 0) {
            counter.addBytes(n);
        }
        return n;
    }
}

/*
 * Reads a file and adds each byte actually returned to its own ProgressCounter, which passes
 * running totals to a listener at most once per second.
 */
package app.drive.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CountingFileInputStream extends FileInputStream {
    public final ProgressCounter counter = new ProgressCounter();

    public CountingFileInputStream(File file) throws FileNotFoundException {
        super(file);
    }

    @Override
    public int read() throws IOException {
        int n = super.read();
        // A result of -1 marks end of file, so it adds nothing.
        if (n >= 0) counter.addBytes(1);
        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Results of 0 or -1 add nothing, and a 512-byte read adds 512.
        if (n > 0) counter.addBytes(n);
        return n;
    }
}

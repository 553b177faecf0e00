/*
 * Writes to a file, either truncating it or appending to it, and adds each written length to its
 * ProgressCounter.
 */
package app.drive.transfer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CountingFileOutputStream extends FileOutputStream {
    public final ProgressCounter counter = new ProgressCounter();

    public CountingFileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
        // The count rises only after super.write returns, so a write that throws adds nothing.
        counter.addBytes(1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        super.write(b);
        counter.addBytes(b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        // Adds len as requested, not the array size, so off 10 with len 100 adds 100.
        counter.addBytes(len);
    }
}

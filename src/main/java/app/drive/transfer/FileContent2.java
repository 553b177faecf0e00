/*
 * Supplies a local file as HTTP upload content and hands the client a counting stream, so upload
 * progress reaches the listener. Each getInputStream call opens a fresh stream from the start of
 * the file, which lets retrySupported report true.
 */
package app.drive.transfer;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.util.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class FileContent2 extends AbstractInputStreamContent {

    /**
     * Must be assigned before getInputStream runs to be copied into the new stream's counter.
     */
    public ProgressListener listener;

    /** The file. */
    public final File file;

    public CountingFileInputStream stream;

    public FileContent2(String type, File file) {
        super(type);
        this.file = Preconditions.checkNotNull(file);
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {

        stream = new CountingFileInputStream(file);
        stream.counter.listener = this.listener;
        // With no lifecycle owner, the counter reports whatever the UI state is, still at most
        // once per second.
        stream.counter.owner = null;

        return stream;
    }

    @Override
    public long getLength() {
        // Read from disk on every call, and 0 if the file does not exist.
        return file.length();
    }

    @Override
    public boolean retrySupported() {
        return true;
    }

    @Override
    public AbstractInputStreamContent setCloseInputStream(boolean closeInputStream) {
        return (FileContent2) super.setCloseInputStream(closeInputStream);
    }

    @Override
    public AbstractInputStreamContent setType(String type) {
        return (FileContent2) super.setType(type);
    }


}

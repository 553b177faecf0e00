/*
 * Supplies an arbitrary input stream of a declared length as HTTP upload content. It wraps the
 * stream so that bytes read by the client feed a ProgressCounter and its listener. The source
 * cannot be rewound, so retries are reported as unsupported.
 */
package app.drive.transfer;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.util.Preconditions;

import java.io.FileNotFoundException;
import java.io.InputStream;

public final class InputStreamContent2 extends AbstractInputStreamContent {

    /**
     * Read only when getInputStream runs, so assign it first.
     */
    public ProgressListener listener;

    /** The source stream. */
    public InputStream source;

    /** The length of the content. */
    public final long length;

    public CountingInputStream stream;

    public InputStreamContent2(String type, InputStream source, long length) {
        super(type);
        this.source = Preconditions.checkNotNull(source);
        // Stored as given, and nothing compares it with the bytes the source yields.
        this.length = length;
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {

        // Each call wraps the same source, so a second call continues from wherever the previous
        // reader stopped.
        stream = new CountingInputStream(source);
        stream.counter.listener = this.listener;
        // A null owner means progress is reported without lifecycle gating.
        stream.counter.owner = null;

        return stream;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public boolean retrySupported() {
        return false;
    }

    @Override
    public AbstractInputStreamContent setCloseInputStream(boolean closeInputStream) {
        return (InputStreamContent2) super.setCloseInputStream(closeInputStream);
    }

    @Override
    public AbstractInputStreamContent setType(String type) {
        return (InputStreamContent2) super.setType(type);
    }


}

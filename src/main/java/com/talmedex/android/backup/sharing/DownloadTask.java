package com.talmedex.android.backup.sharing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.api.client.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.drive.transfer.DriveHelper;

/**
 * Downloads an image kept in Drive (a shared world's icon) and hands the decoded bitmap to the
 * listener on the main thread. A failed download is tried again, up to three attempts.
 */
public class DownloadTask extends Thread {

    public static final int MAX_ATTEMPTS = 3;

    /**
     * shouldContinue is asked from the download thread after each chunk; false stops the download.
     */
    public interface DownloadListener<T> {
        boolean shouldContinue(long bytes, long totalBytes);

        void onImageResult(DownloadResult<T> downloadResult);
    }

    /**
     * attempts is 0 when there was nothing to download.
     */
    public static class DownloadResult<T> {
        public boolean success;
        public T bitmap;
        public int attempts;
        public Exception error;
    }

    public final Context context;
    public final String googleFileId;
    public final DownloadListener<Bitmap> listener;

    public DownloadTask(Context context, String googleFileId, DownloadListener<Bitmap> listener) {
        this.context = context.getApplicationContext();
        this.googleFileId = googleFileId;
        this.listener = listener;
    }

    @Override
    public void run() {
        final DownloadResult<Bitmap> result = new DownloadResult<>();
        while (googleFileId != null && !result.success && result.attempts < MAX_ATTEMPTS) {
            result.attempts++;
            try {
                result.bitmap = download();
                result.success = result.bitmap != null;
            } catch (Exception e) {
                e.printStackTrace();
                result.error = e;
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onImageResult(result));
    }

    /**
     * Null when stopped by the listener or when the bytes are no image.
     */
    public final Bitmap download() throws Exception {
        HttpResponse response = new DriveHelper(context).createService().files().get(googleFileId).executeMedia();
        Long length = response.getHeaders().getContentLength();
        long total = length != null ? length : -1L;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = response.getContent()) {
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
                if (!listener.shouldContinue(bytes.size(), total)) {
                    return null;
                }
            }
        }
        return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
    }
}

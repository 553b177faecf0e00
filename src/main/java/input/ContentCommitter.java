/*
 * Turns content committed by an input method into a clip payload and hands it to the wrapped view.
 * On API 25 and up with flag bit 1 set, it first requests permission and adds the platform content
 * info to a copied extras bundle. A failed request ends the call with false. Description, content
 * URI, link URI and extras then go through a platform builder on API 31 and up, or a legacy
 * builder below that.
 */
package input;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import contentcompat.ContentPayload;
import contentcompat.ViewContentHelper;

public class ContentCommitter implements ContentCommitListener {
    public final View view;

    public ContentCommitter(View view) {
        this.view = view;
    }

    @Override
    public boolean commitContent(InputContentWrapper inputContentInfoCompat, int flags, Bundle opts) {
        ClipData clip;
        InputContentInfo platformInfo;

        // bit 1: the IME asks for a permission grant on the content
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                inputContentInfoCompat.impl.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            platformInfo = (InputContentInfo) inputContentInfoCompat.impl.getPlatformInfo();
            // Copies the extras so the caller's bundle is not modified.
            opts = opts == null ? new Bundle() : new Bundle(opts);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", platformInfo);
        }

        clip = new ClipData(inputContentInfoCompat.impl.getDescription(), new ClipData.Item(inputContentInfoCompat.impl.getContentUri()));
        ContentPayload.Builder builder;
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new ContentPayload.PlatformBuilder(clip, 2);
        } else {
            builder = new ContentPayload.LegacyBuilder(clip, 2);
        }

        builder.setLinkUri(inputContentInfoCompat.impl.getLinkUri());
        builder.setExtras(opts);
        // Reports success only when receiveContent returns null.
        return ViewContentHelper.receiveContent(this.view, builder.build()) == null;
    }
}

package app.documentfile;

import android.content.Context;
import android.net.Uri;

/**
 * A document in a tree that the user granted through the document-tree picker.
 */
public class TreeDocumentFile extends DocumentFile {
    public final Context mContext;
    public final Uri mUri;

    public TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        mContext = context;
        mUri = uri;
    }
}

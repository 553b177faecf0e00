/*
 * Wraps a Storage Access Framework document tree and searches its direct children by display name.
 * fromTreeUri turns a tree URI into the document URI of the tree's root. findFile lists that
 * document's children through the ContentResolver, then queries each child's display name in turn
 * and returns the first exact match.
 */
package app.documentfile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.ArrayList;

public abstract class DocumentFile {
    public DocumentFile(DocumentFile parent) {
    }
    
    /**
     * Create a {@link DocumentFile} representing the document tree rooted at
     * the given {@link Uri}.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        // The tree helpers of DocumentsContract need API level 21, so older devices get null and
        // callers must check for it.
        if (Build.VERSION.SDK_INT >= 21) {
            return new TreeDocumentFile(null, context,
                    DocumentsContract.buildDocumentUriUsingTree(treeUri,
                            DocumentsContract.getTreeDocumentId(treeUri)));
        } else {
            return null;
        }
    }
    
	
	/**
	 * Casts this to TreeDocumentFile, so it works only on that subclass. It costs one query for
	 * the child list plus one query per child until a match. It returns null when nothing matches
	 * or the queries fail.
	 */
	public DocumentFile findFile(String displayName) {
		TreeDocumentFile tree = (TreeDocumentFile) this;
		ContentResolver resolver = tree.mContext.getContentResolver();
		Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree.mUri,
				DocumentsContract.getDocumentId(tree.mUri));
		ArrayList<Uri> results = new ArrayList<>();

		// List the document ids of all children of this tree
		Cursor cursor = null;
		try {
			// Any exception here, including one from a null cursor, is logged and ends the listing
			// with whatever children were read so far.
			cursor = resolver.query(childrenUri, new String[]{"document_id"}, null, null, null);
			while (cursor.moveToNext()) {
				String documentId = cursor.getString(0);
				results.add(DocumentsContract.buildDocumentUriUsingTree(tree.mUri, documentId));
			}
		} catch (Exception e) {
			Log.w("DocumentFile", "Failed query: " + e);
		} finally {
			DocumentsContractApi19.closeQuietly(cursor);
		}

		Uri[] uris = results.toArray(new Uri[results.size()]);
		DocumentFile[] children = new DocumentFile[uris.length];
		for (int i = 0; i < uris.length; i++) {
			children[i] = new TreeDocumentFile(tree, tree.mContext, uris[i]);
		}

		// Compare each child's display name with the requested one
		for (DocumentFile doc : children) {
			TreeDocumentFile child = (TreeDocumentFile) doc;
			ContentResolver childResolver = child.mContext.getContentResolver();
			Cursor nameCursor = null;
			String name;
			try {
				nameCursor = childResolver.query(child.mUri, new String[]{"_display_name"}, null, null, null);
				if (nameCursor.moveToFirst() && !nameCursor.isNull(0)) {
					name = nameCursor.getString(0);
				} else {
					name = null;
				}
			} catch (Exception e) {
				Log.w("DocumentFile", "Failed query: " + e);
				name = null;
			} finally {
				DocumentsContractApi19.closeQuietly(nameCursor);
			}
			// The comparison is exact and case-sensitive; a child whose name could not be read has
			// a null name and never matches.
			if (displayName.equals(name)) {
				return doc;
			}
		}
		return null;
	}
    
}

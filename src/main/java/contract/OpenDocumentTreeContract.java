package contract;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * Opens the system's folder picker at the given tree and returns the whole result, so the caller
 * reads the result code and the picked tree ({@code getData().getData()}).
 */
public class OpenDocumentTreeContract extends ActivityResultContract<Uri, ActivityResult> {

    @Override
    public Intent createIntent(Context context, Uri initialTree) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (initialTree != null) {
            // The picker opens at a document, here the tree's root document.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUriUsingTree(initialTree, DocumentsContract.getTreeDocumentId(initialTree)));
        }
        // The grant is kept across restarts, so the picked tree is asked for read, write and
        // persistable access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        return intent;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}

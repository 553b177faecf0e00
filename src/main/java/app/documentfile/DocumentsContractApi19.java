package app.documentfile;

import android.database.Cursor;

/**
 * Cursor handling shared by the document queries.
 */
public final class DocumentsContractApi19 {
    /**
     * Closes the cursor if a query gave one; a failed query leaves it null.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}

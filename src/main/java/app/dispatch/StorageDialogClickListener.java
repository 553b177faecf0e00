package app.dispatch;

import android.content.DialogInterface;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.storage.StorageLocation;

/**
 * Callback dispatcher implementing {@code DialogInterface.OnClickListener}
 * that applies a storage location selection.
 *
 * <p>When the user confirms the dialog, this listener invokes
 * {@code apply(applicationContext, StorageLocationCallback)} on the storage location
 * with the activity's application context.
 */
public final class StorageDialogClickListener implements DialogInterface.OnClickListener {

    public final MCPEMainActivity activity;
    public final StorageLocation storage;
    public final StorageLocation.StorageLocationCallback item;

    public StorageDialogClickListener(MCPEMainActivity activity,
            StorageLocation storage, StorageLocation.StorageLocationCallback item) {
        this.activity = activity;
        this.storage = storage;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes the application context rather than the activity, so apply() gets no reference to
        // an activity that may be finishing. The pressed button is ignored.
        storage.apply(activity.getApplicationContext(), item);
    }
}

/*
 * Opens the storage-access permission dialog for one storage location when it is tapped. The
 * dialog receives a CallbackDispatcher built from the stored view and browser.
 */
package app.browser.listeners;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.storage.StorageLocation;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.talmedex.android.ui.browser.StorageFragment;

import app.callbacks.CallbackDispatcher;

public final class StoragePickClickListener implements View.OnClickListener {

    public final StorageFragment fragment;
    public final StorageLocation storage;
    public final View view;
    public final StorageBrowser browserView;

    public StoragePickClickListener(StorageFragment fragment, StorageLocation storage, View view, StorageBrowser browserView) {
        this.fragment = fragment;
        this.storage = storage;
        this.view = view;
        this.browserView = browserView;
    }

    @Override
    public void onClick(View view) {
        Fragment fragment = this.fragment;
        StorageLocation st = this.storage;
        View v = this.view;
        StorageBrowser browser = this.browserView;
        int pos = StorageBrowser.DEFAULT_POSITION;
        CallbackDispatcher callback = new CallbackDispatcher(v, browser);

        FragmentActivity activity = fragment.getActivity();
        // A fragment no longer attached to an activity makes the tap do nothing. The activity is
        // cast to MCPEMainActivity, so any other activity type throws a ClassCastException.
        if (activity != null) {
            ((MCPEMainActivity) activity).showSafPermissionDialog(st, callback);
        }
    }
}

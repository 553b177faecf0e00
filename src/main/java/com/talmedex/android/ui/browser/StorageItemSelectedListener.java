/*
 * Resets navigation when a storage root is picked from a spinner. onItemSelected requires the
 * adapter item at the chosen position to be non-null. It clears the browser's sub-folder and also
 * clears the sub-folder of the browser behind the registered root-changed listener; clearing the
 * selection leaves everything unchanged.
 */
package com.talmedex.android.ui.browser;

import android.view.View;
import android.widget.AdapterView;

import java.util.Objects;

import app.browser.listeners.StorageBrowserCallbacks;

/**
 * On storage folder navigation listener.
 */
public class StorageItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final StorageBrowser browser;

    public StorageItemSelectedListener(StorageBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        StorageBrowser.RootItem storageTitle = browser.spinnerAdapter.getItem(position);
        // requireNonNull throws NullPointerException for a null item; the item is not used in any
        // other way.
        Objects.requireNonNull(storageTitle);

        //Set default
        browser.setSubFolder(null);

        //Reset the sub folder of the registered callbacks too
        StorageBrowser.RootChangedListener rootChangedListener = browser.rootChangedListener;
        // The listener is cast to StorageBrowserCallbacks, so a listener of any other type throws
        // ClassCastException.
        if (rootChangedListener != null) {
            ((StorageBrowserCallbacks) rootChangedListener).browser.setSubFolder(null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //Keep current root if any
    }
}

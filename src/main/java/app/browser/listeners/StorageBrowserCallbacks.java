/*
 * Implements the adapter's ClickListener and the StorageBrowser RootChangedListener for a
 * StorageBrowser. It keeps the browser, and the kind argument is not stored.
 */
package app.browser.listeners;

import com.talmedex.android.ui.browser.BrowserAdapter;
import com.talmedex.android.ui.browser.StorageBrowser;

public final class StorageBrowserCallbacks implements BrowserAdapter.ClickListener, StorageBrowser.RootChangedListener {
    public final StorageBrowser browser;

    public StorageBrowserCallbacks(StorageBrowser browser, int kind) {
        this.browser = browser;
    }

}

/*
 * Maps four header buttons to fragment actions by kind: 0 enters search mode, 1 leaves it, 2
 * switches to the allDevices view, and any other kind switches to myDevice.
 */
package app.browser.listeners;

import android.view.View;

import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.ui.browser.ViewMode;

public final class ViewModeClickListener implements View.OnClickListener {
    public final BrowserFragment browser;
    public final int kind;

    public ViewModeClickListener(BrowserFragment browser, int kind) {
        this.kind = kind;
        this.browser = browser;
    }

    @Override
    public void onClick(View view) {
        switch(this.kind){
            case 0:
                this.browser.setSearchMode(true);
                break;
            case 1:
                this.browser.setSearchMode(false);
                break;
            case 2:
                this.browser.setViewMode(ViewMode.allDevices);
                break;
            default:
                // Any kind above 2, or a negative kind, falls through to myDevice.
                this.browser.setViewMode(ViewMode.myDevice);
        }
    }
}

/*
 * Browsing scope; BrowserViewModel.load opens the current node only in allDevices.
 */
package com.talmedex.android.ui.browser;

public enum ViewMode {

    myDevice, allDevices,
}

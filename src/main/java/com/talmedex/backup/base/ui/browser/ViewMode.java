/*
 * Lists two modes, myDevice and allDevices, with no behaviour of their own.
 */
package com.talmedex.backup.base.ui.browser;

public enum ViewMode {
    myDevice, allDevices;
}

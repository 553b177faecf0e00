/*
 * Holds a set of static debug switches and one master debug-mode flag, isDM. Every switch starts
 * false, and the static block leaves isDM false as well. Each feature query returns true only when
 * its own switch and isDM are both true, so setDM turns all of them on or off together. The
 * getters and setters on the shared INSTANCE read and write the same static fields that the static
 * queries check, so a change made through INSTANCE is seen everywhere.
 */
package com.talmedex.backup.base.dev;

import androidx.annotation.Keep;

import j2.ItemFilterBase;

@Keep
public final class DebugObj {

    /**
     * Only instance, since the constructor is private; its instance methods still act on static
     * fields, so all callers share one state.
     */
    public final static DebugObj INSTANCE = new DebugObj();

    /**
     * Read only once, by the static block when the class loads; no query checks it, so setting it
     * later changes no query result.
     */
    @Keep
    private static boolean FORCE_NON_DEBUG_MODE = false;
    @Keep
    private static boolean DEBUG_SHOW_BACKUP_TIP = false;
    @Keep
    private static boolean IS_APP_TEST_MODE_NO_MCPE = false;
    @Keep
    private static boolean DEBUG_PRINT_METADATA_INFO = false;
    @Keep
    private static boolean FORCE_UNLIMITED_BACKUPS = false;
    @Keep
    private static boolean FORCE_USE_DOCUMENT_STORAGE = false;
    @Keep
    private static boolean DEBUG_TEST_DONATION = false;
    @Keep
    private static boolean SHOW_BOTTOM_SUBSCRIPTION_VAR = false;

    /**
     * Master gate: every feature query ANDs its own switch with this, and only setDM changes it
     * after the static block.
     */
    @Keep
    private static boolean isDM;

    static {
        // the debug value is read, but debug mode always starts switched off
        if (!FORCE_NON_DEBUG_MODE) {
            int debugMode = ItemFilterBase.debugMode;
        }
        isDM = false;
    }

    private DebugObj() {
    }

    /**
     * Example: with DEBUG_SHOW_BACKUP_TIP true and isDM false this returns false; the query is
     * true only when both are true.
     */
    @Keep
    public static final boolean debugShowBackupTip() {
        return DEBUG_SHOW_BACKUP_TIP && isDM;
    }

    @Keep
    public static final boolean isAppTestDonate() {
        return isDM && DEBUG_TEST_DONATION;
    }

    @Keep
    public static final boolean isAppTestModeNoMinecraft() {
        return isDM && IS_APP_TEST_MODE_NO_MCPE;
    }

    @Keep
    public static final boolean isDebugMode() {
        return isDM;
    }

    @Keep
    public static final boolean showBottomSubscriptionBar() {
        return SHOW_BOTTOM_SUBSCRIPTION_VAR && isDM;
    }

    /**
     * Unlike the static queries above, this and the next two are called through INSTANCE, but they
     * read the same static state.
     */
    @Keep
    public final boolean debugPrintItemMetaInfo() {
        return DEBUG_PRINT_METADATA_INFO && isDM;
    }

    @Keep
    public final boolean forceUnlimitedBackups() {
        return FORCE_UNLIMITED_BACKUPS && isDM;
    }

    @Keep
    public final boolean forceUseDocumentStorage() {
        return FORCE_USE_DOCUMENT_STORAGE && isDM;
    }

    /**
     * Turns the seven gated queries on or off at once; each switch keeps its own value, so setting
     * this back to true restores the earlier mix.
     */
    public final void setDM(boolean z) {
        isDM = z;
    }

    /**
     * Returns the switch alone, without the isDM gate, so it can be true while
     * showBottomSubscriptionBar() returns false.
     */
    public final boolean getSHOW_BOTTOM_SUBSCRIPTION_VAR() {
        return SHOW_BOTTOM_SUBSCRIPTION_VAR;
    }

    public final void setSHOW_BOTTOM_SUBSCRIPTION_VAR(boolean v) {
        SHOW_BOTTOM_SUBSCRIPTION_VAR = v;
    }

    public final boolean getFORCE_NON_DEBUG_MODE() {
        return FORCE_NON_DEBUG_MODE;
    }

    public final boolean getDEBUG_SHOW_BACKUP_TIP() {
        return DEBUG_SHOW_BACKUP_TIP;
    }

    public final boolean getIS_APP_TEST_MODE_NO_MCPE() {
        return IS_APP_TEST_MODE_NO_MCPE;
    }

    public final boolean getDEBUG_PRINT_METADATA_INFO() {
        return DEBUG_PRINT_METADATA_INFO;
    }

    public final boolean getFORCE_UNLIMITED_BACKUPS() {
        return FORCE_UNLIMITED_BACKUPS;
    }

    public final boolean getFORCE_USE_DOCUMENT_STORAGE() {
        return FORCE_USE_DOCUMENT_STORAGE;
    }

    public final boolean getDEBUG_TEST_DONATION() {
        return DEBUG_TEST_DONATION;
    }

    public final boolean isDM() {
        return isDM;
    }

    /**
     * Has no effect on isDM once the class has loaded, because the static block has already run.
     */
    public final void setFORCE_NON_DEBUG_MODE(boolean v) {
        FORCE_NON_DEBUG_MODE = v;
    }

    public final void setDEBUG_SHOW_BACKUP_TIP(boolean v) {
        DEBUG_SHOW_BACKUP_TIP = v;
    }

    public final void setIS_APP_TEST_MODE_NO_MCPE(boolean v) {
        IS_APP_TEST_MODE_NO_MCPE = v;
    }

    public final void setDEBUG_PRINT_METADATA_INFO(boolean v) {
        DEBUG_PRINT_METADATA_INFO = v;
    }

    public final void setFORCE_UNLIMITED_BACKUPS(boolean v) {
        FORCE_UNLIMITED_BACKUPS = v;
    }

    public final void setFORCE_USE_DOCUMENT_STORAGE(boolean v) {
        FORCE_USE_DOCUMENT_STORAGE = v;
    }

    public final void setDEBUG_TEST_DONATION(boolean v) {
        DEBUG_TEST_DONATION = v;
    }

}

package com.talmedex.android.dev;

import androidx.annotation.Keep;

/**
 * This class centralizes Debug flags for debug purposes.
 * The idea is to enclose code with isDebugMode() to enable debug options in debug mode.
 */
@Keep
public class Debug {
    @Keep
    public static boolean isDebugMode() {
        // Always false, so every helper below returns false whatever the flags hold; the flags act
        // only once this returns true.
        return false;
    }

    //
    // Set these to true ONLY during debugging.
    //

    @Keep
    public static boolean IS_APP_TEST_MODE_NO_MCPE = false;
    /**
     * Each flag is read through a helper below that also requires isDebugMode(), so a flag left
     * true has no effect outside debug mode.
     */
    @Keep
    public static boolean DEBUG_TEST_DONATION = false;
    @Keep
    public static boolean DEBUG_SHOW_BACKUP_TIP = false;
    @Keep
    public static boolean SHOW_BOTTOM_SUBSCRIPTION_VAR = false;
    @Keep
    public static boolean DEBUG_PRINT_METADATA_INFO = false;
    @Keep
    public static boolean FORCE_UNLIMITED_BACKUPS = false;
    @Keep
    public static boolean FORCE_NON_DEBUG_MODE = false;

    //
    // Methods to test in a more convenient way
    //

    @Keep
    public static boolean isAppTestModeNoMinecraft() {
        // Checking isDebugMode() first means the flag is not read at all in non-debug builds.
        return isDebugMode() && IS_APP_TEST_MODE_NO_MCPE;
    }

    @Keep
    public static boolean debugShowBackupTip() {
        return isDebugMode() && DEBUG_SHOW_BACKUP_TIP;
    }

    @Keep
    public static boolean isAppTestDonate() {
        return isDebugMode() && DEBUG_TEST_DONATION;
    }

    @Keep
    public static boolean showBottomSubscriptionBar() {
        return isDebugMode() && SHOW_BOTTOM_SUBSCRIPTION_VAR;
    }

    @Keep
    public static boolean debugPrintItemMetaInfo() {
        return isDebugMode() && DEBUG_PRINT_METADATA_INFO;
    }

    @Keep
    public static boolean forceUnlimitedBackups() {
        return isDebugMode() && FORCE_UNLIMITED_BACKUPS;
    }
}

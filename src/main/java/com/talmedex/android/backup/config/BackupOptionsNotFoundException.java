/*
 * Thrown when no options are stored under the options key.
 */
package com.talmedex.android.backup.config;

public class BackupOptionsNotFoundException extends Exception {
}

/*
 * Checked exception that carries only a message.
 */
package com.talmedex.android.backup;

public class AddException extends Exception {

    public AddException(String message) {
        super(message);
    }
}

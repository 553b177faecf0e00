/*
 * Throwable signalling that the backup limit was reached, with a fixed message.
 */
package com.talmedex.backup.base;

public final class AddException extends Throwable {
    public AddException() {
        super("Limit of backups reached");
    }
}

/*
 * Holds two untyped fields whose meaning depends on the constructor used: a context and purchases
 * listener, an identity set and a Room database, a log tag and message, or SQL text and its bind
 * arguments. As a SupportSQLiteQuery it returns the SQL from context and binds each argument by
 * its runtime type. As a failure listener it logs the exception as a warning under the tag and
 * message. A method called on an instance built by a non-matching constructor can throw
 * ClassCastException.
 */
package app.callbacks;

import android.content.Context;
import android.util.Log;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.Collections;
import java.util.IdentityHashMap;

public class StatementArgs implements SupportSQLiteQuery, OnFailureListener {
    public Object context;
    public Object bindArgs;

    /**
     * The context and purchases listener of a purchases receiver; the receiver itself is the
     * billing library's (its BillingBroadcastManager builds it from this pair).
     */
    public StatementArgs(Context context, PurchasesUpdatedListener cb) {
        this.context = context;
        bindArgs = cb;
    }

    public StatementArgs(RoomDatabase database) {
        // Identity-based set: elements are compared by reference rather than equals, so two equal
        // but distinct objects are both kept.
        context = Collections.newSetFromMap(new IdentityHashMap<>());
        bindArgs = database;
    }

    public StatementArgs(String tag, String message) {
        context = tag;
        bindArgs = message;
    }

    @Override
    public final void onFailure(Exception exception) {
        // Both fields must be Strings, as the (tag, message) constructor sets them; the
        // exception's stack trace is logged with the message.
        Log.w((String)context, (String)bindArgs, exception);
    }

    public StatementArgs(String tag, Object[] args) {
        context = tag;
        bindArgs = args;
    }

    @Override
    public final String getSql() {
        return (String)context;
    }
    @Override
    public int getArgCount() {
        // Valid only after the (tag, args) constructor, like bindTo.
        Object[] bindArgs = (Object[]) this.bindArgs;
        // A null array counts as zero arguments, matching bindTo, which then binds nothing.
        return bindArgs == null ? 0 : bindArgs.length;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        Object[] bindArgs = (Object[]) this.bindArgs;
        if(bindArgs == null) {
            return;
        }
        for (int i = 0, length = bindArgs.length; i < length; i++) {
            Object value = bindArgs[i];
            // SQLite bind indexes start at 1, so array slot 0 binds to the first placeholder.
            int argIndex = i + 1;
            if (value == null) {
                statement.bindNull(argIndex);
            } else if (value instanceof byte[]) {
                statement.bindBlob(argIndex, (byte[]) value);
            } else if (value instanceof Float) {
                // A Float is widened to double and bound like a Double.
                statement.bindDouble(argIndex, ((Float) value).floatValue());
            } else if (value instanceof Double) {
                statement.bindDouble(argIndex, ((Double) value).doubleValue());
            } else if (value instanceof Long) {
                statement.bindLong(argIndex, ((Long) value).longValue());
            } else if (value instanceof Integer) {
                // Integer, Short and Byte are widened to long with their sign kept, so a Byte of
                // -1 binds as -1.
                statement.bindLong(argIndex, ((Integer) value).intValue());
            } else if (value instanceof Short) {
                statement.bindLong(argIndex, ((Short) value).shortValue());
            } else if (value instanceof Byte) {
                statement.bindLong(argIndex, ((Byte) value).byteValue());
            } else if (value instanceof String) {
                statement.bindString(argIndex, (String) value);
            } else if (value instanceof Boolean) {
                // Booleans are stored as 1 for true and 0 for false.
                statement.bindLong(argIndex, ((Boolean) value).booleanValue() ? 1 : 0);
            } else {
                // Any other type, such as a Character, stops binding here, and arguments at lower
                // indexes stay bound to the statement.
                throw new IllegalArgumentException("Cannot bind " + value + " at index " + argIndex + " Supported types: null, byte[], float, double, long, int, short, byte, string");
            }
        }
    }
}

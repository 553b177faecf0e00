/*
 * Selector-driven callback: one int fixed at construction chooses the branch run inside apply,
 * onFailure, extract and then. Nine shared static instances cover id 0 and ids 3 through 10.
 * Instances act as functions over Room's database and statement types, a task completion listener,
 * a failure listener, a Firebase version extractor and a remote config success continuation.
 * onComplete ignores both the task and the selector.
 */
package app.callbacks;

import android.content.Context;

import androidx.arch.core.util.Function;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

public final class SwitchCallback implements Function, OnCompleteListener, OnFailureListener, LibraryVersionComponent.VersionExtractor, SuccessContinuation {
    public static final SwitchCallback CASE_0 = new SwitchCallback(0);
    public static final SwitchCallback CASE_3 = new SwitchCallback(3);
    public static final SwitchCallback CASE_10 = new SwitchCallback(10);
    public static final SwitchCallback CASE_9 = new SwitchCallback(9);
    public static final SwitchCallback CASE_7 = new SwitchCallback(7);
    public static final SwitchCallback CASE_5 = new SwitchCallback(5);
    public static final SwitchCallback CASE_8 = new SwitchCallback(8);
    public static final SwitchCallback CASE_4 = new SwitchCallback(4);
    public static final SwitchCallback CASE_6 = new SwitchCallback(6);
    public final int selector;

    @Override
    public final Object apply(Object object) {
        // Selector 0 casts its input and returns null, and 1 and 2 read a flag. Any other id runs
        // the argument as an update, so that argument must then be a statement.
        switch (selector) {
            case 0: {
                SupportSQLiteDatabase spec = (SupportSQLiteDatabase) object;
                return null;
            }
            case 1: {
                SupportSQLiteDatabase spec = (SupportSQLiteDatabase) object;
                return spec.isReadOnly();
            }
            case 2:
                SupportSQLiteDatabase spec = (SupportSQLiteDatabase) object;
                return spec.isWriteAheadLoggingEnabled();
            default:
                SupportSQLiteStatement query = (SupportSQLiteStatement) object;
                // Returns the count of changed rows, boxed as an Integer. No static instance uses
                // id 1 or 2, so through them apply either returns null for id 0 or runs this
                // update.
                return query.executeUpdateDelete();
        }
    }

    @Override
    public final void onComplete(Task task) {
        int i = MCPEMainActivity.NO_VALUE;
        // Clears BCFilesystem's static initialized flag whatever the task's outcome, whether
        // success, failure or cancellation.
        BCFilesystem.initialized = false;
    }

    @Override
    public final void onFailure(Exception exception) {
        // Id 5 reads the exception's stack trace without using it, and no branch logs or rethrows
        // the exception.
        switch (selector) {
            case 5: {
                int i = MCPEMainActivity.NO_VALUE;
                exception.getStackTrace();
                break;
            }
            default: {
                int i = StorageBrowser.DEFAULT_POSITION;
                break;
            }
        }
    }

    /**
     * Any int is accepted, and ids without a case take each switch's default branch.
     */
    public SwitchCallback(int switchId) {
        selector = switchId;
    }

    public final String extract(Object obj) {
        // Id 7 goes through FirebaseCommonRegistrar.c and every other id through a; obj must be a
        // Context.
        switch (selector) {
            case 7:
                return FirebaseCommonRegistrar.c((Context) obj);
            default:
                return FirebaseCommonRegistrar.a((Context) obj);
        }
    }

    @Override
    public final Task then(Object obj) {
        // Id 9 expects a ConfigContainer and every other id a fetch response; the wrong type
        // throws ClassCastException before any remote config call.
        switch (this.selector) {
            case 9:
                return FirebaseRemoteConfig.e((ConfigContainer) obj);
            default:
                return FirebaseRemoteConfig.a((ConfigFetchHandler.FetchResponse) obj);
        }
    }
}

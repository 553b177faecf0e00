/*
 * Bundles unrelated callbacks into one class, and the integer selector, fixed at construction,
 * picks the branch each method runs. Twelve shared static instances cover ids 0 through 11. One
 * instance can serve as a function over database objects, a Firebase version extractor, a task
 * continuation or a failure listener. Methods that have no switch behave the same for every id.
 */
package app.callbacks;

import android.content.Context;
import android.util.Log;

import com.talmedex.android.MCPEMainActivity;
import com.google.android.datatransport.Transformer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import androidx.arch.core.util.Function;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class MultiCallback implements Function, permission.PermissionManager.PermissionCallback, OnFailureListener, Continuation, LibraryVersionComponent.VersionExtractor, Transformer, SuccessContinuation {
    public static final MultiCallback CASE_1 = new MultiCallback(1);
    public static final MultiCallback CASE_4 = new MultiCallback(4);
    public static final MultiCallback CASE_7 = new MultiCallback(7);
    public static final MultiCallback CASE_6 = new MultiCallback(6);
    public static final MultiCallback CASE_3 = new MultiCallback(3);
    public static final MultiCallback CASE_8 = new MultiCallback(8);
    public static final MultiCallback CASE_5 = new MultiCallback(5);
    public static final MultiCallback CASE_2 = new MultiCallback(2);
    public static final MultiCallback CASE_9 = new MultiCallback(9);
    public static final MultiCallback CASE_10 = new MultiCallback(10);
    public static final MultiCallback CASE_11 = new MultiCallback(11);
    public static final MultiCallback CASE_0 = new MultiCallback(0);
    /**
     * Read by apply, onFailure and extract to choose a branch; ignored by onResult,
     * onPurchaseAcknowledged and both then methods.
     */
    public final int selector;

    @Override
    public final void onResult(boolean result) {
        {
            int i = MCPEMainActivity.NO_VALUE;
        }
    }

    public final Object apply(Object value) {
        // Ids 0 and 1 read from a database and 2 runs an insert. Every other id, including ids
        // meant for other interfaces, treats the value as a CrashlyticsReport.
        switch (this.selector) {
            case 0:
                // Returns the attached databases as name and path pairs.
                return ((SupportSQLiteDatabase) value).getAttachedDbs();
            case 1:
                return ((SupportSQLiteDatabase) value).getPath();
            case 2:
                // executeInsert yields the new row id, boxed as a Long, or -1 when the insert
                // fails.
                return ((SupportSQLiteStatement) value).executeInsert();
            default:
                return DataTransportCrashlyticsReportSender.a((CrashlyticsReport) value);
        }
    }

    public final void onPurchaseAcknowledged(BillingResult result) {
        // Logs only for code 0, the billing library's OK code; any other code returns without a
        // trace.
        if (result.responseCode == 0) {
            Log.d("BillingManager", "Acknowledged");
        }
    }

    @Override
    public final void onFailure(Exception exception) {
        // Only id 4 writes the failure and its stack trace to the log as a warning; every other id
        // drops the exception.
        switch (this.selector) {
            case 4: {
                int i = MCPEMainActivity.NO_VALUE;
                Log.w("MCPEMainActivity", "getDynamicLink:onFailure", exception);
                break;
            }
        }
    }

    /**
     * Any int is accepted, and ids that have no case of their own take each switch's default
     * branch.
     */
    public MultiCallback(int switchId) {
        selector = switchId;
    }

    public final String extract(Object obj) {
        // Id 8 reads through FirebaseCommonRegistrar.b and every other id through d; obj must be a
        // Context, or the cast throws ClassCastException.
        switch (this.selector) {
            case 8:
                return FirebaseCommonRegistrar.b((Context) obj);
            default:
                return FirebaseCommonRegistrar.d((Context) obj);
        }
    }

    @Override
    public final Object then(Task task) {
        Task result;
        if (!task.isSuccessful()) {
            result = Tasks.forException(task.getException());
        } else {
            List list = (List) task.getResult();
            result = Tasks.forResult(list.isEmpty() ? null : (String) list.get(0));
        }
        return result;
    }

    @Override
    public final Task then(Object obj) {
        ConfigFetchHandler.FetchResponse response = (ConfigFetchHandler.FetchResponse) obj;
        return FirebaseRemoteConfig.c(response);
    }
}

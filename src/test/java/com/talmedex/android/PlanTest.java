/*
 * Runs the main activity's plan handling under Robolectric. Each test prepares a device with one
 * world and starts the activity. It then either uses the drawer's upgrade item and the purchase
 * sheet, or feeds a Purchase straight into the purchase manager's listener. It checks the
 * repository plan id, the current_subscription_plan_id preference, the backup setup, the drawer
 * and the plan bar. storeReports reads the activity field that open sets, so open must come first
 * in every test.
 */
package com.talmedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.Purchase;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import billingapi.BillingResponseCodes;

/**
 * The plan (purchases at start, upgrade sheet, buy). The rewarded action is tested where the
 * Backups tab offers it (BrowserFragmentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

    /**
     * Set by open; every helper and assertion reads it, so it is null until open has run.
     */
    private MCPEMainActivity activity;

    private void open() throws Exception {
        MainScreen.prepare();
        activity = MainScreen.start();
    }

    /**
     * The drawer's first header view, where the user badge text is checked after a purchase.
     */
    private View header() {
        return activity.navigationView.getHeaderView(0);
    }

    /** What the store reports after a buy; only tests make one (the billing stand-in sells nothing). */
    private void storeReports(int purchaseState) throws Exception {
        // Builds the purchase from its JSON form with an empty signature; only the purchaseState
        // number differs between tests, e.g. Purchase.PurchaseState.PENDING gives a pending
        // purchase of the same product.
        Purchase purchase = new Purchase("{\"productIds\":[\"bc_unlocked_type_1\"],\"purchaseState\":" + purchaseState
                + ",\"acknowledged\":true}", "");
        // Calls the listener directly with an OK code, then idles so the UI updates it posts to
        // the main looper have run before the assertions.
        activity.purchaseManager.purchasesListener.onPurchasesUpdated(BillingResponseCodes.OK, Collections.singletonList(purchase));
        MainScreen.idle();
    }

    @Test
    public void unpaidAtStartTheUpgradeIsOfferedAndBuyingAnswersThatTheStoreIsUnavailable() throws Exception {
        open();
        // the purchases restored at start, through the client signing in built: none
        assertNotNull(activity.purchaseManager.billingClient);
        assertEquals(0, BCApplication.instance.getRepository().planId);
        // The plan bar offers the upgrade only under a Debug flag; the drawer's item offers it.
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_upgrade).isVisible());
        // Performs the menu item as a drawer tap would, so the activity's item handler opens the
        // sheet that is then looked up by its tag.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_upgrade, 0);
        MainScreen.idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_menu");
        assertEquals(activity.getString(R.string.upgrade_to_full_version),
                ((TextView) sheet.requireView().findViewById(R.id.upgrade_message_priced)).getText().toString());

        // With no store connection the buy ends in an alert whose message is
        // SERVICE_DISCONNECTED's debug message, and the sheet is gone by then.
        sheet.requireView().findViewById(R.id.menu_buy_now_button).performClick();
        MainScreen.idle();

        AlertDialog problem = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Purchase problem", MainScreen.title(problem));
        assertEquals(BillingResponseCodes.SERVICE_DISCONNECTED.debugMessage,
                ((TextView) problem.findViewById(android.R.id.message)).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("edit_menu"));
        // With nothing bought the stored plan id is 1, the same value the pending case keeps; a
        // bought plan stores 2.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("current_subscription_plan_id", 0));
    }

    @Test
    public void aBoughtPlanUnlocksTheBackupsAndTheDrawerShowsIt() throws Exception {
        open();
        storeReports(Purchase.PurchaseState.PURCHASED);

        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("current_subscription_plan_id", 0));
        // The backup context is fetched after the purchase; its setup then carries maxItems -1 and
        // the bought product's id as its tag.
        BackupContext backup = BCApplication.instance.createFilesystem().backupManager.getBackupContext();
        assertEquals(-1, backup.getBackupSetup().maxItems);
        assertEquals("bc_unlocked_type_1", backup.getBackupSetup().tag);
        assertEquals(View.GONE, activity.planBottomContainer.getVisibility());
        assertFalse(activity.navigationView.getMenu().findItem(R.id.nav_upgrade).isVisible());
        assertEquals("Golden sword", ((TextView) header().findViewById(R.id.drawer_header_user_badge)).getText().toString());
    }

    @Test
    public void aPendingPaymentShowsThePlanBarWithoutTheUpgradeButton() throws Exception {
        open();
        storeReports(Purchase.PurchaseState.PENDING);

        // A pending payment keeps the plan bar but hides its upgrade button and shows the
        // pending-payment text in the plan description.
        assertEquals(View.VISIBLE, activity.planBottomContainer.getVisibility());
        assertEquals(View.GONE, activity.planBottomContainer.findViewById(R.id.upgrade_plan_button).getVisibility());
        assertEquals(activity.getString(R.string.payment_pending_alert), activity.debugPlanDescription.getText().toString());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("current_subscription_plan_id", 0));
    }
}

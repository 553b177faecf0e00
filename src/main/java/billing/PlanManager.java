/*
 * Tracks which billing plan is active and applies its backup-item limit to the stored backup
 * setup. The active plan id lives in default SharedPreferences under current_subscription_plan_id
 * and is resolved against the static plans table. availablePlans is a separate per-instance list
 * that is consulted only by key. Applying a plan reads the backup setup from the context, raises
 * its maxItems to the plan's limit and saves it through the context's backupDao.
 */
package billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.backup.db.Backup;

import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.R;
import com.talmedex.android.dev.Debug;
import com.talmedex.android.filesystem.BCFilesystem;

import java.util.ArrayList;
import java.util.List;

public class PlanManager {
    /**
     * This is the table findPlanById searches: the free plan has id 1 and the unlimited plan has
     * id 2. The unlimited plan's key is chosen by Debug.isDebugMode() once, at class
     * initialisation.
     */
    public static final Plan[] plans = {
        new Plan("free_plan", "Free limited plan",1, new FreeLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.stone_axe_patch_190)),
        Debug.isDebugMode() ?
                new Plan("bc_plan_test_20","Unlimited backups", 2, new UnlimitedLimitProvider(), false, new PlanBadge(11, R.string.badge_name_golden_sword, R.drawable.golden_sword_patch_190)) :
                new Plan("bc_unlocked_type_1", "Unlimited backups", 2, new UnlimitedLimitProvider(), false, new PlanBadge(11, R.string.badge_name_golden_sword, R.drawable.golden_sword_patch_190)),
    };

    public final BackupContext context;
    public int planId;

    public List<Plan> availablePlans = new ArrayList<Plan>();

    public PlanManager(BackupContext context) {
        this.context = context;

        // Debug.isAppTestDonate() picks the test keys over the donate_layer keys; every entry in
        // either branch uses planId 1 and an unlimited provider.
        if (Debug.isAppTestDonate()) {
            availablePlans.add(new Plan("bc_plan_test_2","Iron ingot", "For great tools",1, new UnlimitedLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.mcpe_iron_icon_40dp)));
            availablePlans.add(new Plan("bc_plan_test_3","Lapis Lazuli", "Enchantments may help",1, new UnlimitedLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.mcpe_lapis_lazuli_icon_40dp)));
            availablePlans.add(new Plan("bc_plan_test_5","Diamond", "For strong tools",1, new UnlimitedLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.mcpe_diamong_icon_40dp)));
            availablePlans.add(new Plan("bc_plan_test_6","Emerald", "Very rare",1, new UnlimitedLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.mcpe_emerald_icon_40dp)));
        } else {
            availablePlans.add(new Plan("donate_layer_1","Charcoal", "Some extra energy",1, new UnlimitedLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.mcpe_charcoal_icon_40dp)));
            availablePlans.add(new Plan("donate_layer_2","Iron ingot", "For great tools",1, new UnlimitedLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.mcpe_iron_icon_40dp)));
            availablePlans.add(new Plan("donate_layer_3","Lapis Lazuli", "Enchantments may help",1, new UnlimitedLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.mcpe_lapis_lazuli_icon_40dp)));
            availablePlans.add(new Plan("donate_layer_4","Raw Gold", "Valuable material",1, new UnlimitedLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.mcpe_gold_icon_40dp)));
            availablePlans.add(new Plan("donate_layer_5","Diamond", "For strong tools",1, new UnlimitedLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.mcpe_diamong_icon_40dp)));
            availablePlans.add(new Plan("donate_layer_6","Emerald", "Very rare",1, new UnlimitedLimitProvider(), true, new PlanBadge(10, R.string.badge_name_stone_axe, R.drawable.mcpe_emerald_icon_40dp)));
        }
    }

    /**
     * Stored ids 0 (never set) and 1 both resolve to the free plan, which is written back and
     * applied. Any other id is returned as looked up, without touching the backup setup: 2 yields
     * the unlimited plan, and an id absent from plans yields null.
     */
    public Plan loadCurrentPlan() {
        Context androidContext = context.context;
        int planId = PreferenceManager.getDefaultSharedPreferences(androidContext).getInt("current_subscription_plan_id", 0);
        if (planId != 0 && planId != 1) {
            return findPlanById(planId);
        }
        Plan freePlan = findPlanById(1);
        // if plan id not found in prefs, set it to free plan
        PreferenceManager.getDefaultSharedPreferences(androidContext).edit()
                .putInt("current_subscription_plan_id", freePlan.planId)
                .apply();
        applyPlanToCache(freePlan);
        return freePlan;
    }

    /**
     * Scans the static plans table only and returns the first match, or null.
     */
    public final Plan findPlanById(int planId) {
        for (Plan _plan: plans) {
            if (_plan.planId == planId) {
                return _plan;
            }
        }
        return null;
    }

    /**
     * Compares keys with equals against availablePlans only, so free_plan gives false.
     */
    public final boolean hasPlanWithKey(String key) {
        for (Plan _plan: availablePlans) {
            if (_plan.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public final void applyPlanToCache(final Plan plan) {
        Backup bkp = context.getBackupSetup();
        bkp.tag = plan.key;
        int limit = plan.limitProvider.getLimit();
        // A limit of -1 always wins and other limits only raise maxItems. With maxItems 5 and
        // limit 10, the result is 10; with maxItems 20, it stays 20; with maxItems -1, it becomes
        // 10, since -1 is less than 10.
        if (limit == -1 || bkp.maxItems < limit) {
            bkp.maxItems = limit;
        }
        context.backupDao.update(bkp);
    }

    /**
     * Stores the id for loadCurrentPlan and applies the same limit rule as applyPlanToCache, but
     * leaves the backup's tag unchanged.
     */
    public void selectPlan(final Plan plan) {
        Context androidContext = context.context;
        int id = plan.planId;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(androidContext);
        prefs.edit()
                .putInt("current_subscription_plan_id", id)
                .apply();

        Backup bkp = context.getBackupSetup();
        int limit = plan.limitProvider.getLimit();
        if (limit == -1 || bkp.maxItems < limit) {
            bkp.maxItems = limit;
        }
        context.backupDao.update(bkp);
    }

    public static class FreeLimitProvider implements Plan.LimitProvider {
        @Override
        public int getLimit() {
            String flavor = BCApplication.instance.getCurrentFlavor(BCFilesystem.Flavors.mcpe.key);
            // A null flavor or the mcpe key uses the mcpe flavor's freeBkpLimit; any other flavor
            // uses the trial flavor's limit.
            BCFilesystem.Flavor flavorObj = flavor != null && !flavor.equals(BCFilesystem.Flavors.mcpe.key) ? BCFilesystem.Flavors.trial : BCFilesystem.Flavors.mcpe;
            return flavorObj.freeBkpLimit;
        }
    }

    public static class UnlimitedLimitProvider implements Plan.LimitProvider {
        @Override
        public int getLimit() {
            // The no-limit value, which the limit rule always copies into maxItems.
            return -1;
        }
    }
}

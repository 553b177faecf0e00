/*
 * Inflates the app's layouts and checks that each view id is there and is an instance of the
 * expected class. The check helper takes id and class pairs and returns the root, so nested
 * containers and ViewFlipper pages are searched inside their parent. Drawables referenced by fixed
 * number are pinned to those numbers and must load, bitmap sources must decode and walker
 * animations must be AnimationDrawables. The manifest test asks the package manager for the
 * launcher activity, the boot receiver, the snapshot service, the startup provider's metadata, the
 * internet permission and the target SDK.
 */
package com.talmedex.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The program's layouts hold the views its code looks up, of the classes it casts them to; the
 * drawables it names by number keep those numbers; the manifest's components resolve.
 * Layouts with program views are left to the tests of the screens that show them: storage_fragment
 * and storage_browser_container (StorageBrowser), bottom_versions_dialog_browser (VersionBrowser),
 * backup_config_fragment and upgrade_plan_showcase_screen_layout (AnimationFlow).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Inflation goes through the app's theme, so widgets that read theme attributes while
     * inflating get the values the app runs with.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        // The FrameLayout parent lets the root element's layout parameters resolve, and with
        // attachToRoot false the returned view is the layout's own root, not the frame.
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    /** Each pair is an id and the class the code treats that view as. */
    private static View check(View root, Object... idsAndClasses) {
        // Arguments are read two at a time, so an odd-length list fails with an
        // ArrayIndexOutOfBoundsException when the last class is read.
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            int id = (Integer) idsAndClasses[i];
            View view = root.findViewById(id);
            // The entry name is looked up before the null check so a failure message names the id,
            // for example "drawer_layout missing"; an id that is not a resource throws here
            // instead.
            String name = root.getResources().getResourceEntryName(id);
            assertNotNull(name + " missing", view);
            // isInstance lets subclasses pass: a MaterialButton satisfies Button.class, and
            // anything satisfies View.class, which then checks presence only.
            assertTrue(name + " is a " + view.getClass().getName(),
                    ((Class<?>) idsAndClasses[i + 1]).isInstance(view));
        }
        return root;
    }

    private View page(View root, int flipper, int index) {
        // A flipper id on a view that is not a ViewFlipper fails the cast. An index past the last
        // page gives null, and the following check then fails on it.
        return ((ViewFlipper) root.findViewById(flipper)).getChildAt(index);
    }

    @Test
    public void shellLayoutsHoldTheViewsTheCodeLooksUp() {
        View main = check(inflate(R.layout.main_activity),
                R.id.drawer_layout, DrawerLayout.class, R.id.nav_view, NavigationView.class,
                R.id.fragment_container, FrameLayout.class, R.id.onboarding_fragment_container, FrameLayout.class,
                R.id.bottom_navigation_bar, View.class, R.id.bottom_navigation_bar_dummy, View.class,
                R.id.setup_button, Button.class, R.id.backups_button, Button.class, R.id.storage_button, Button.class,
                R.id.plan_bottom_container, View.class, R.id.debug_plan_description, TextView.class,
                R.id.no_internet_alert_view, View.class, R.id.bottom_alert_container, View.class,
                R.id.tip_balloon_container_view, View.class);
        // The three tab containers repeat the same button_icon and button_label ids. Searching
        // from main would only reach the first of them, so each container is checked on its own.
        for (int tab : new int[]{R.id.setup_item_container, R.id.backups_item_container, R.id.storage_item_container}) {
            View container = check(main.findViewById(tab), R.id.button_icon, ImageView.class, R.id.button_label, TextView.class);
            // selectNavItem tints the icon's drawable
            assertNotNull(((ImageView) container.findViewById(R.id.button_icon)).getDrawable());
        }
        // Nested ids are checked from their container, so a view with the same id elsewhere in the
        // layout cannot satisfy the check.
        check(main.findViewById(R.id.plan_bottom_container), R.id.upgrade_plan_button, View.class);
        check(main.findViewById(R.id.bottom_alert_container), R.id.bottom_alert_dismiss_button, View.class);
        View tip = check(main.findViewById(R.id.tip_balloon_container_view),
                R.id.tip_title_text_view, TextView.class, R.id.tip_text_view, TextView.class,
                R.id.tip_icon_view, ImageView.class, R.id.tip_balloon_view, View.class, R.id.tip_balloon_button, Button.class);
        Object pulse = tip.findViewById(R.id.tip_icon_view).getBackground();
        // The icon may have no background, but one that is present must be an AnimationDrawable;
        // any other drawable fails.
        assertTrue(pulse == null || pulse instanceof AnimationDrawable);

        NavigationView nav = main.findViewById(R.id.nav_view);
        // getHeaderView(0) is the first header of the NavigationView; without one, check receives
        // null and fails.
        check(nav.getHeaderView(0), R.id.profile_info_separator, View.class, R.id.profile_info_container, View.class,
                R.id.drawer_header_username, TextView.class, R.id.drawer_header_email, TextView.class,
                R.id.drawer_header_user_badge, TextView.class, R.id.current_patch_description, TextView.class,
                R.id.current_patch_image, ImageView.class);
        Menu menu = nav.getMenu();
        // These menu items are checked for presence only, since nothing is looked up inside them.
        for (int item : new int[]{R.id.nav_upgrade, R.id.nav_logout, R.id.nav_worlds_folder, R.id.nav_send_email,
                R.id.nav_notify_bug, R.id.nav_invite_friend}) {
            assertNotNull(menu.findItem(item));
        }
        // Switches and texts live in the items' action views, so each action view is searched
        // separately. This is why the flavor and version items can both hold
        // nav_menu_version_text.
        check(menu.findItem(R.id.nav_switch).getActionView(), R.id.celullar_switcher, SwitchCompat.class);
        check(menu.findItem(R.id.notification_switch).getActionView(), R.id.notification_actions_switcher, SwitchCompat.class);
        check(menu.findItem(R.id.nav_mcpe_folder_path_text).getActionView(), R.id.nav_mcpe_folder_path_menu_text, TextView.class);
        check(menu.findItem(R.id.nav_mcpe_flavor_text).getActionView(), R.id.nav_menu_version_text, TextView.class);
        check(menu.findItem(R.id.nav_version_text).getActionView(), R.id.nav_menu_version_text, TextView.class);

        View onboarding = check(inflate(R.layout.onboarding2_activity), R.id.view_flipper, ViewFlipper.class,
                R.id.title_text, TextView.class, R.id.detail_text, TextView.class,
                R.id.button_next, MaterialButton.class, R.id.button_previous, MaterialButton.class,
                R.id.start_button, MaterialButton.class, R.id.button_skip, View.class,
                R.id.bottom_navigation_bar_dummy, View.class);
        // the code adds one page per slide and shows them by index
        assertEquals(0, ((ViewGroup) onboarding.findViewById(R.id.view_flipper)).getChildCount());

        // The flavor buttons container must be a ViewGroup, so it can hold children.
        check(inflate(R.layout.fragment_preparation), R.id.flavor_buttons_container, ViewGroup.class,
                R.id.flavor_choose_container, View.class, R.id.mcpe_select_button, View.class,
                R.id.message_title, TextView.class, R.id.message_subtitle, TextView.class,
                R.id.message_image, ImageView.class, R.id.action_button, View.class,
                R.id.drive_use_details, View.class, R.id.preparing_container, View.class);
        check(inflate(R.layout.backup_frequency_item_layout), R.id.frequency_description_text, TextView.class,
                R.id.icon, ImageView.class, R.id.frequency_button, View.class,
                R.id.option_radio, RadioButton.class, R.id.selection_indicator, ImageView.class);
        check(inflate(R.layout.bottom_email_dialog), R.id.email_type_text, TextView.class,
                R.id.menu_cancel_button, View.class, R.id.subject_text, EditText.class,
                R.id.user_notes_text, EditText.class, R.id.send_button, View.class);
        check(inflate(R.layout.sharing_install_dialog_layout), R.id.user_avatar_image, ImageView.class,
                R.id.world_thumb, ImageView.class, R.id.username_text, TextView.class,
                R.id.world_size_text, TextView.class, R.id.world_name_text, TextView.class,
                R.id.world_confirmation_text, TextView.class, R.id.working_message, TextView.class,
                R.id.error_details_message, TextView.class, R.id.loading_container, View.class,
                R.id.done_container, View.class, R.id.main_container, View.class, R.id.error_container, View.class,
                R.id.install_button, View.class, R.id.retry_button, Button.class,
                R.id.cancel_download_button, View.class, R.id.cancel_button, View.class,
                R.id.cancel_retry_button, View.class, R.id.close_success_button, View.class);
        check(inflate(R.layout.fragment_permission_rationale), R.id.permission_title, TextView.class,
                R.id.permission_message, TextView.class, R.id.permission_button, Button.class);
        check(inflate(R.layout.storage_switch_dialog), R.id.flavor_radio_group, RadioGroup.class,
                R.id.cancel_button, View.class, R.id.confirm_button, View.class);
    }

    @Test
    public void browserLayoutsHoldTheViewsTheCodeLooksUp() {
        // Two ids here come from the Material library's R class, so the layout must use that
        // library's ids and not the app's own.
        View browser = check(inflate(R.layout.browser_fragment), R.id.empty_view, TextView.class,
                R.id.recyclerView, RecyclerView.class, R.id.add_all_to_backup_button, View.class,
                R.id.swipe_refresh, SwipeRefreshLayout.class, R.id.chip_device_folder, Chip.class,
                R.id.chip_all_devices, Chip.class, R.id.chip_my_device, Chip.class,
                com.google.android.material.R.id.search_button, View.class, R.id.search_cancel_button, View.class,
                R.id.search_box_text, EditText.class,
                com.google.android.material.R.id.navigation_header_container, ViewFlipper.class,
                R.id.progress, View.class);
        // The device chips must sit in a ChipGroup whose children are all Chips; the group holds
        // at least chip_my_device, so the loop runs at least once.
        ViewGroup chips = (ViewGroup) browser.findViewById(R.id.chip_my_device).getParent();
        assertTrue(chips instanceof ChipGroup);
        for (int i = 0; i < chips.getChildCount(); i++) assertTrue(chips.getChildAt(i) instanceof Chip);
        int header = com.google.android.material.R.id.navigation_header_container;
        // The header flipper's first page holds the search button and its second page holds the
        // search box, so the index that shows each one is fixed.
        check(page(browser, header, 0), com.google.android.material.R.id.search_button, View.class);
        check(page(browser, header, 1), R.id.search_box_text, EditText.class);

        View menu = check(inflate(R.layout.bottom_edit_menu_dialog_browser), R.id.flipper, ViewFlipper.class,
                R.id.world_icon_image_view, ImageView.class, R.id.world_name_text_view, TextView.class,
                R.id.backup_status_text, TextView.class, R.id.word_id_text, TextView.class,
                R.id.last_modified_text, TextView.class, R.id.word_id_label, View.class);
        // Exactly five pages, so indices 0 to 4 used below refer to the pages they check, and an
        // added or removed page fails here first.
        assertEquals(5, ((ViewGroup) menu.findViewById(R.id.flipper)).getChildCount());
        check(page(menu, R.id.flipper, 0), R.id.menu_edit_remove_question_button, View.class,
                R.id.menu_edit_share_button, Button.class, R.id.menu_edit_push_button, Button.class,
                R.id.menu_edit_download_button, View.class, R.id.menu_view_snapshots_button, View.class,
                R.id.menu_reset_tick_button, View.class, R.id.menu_delete_storage_button, View.class,
                R.id.menu_copy_to_button, View.class, R.id.menu_edit_cancel_button, View.class);
        check(page(menu, R.id.flipper, 1), R.id.world_name_delete_text_view, TextView.class,
                R.id.confirm_remove_button, View.class, R.id.cancel_remove_button, View.class);
        check(page(menu, R.id.flipper, 2), R.id.new_world_name_edit_text, EditText.class,
                R.id.confirm_download_button, View.class, R.id.cancel_download_button, View.class);
        check(page(menu, R.id.flipper, 3), R.id.share_creation_progress, View.class, R.id.url_text, TextView.class,
                R.id.link_icon_view, ImageView.class, R.id.refresh_share_text, View.class,
                R.id.delete_share_button, Button.class, R.id.create_share_button, View.class,
                R.id.update_share_button, View.class, R.id.open_share_button, View.class,
                R.id.copy_to_clip_button, View.class, R.id.menu_share_cancel_button, View.class);
        check(page(menu, R.id.flipper, 4), R.id.operation_status_text, TextView.class,
                com.google.android.material.R.id.progress_circular, ProgressBar.class,
                R.id.cancel_download_operation_button, View.class);

        // The file item must provide a view for every backup state and action, all in one layout.
        check(inflate(R.layout.item_file_layout), R.id.setup_button_icon, ImageView.class,
                R.id.description, TextView.class, R.id.progress_text, TextView.class,
                R.id.backup_status_text, TextView.class, R.id.item_size_text, TextView.class,
                R.id.game_type_text, TextView.class, R.id.circular_progress, View.class,
                R.id.actions_container, View.class, R.id.sharing_indicator_view, View.class,
                R.id.add_to_backup_button, View.class, R.id.remove_from_backup_button, View.class,
                R.id.pull_button, View.class, R.id.more_floating_menu_button, View.class,
                R.id.custom_action_button, ImageButton.class);
        // Folder and snapshot items reuse the ids setup_button_icon and description from the file
        // item.
        check(inflate(R.layout.item_folder_layout), R.id.setup_button_icon, ImageView.class,
                R.id.description, TextView.class, R.id.folder_cover_button, View.class);
        check(inflate(R.layout.item_snapshot_layout), R.id.setup_button_icon, ImageView.class,
                R.id.description, TextView.class, R.id.snapshot_date, TextView.class,
                R.id.circular_progress, View.class, R.id.download_a_copy_button, View.class,
                R.id.revert_button, View.class, R.id.actions_container, View.class);
        // The storage item's selection box must be a MaterialCheckBox and its menu button a
        // MaterialButton, which is stricter than View.
        check(inflate(R.layout.item_storage_layout), R.id.setup_button_icon, ImageView.class,
                R.id.icon_card_view, View.class, R.id.description, TextView.class,
                R.id.folder_name, TextView.class, R.id.item_size_text, TextView.class,
                R.id.game_type_text, TextView.class, R.id.file_selection, MaterialCheckBox.class,
                R.id.more_floating_menu_button, MaterialButton.class);

        FrameLayout storageBrowser = new FrameLayout(context);
        // This layout is inflated into the frame and searched from the frame. The check therefore
        // works whatever the layout's root element is.
        LayoutInflater.from(context).inflate(R.layout.storage_browser_layout, storageBrowser, true);
        check(storageBrowser, R.id.recycler_view, RecyclerView.class, R.id.select_all_checkbox, CheckBox.class,
                R.id.root_spinner, Spinner.class, R.id.progress_view, ProgressBar.class);
        // The dropdown item's root must itself be a TextView, because nothing is looked up inside
        // it.
        assertTrue(inflate(R.layout.folder_spinner_dropdown_item) instanceof TextView);
        check(inflate(R.layout.reward_or_buy_dialog), R.id.reward_button, View.class,
                R.id.buy_button, View.class, R.id.cancel_button, View.class);
        check(inflate(R.layout.animation_flow_vehicle_layout), R.id.vehicle_image_view, ImageView.class,
                R.id.connecting_line_view, View.class, R.id.plate_text_view, TextView.class,
                R.id.icon_image_view, ImageView.class);
    }

    @Test
    public void drawablesKeepTheIdsAndKindsTheCodeUses() {
        // ids the code holds as numbers
        assertEquals(2131165297, R.drawable.ic_game_type_unknown_14);
        assertEquals(2131165308, R.drawable.baseline_settings_backup_restore_black_36);
        assertEquals(2131165411, R.drawable.ic_logo_notification);
        assertEquals(2131165527, R.drawable.storage_file_icon);
        assertEquals(2131165533, R.drawable.storage_folder_icon);
        // Each pinned number must also load through the themed context, so a number that still
        // matches but names nothing fails here.
        for (int id : new int[]{2131165297, 2131165308, 2131165411, 2131165527, 2131165533}) {
            assertNotNull(context.getDrawable(id));
        }
        // decoded as bitmaps: the notification's large icon and the walker's width
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), R.drawable.steve_walk_1));
        // cast to AnimationDrawable when set as a walker's background
        for (int id : new int[]{R.drawable.alex_walk_animation_bg, R.drawable.steve_walk_animation_bg,
                R.drawable.villager_walk_animation_bg, R.drawable.zombie_walk_animation_bg,
                R.drawable.equiped_zombie_walk_animation_bg, R.drawable.creeper_walk_animation_bg}) {
            // All six walker backgrounds, including the equipped zombie, must load as
            // AnimationDrawables.
            assertTrue(context.getDrawable(id) instanceof AnimationDrawable);
        }
    }

    @Test
    public void manifestComponentsResolve() throws Exception {
        // The manifest is queried through the plain application and not the themed wrapper; the
        // instanceof check below needs the application object itself.
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        String pkg = app.getPackageName();
        assertEquals("com.talmedex.android.backup", pkg);
        assertTrue(app instanceof com.talmedex.android.BCApplication);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> activities = pm.queryIntentActivities(launcher, 0);
        // Exactly one activity may answer the launcher intent; a second one would make a list that
        // fails this check.
        assertEquals(1, activities.size());
        ActivityInfo main = activities.get(0).activityInfo;
        assertEquals("com.talmedex.android.MCPEMainActivity", main.name);
        // the layouts carry their own bars
        android.content.res.TypedArray bar = app.getResources().newTheme().obtainStyledAttributes(
                main.getThemeResource(), new int[]{androidx.appcompat.R.attr.windowActionBar});
        // The default true makes a theme that leaves windowActionBar unset fail as well, and
        // recycle hands the TypedArray back.
        assertFalse(bar.getBoolean(0, true));
        bar.recycle();

        List<ResolveInfo> boot = pm.queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(pkg), 0);
        boolean found = false;
        // Receivers are matched by name in any order; an empty list leaves found false and the
        // test fails.
        for (ResolveInfo r : boot) {
            found |= r.activityInfo.name.equals(
                    "com.talmedex.android.quicksnapshot.broadcastreceiver.SnapshotBroadcastReceiver");
        }
        assertTrue(found);

        // getServiceInfo throws NameNotFoundException when the service is not declared, so a
        // missing service fails with that exception, not a failed assert.
        ServiceInfo snapshot = pm.getServiceInfo(new android.content.ComponentName(pkg,
                "com.talmedex.android.quicksnapshot.service.SnapshotForegroundService"), 0);
        // The service must declare the data-sync foreground service type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, snapshot.getForegroundServiceType());

        // BCApplication configures WorkManager itself: the default initializer is gone
        ProviderInfo startup = pm.getProviderInfo(new android.content.ComponentName(pkg,
                "androidx.startup.InitializationProvider"), PackageManager.GET_META_DATA);
        assertFalse(startup.metaData.containsKey("androidx.work.WorkManagerInitializer"));
        // The process-lifecycle initializer must stay while the WorkManager one is removed, so a
        // removal that drops every startup entry fails.
        assertTrue(startup.metaData.containsKey("androidx.lifecycle.ProcessLifecycleInitializer"));

        assertEquals(PackageManager.PERMISSION_GRANTED,
                pm.checkPermission(android.Manifest.permission.INTERNET, pkg));
        // The target SDK is pinned at 34.
        assertEquals(34, app.getApplicationInfo().targetSdkVersion);
    }
}

/*
 * Drives the backup browser screen: it builds the list, location chips, search box and swipe
 * refresh, and routes user actions to BrowserViewModel and BrowserAdapter. Changing the view mode
 * saves the choice, clears the view model's navigation stack and reloads nodes; node lists and
 * load status come back through observers on the view model's LiveData. Search mode swaps the
 * header and feeds typed text into the adapter's background filter, and leaving it drops the
 * filter state. Action events add nodes to the backup, open installed files or delete them and
 * reload.
 */
package com.talmedex.backup.android.ui.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmedex.android.backup.R;
import com.talmedex.backup.android.MCPEMainActivity;
import com.talmedex.backup.android.work.BackupManager;
import com.talmedex.backup.base.AddException;
import com.talmedex.backup.base.BackupContext;
import com.talmedex.backup.base.remotefilesystem.FileNode;
import com.talmedex.backup.base.remotefilesystem.VNode;
import com.talmedex.backup.base.ui.browser.ViewMode;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import a8.WorkStates;
import e0.LoadStatusObserver;
import e3.OsLookup;
import e3.ResolutionResult;
import f3.ActionEvent;
import f3.ActionListener;
import f3.BackupStageEvent;
import f3.NodeActionEvent;
import k2.PreviousClickListener;
import m2.FileSystem;
import t2.BaseFragment;
import t2.ViewUtils;
import u2.AddAllClickListener;
import u2.AdapterClickListener;
import u2.DismissDialogListener;
import u2.EditMenuLifecycleObserver;
import u2.MyDeviceClickListener;
import u2.NodesObserver;
import u2.RefreshListener;
import u2.SelectChipRunnable;
import u2.SkipClickListener;
import u2.StartClickListener;
import com.talmedex.backup.android.ui.browser.WorkInfoObserver;
import z2.Settings;

public class BrowserFragment extends BaseFragment implements MCPEMainActivity.BackHandler, ActionListener {

  @Override
  public void onTaskEvent(@NonNull ActionEvent event) {
    // Returns early unless both the main activity and a context are available, since the branches
    // need them for dialogs and paths.
    MCPEMainActivity mainActivity = getMainActivity();
    if (mainActivity == null) {
      return;
    }
    Context context = getContext();
    if (context == null) {
      return;
    }

    // The action string decides which event subtype the cast below expects; an unmatched action is
    // ignored.
    if (event.action.equals("backup_stage")) {
      BackupStageEvent backupStageEvent = (BackupStageEvent) event;
      try {
        FileSystem filesystem = viewModel.filesystem;
        // With no file system the add is skipped, but the success dialog still shows.
        if (filesystem != null) {
          filesystem.getBackupManager()
              .addFileToBackup(backupStageEvent.node, false, null, true);
        }

        new AlertDialog.Builder(context)
            .setMessage("\uD83D\uDC4F Congratulations, your world has been added!")
            .setCancelable(true).setTitle("Rewarded!")
            .setPositiveButton("Done", DismissDialogListener.INSTANCE)
            .show();
      } catch (AddException e) {
        // Reached only when addFileToBackup throws AddException; this dialog is shown instead of
        // the success one.
        new AlertDialog.Builder(context)
            .setMessage("Sorry, there was an error adding this world. Please try again later")
            .setCancelable(true).setTitle("Problem")
            .setNeutralButton("Done", DismissDialogListener.INSTANCE)
            .show();

        e.printStackTrace();
      }
    } else if (event.action.equals("install")) {
      NodeActionEvent actionEvent = (NodeActionEvent) event;
      BackupContext backupContext = mainActivity.getBackupContext();
      FileNode fileNode = actionEvent.node;
      // The node's install path is resolved through the activity's backup context and opened in a
      // viewer.
      mainActivity.openFileWithViewer(backupContext.installPathFor(fileNode));
    } else if (event.action.equals("delete")) {
      NodeActionEvent actionEvent = (NodeActionEvent) event;

      FileNode fileNode = actionEvent.node;
      BackupContext backupContext = mainActivity.getBackupContext();
      // Deletes the installed copy from installation storage, then reloads with a null pending
      // request so the list reflects the removal.
      backupContext.config.getInstallationStorage()
          .delete(backupContext.installPathFor(fileNode));
      reload(null);
    }
  }

  public BrowserViewModel viewModel;
  public BrowserViewModel.DisplayMode displayMode;
  public ChipGroup locationsChipGroup;

  public BrowserAdapter adapter;

  public View addAllButton;

  public int scrollPosition;
  /**
   * Static, so the request outlives this fragment instance and is shared by every instance.
   */
  public static ReloadRequest pendingReload;

  public View rootView;
  public RecyclerView recyclerView;

  public ViewFlipper headerFlipper;

  public View searchButton;
  public View searchCancelButton;
  public EditText searchBox;

  public BottomEditMenuDialogFragment editMenu;

  public static final class ReloadRequest {

    public String path;
    public ReloadLocation location;

    public static enum ReloadLocation {
      Local, Current
    }

    public ReloadRequest(String path, ReloadLocation location) {
      this.path = path;
      this.location = location;
    }

    /**
     * A request with no path, only a location.
     */
    public static ReloadRequest forLocation(@NonNull ReloadLocation location) {
      return new ReloadRequest(null, location);
    }
  }

  /**
   * Records the request and the first visible row, then switches to the my-device view, which
   * clears the navigation stack and reloads.
   */
  public void requestReload(@NonNull ReloadRequest request) {
    pendingReload = request;

    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
    // Only a LinearLayoutManager reports its first visible position; with any other manager the
    // previous scrollPosition is kept.
    if (lm instanceof LinearLayoutManager) {
      scrollPosition = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
    }

    setViewMode(ViewMode.myDevice);
  }

  public void refreshChips() {
    // Leaving search mode first drops any active filter before the chips change.
    setSearchMode(false);

    VNode node = viewModel.currentNode();
    ViewMode currentViewMode = viewModel.viewMode;

    Chip deviceFolderChip = rootView.findViewById(R.id.chip_device_folder);
    FileSystem filesystem = viewModel.filesystem;
    // Without a file system nothing below runs, although search mode has already been turned off.
    if (filesystem == null) {
      return;
    }

    // Chip work applies only to the all-devices view with a current node; another mode with a node
    // set does nothing here, while a null node or the my-device view takes the else branch.
    if (node != null && currentViewMode != ViewMode.myDevice) {
      if (currentViewMode == ViewMode.allDevices) {
        // The device chip is hidden while the current node is the virtual remote root folder.
        if (node.getName().equals(
            filesystem.getBackupManager().createContext()
                .config.getVirtualRemoteRootFolder())) {
          deviceFolderChip.setVisibility(View.GONE);
        } else {
          deviceFolderChip.setVisibility(View.VISIBLE);
          deviceFolderChip.setText(filesystem.describeNode(node));

          int iconId;
          // The OS name comes from the node's name part. A name missing from OsLookup.osByName
          // gets the folder icon, Android a phone icon and any other known OS a TV icon.
          String osName = node.getNamePart();
          com.talmedex.kmm.Platform.OS os = null;
          if (osName != null) {
            os = OsLookup.osByName.get(osName);
          }
          if (os != null) {
            switch (os) {
              case ANDROID:
                iconId = com.talmedex.android.backup.R.drawable.round_stay_current_portrait_black_18;
                break;
              default:
                iconId = com.talmedex.android.backup.R.drawable.round_tv_black_18;
            }
          } else {
            iconId = R.drawable.round_folder_black_18;
          }
          deviceFolderChip.setChipIconResource(iconId);

          selectChip(deviceFolderChip);
          // The chip is selected now and again after 1000 ms through SelectChipRunnable.
          locationsChipGroup.postDelayed(new SelectChipRunnable(this, deviceFolderChip), 1000);
        }

        // The add-all button stays hidden throughout the all-devices view, at the root as well.
        addAllButton.setVisibility(View.GONE);
      }
    } else  {
      deviceFolderChip.setVisibility(View.GONE);

      ResolutionResult resolution = viewModel.resolution;

      // An active resolution in the my-device view, or with no current node, may start a backup
      // from here.
      if (resolution != null && resolution.isActive()) {
        if (filesystem != null) {
          BackupManager manager = filesystem.getBackupManager();
          WorkInfo.State state = WorkInfo.State.RUNNING;

          // Start a backup only when neither the immediate nor the periodic worker is running
          boolean hasWorkIdld = manager.findWorkIdByTag(
              "com.example.backup.android.backup.immediate_backup_worker",
              WorkStates.of(state)) != null;
          // The periodic worker is checked only when no immediate worker is running; one running
          // worker is enough to skip enqueueing.
          if (!hasWorkIdld) {
            hasWorkIdld = manager.findWorkIdByTag(
                "com.example.backup.android.backup.periodic_backup_worker",
                WorkStates.of(state)) != null;
          }

          if (!hasWorkIdld) {
            manager.enqueueBackup("from_browser_fragment");
          }
        }
      }
    }
  }

  /**
   * Needs a context and a view model; onCreateView fetches the view model before calling this,
   * otherwise the call does nothing.
   */
  public void setViewMode(ViewMode mode) {
    Context context = getContext();
    if (context == null) {
      return;
    }

    if (viewModel == null) {
      return;
    }

    Chip allDevicesChip = rootView.findViewById(R.id.chip_all_devices);
    allDevicesChip.setOnClickListener(new PreviousClickListener(this, 1));
    Chip myDeviceChip = rootView.findViewById(R.id.chip_my_device);
    myDeviceChip.setOnClickListener(new MyDeviceClickListener(this, 0));

    viewModel.viewMode = mode;

    if (mode == ViewMode.allDevices) {
      selectChip(allDevicesChip);
    } else {
      selectChip(myDeviceChip);
    }

    // Stored by enum name; onCreateView reads it back with Enum.valueOf, which throws
    // IllegalArgumentException for a name that is not a ViewMode constant.
    Settings.putString("navigation_view_mode", mode.name());
    // With the stack cleared, reloadNodes loads from the root in every mode.
    viewModel.navigationStack.clear();
    viewModel.reloadNodes();
  }

  public void setLoading(boolean loading) {
    View progressAnimation = rootView.findViewById(R.id.progressAnimation);
    View progressAnimationContainer = rootView.findViewById(R.id.progressAnimationContainer);

    int visibility = View.GONE;
    // While loading, the empty view is hidden and the adapter is emptied so stale rows do not show
    // under the animation.
    if (loading) {
      visibility = View.VISIBLE;

      showEmptyView(null, null, null);
      adapter.updateItems(Collections.emptyList(), BrowserAdapter.AdapterType.Backups, true);

      AnimationDrawable animationDrawable = (AnimationDrawable) progressAnimation.getBackground();
      // A progress view with no background skips the animation.
      if (animationDrawable != null) {
        animationDrawable.start();
      }
    }
    // Turning loading off only hides the container.
    progressAnimationContainer.setVisibility(visibility);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // ViewModelProvider with this fragment as owner returns the same BrowserViewModel that
    // onCreateView obtains.
    viewModel = new ViewModelProvider(this).get(BrowserViewModel.class);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.browser_fragment, container, false);

    viewModel = new ViewModelProvider(this).get(BrowserViewModel.class);
    // May be null; the adapter and the click listeners are built with whatever the view model
    // holds.
    FileSystem filesystem = viewModel.filesystem;

    locationsChipGroup = rootView.findViewById(R.id.locations_chip_group);
    recyclerView = rootView.findViewById(R.id.recyclerView);

    addAllButton = rootView.findViewById(R.id.add_all_to_backup_button);
    addAllButton.setVisibility(View.GONE);
    addAllButton.setOnClickListener(new AddAllClickListener(this, filesystem, 1));

    Context context = getContext();

    SwipeRefreshLayout sinkingLayout = rootView.findViewById(R.id.swipe_refresh);
    if (context != null) {
      // 80 dp is converted to pixels for both the pull distance that triggers a refresh and the
      // slingshot distance; skipped when there is no context.
      sinkingLayout.setDistanceToTriggerSync(ViewUtils.dpToPx(context, 80));
      sinkingLayout.setSlingshotDistance(ViewUtils.dpToPx(context, 80));
    }

    sinkingLayout.setOnRefreshListener(new RefreshListener(this, sinkingLayout));

    // The adapter must exist before setSearchMode below, which uses it, and holderListener is set
    // before any row is bound.
    adapter = new BrowserAdapter(filesystem);
    adapter.holderListener = new AdapterClickListener(this, filesystem);

    ViewMode mode = ViewMode.myDevice;
    SharedPreferences preferences = Settings.getPreferences();
    // Falls back to the my-device view when no mode has been saved.
    String modeName = preferences.getString("navigation_view_mode", null);
    if (modeName != null) {
      mode = Enum.valueOf(ViewMode.class, modeName);
    }

    setViewMode(mode);

    // Both observers follow the view lifecycle, so they stop receiving updates once the view is
    // destroyed.
    viewModel.nodesLiveData.observe(getViewLifecycleOwner(), new NodesObserver(this, context));
    viewModel.loadStatusLiveData
        .observe(getViewLifecycleOwner(), new LoadStatusObserver(this));

    searchButton = rootView.findViewById(com.google.android.material.R.id.search_button);
    searchButton.setOnClickListener(new SkipClickListener(this, 1));

    searchCancelButton = rootView.findViewById(R.id.search_cancel_button);
    searchCancelButton.setOnClickListener(new StartClickListener(this, 0));

    searchBox = rootView.findViewById(R.id.search_box_text);
    searchBox.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start,
          int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start,
          int before, int count) {
        // Filters on the whole current text at every change, queuing one filter task per
        // keystroke.
        adapter.applyFilter(searchBox.getText().toString());
      }
    });

    headerFlipper = rootView.findViewById(com.google.android.material.R.id.navigation_header_container);
    // Runs last because it touches the search buttons, search box, header flipper and adapter, all
    // assigned above.
    setSearchMode(false);

    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();

    Context context = this.getContext();
    if (context != null) {
      // Screen tracking uses the class's simple name and is skipped when the fragment has no
      // context.
      Settings.trackScreen(this.getClass().getSimpleName());
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    BrowserAdapter adapter = this.adapter;
    if (adapter != null) {
      FileSystem filesystem = adapter.filesystem;
      if (filesystem != null) {
        BackupManager manager = filesystem.getBackupManager();
        // The same observer the adapter's constructor passed to these two LiveData sources is
        // passed again here, keyed by the immediate-backup tag and the manager's unique work name.
        WorkInfoObserver observer = adapter.workObserver;
        WorkManager.getInstance(manager.context)
            .getWorkInfosByTagLiveData("com.example.backup.android.backup.immediate_backup_worker")
            .k(observer);
        WorkManager.getInstance(manager.context)
            .getWorkInfosForUniqueWorkLiveData(manager.uniqueWorkName).k(observer);
      }
    }
  }

  public void setSearchMode(boolean isOn) {
    searchCancelButton.setVisibility(isOn ? View.VISIBLE : View.GONE);
    searchButton.setVisibility(isOn ? View.GONE : View.VISIBLE);

    // getContext is read without a check, so this needs the fragment attached.
    InputMethodManager imm = (InputMethodManager) getContext()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    if (isOn) {
      headerFlipper.setDisplayedChild(1);
      // A null query gives an empty result, so the list goes blank until text is typed.
      adapter.applyFilter((String) null);

      searchBox.requestFocus();
      imm.showSoftInput(searchBox, 0);
    } else {
      // The box is emptied before filterState is cleared, so any filter the text watcher starts
      // for the empty text is discarded below rather than left active.
      searchBox.setText("");

      headerFlipper.setDisplayedChild(0);

      // Clearing filterState sends getItems back to the full item list, and the full refresh
      // redraws it.
      if (adapter.filterState != null) {
        adapter.filterState = null;
        adapter.notifyDataSetChanged();
      }

      searchBox.clearFocus();
      imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0) ;
    }
  }

  @Override
  public boolean handleBackPress() {
    Log.d("BrowserFragment", "Do back");
    boolean handled;
    // Pops only when the stack has at least two entries, so the first entry is never removed here.
    // With [root, device] the device entry is removed and the list reloads; with one or zero
    // entries, returning false passes the back press on.
    boolean canIt = !viewModel.navigationStack.isEmpty() && viewModel.navigationStack
        .size() != 1;
    if (canIt) {
      viewModel.navigationStack.remove(viewModel.navigationStack.size() - 1);
      viewModel.reloadNodes();
      handled = true;
    } else {
      handled = false;
    }

    return handled;
  }

  @Override
  public void onHostReady() {
    MCPEMainActivity mainActivity = this.getMainActivity();
    if (mainActivity != null) {
      mainActivity.showEditMenu();
    }
  }

  public void reload(ReloadRequest reloadRequest) {
    // Replaces any earlier pending request, even with null, as the delete branch passes.
    pendingReload = reloadRequest;

    if (viewModel != null) {
      viewModel.reloadNodes();
    }
  }

  public void selectChip(Chip chip) {
    Context context = getContext();
    if (context == null) {
      return;
    }

    ViewParent parent = chip.getParent();
    Set<Chip> chips = new HashSet();
    // Siblings are collected only when the chip sits in a ChipGroup. The set includes the chip
    // itself, which is repainted as selected after every chip is reset.
    if (parent instanceof ChipGroup) {
      ChipGroup chipGroup = (ChipGroup) parent;
      for (int i = 0; i < chipGroup.getChildCount(); ++i) {
        Chip chipToDeselect = (Chip) chipGroup.getChildAt(i);
        chips.add(chipToDeselect);
      }
    }
    Iterator itr = chips.iterator();
    while (itr.hasNext()) {
      Chip chipToDeselect = (Chip) itr.next();
      int normalColor = this.getResources().getColor(R.color.colorControlDeactivated);
      chipToDeselect.setChipBackgroundColorResource(R.color.app_theme_window_bg_color);
      chipToDeselect.setTextColor(normalColor);
      chipToDeselect.setChipIconTintResource(R.color.colorControlDeactivated);
    }

    int darkColor = this.getResources().getColor(R.color.colorTextColorDark);
    chip.setChipBackgroundColorResource(R.color.colorControlActivated);
    chip.setTextColor(darkColor);
    chip.setChipIconTintResource(R.color.colorTextColorDark);
  }

  public void showEmptyView(String text, View.OnClickListener buttonListener,
      String buttonText) {
    View emptyView = this.rootView.findViewById(R.id.empty_view);
    // A null text hides the empty view with INVISIBLE, so it keeps its space in the layout; the
    // button text is used only when a listener is given.
    if (text == null) {
      emptyView.setVisibility(View.INVISIBLE);
    } else {
      emptyView.setVisibility(View.VISIBLE);
      TextView textView = emptyView.findViewById(com.google.firebase.R.id.text);
      textView.setText(text);
      Button buttonView = emptyView.findViewById(R.id.button);
      if (buttonListener != null) {
        buttonView.setVisibility(View.VISIBLE);
        buttonView.setOnClickListener(buttonListener);
        buttonView.setText(buttonText);
      } else {
        buttonView.setVisibility(View.GONE);
        buttonView.setOnClickListener((View.OnClickListener) null);
      }
    }
  }

  public void showEditMenu(@Nullable FileNode node,
      @NonNull BottomEditMenuDialogFragment.Action actionToTake) {
    // A visible menu is dismissed first, so only one edit menu is shown at a time.
    if (editMenu != null && editMenu.isVisible()) {
      editMenu.dismiss();
    }

    // The menu always opens with the Backups adapter type, whatever type the list currently uses.
    editMenu = BottomEditMenuDialogFragment.newInstance(node,
        BrowserAdapter.AdapterType.Backups, actionToTake);
    editMenu.show(this.getChildFragmentManager(), "edit_menu");
    // An EditMenuLifecycleObserver for this fragment is handed to the new menu's lifecycle.
    editMenu.getLifecycle().a(new EditMenuLifecycleObserver(this));
  }
}

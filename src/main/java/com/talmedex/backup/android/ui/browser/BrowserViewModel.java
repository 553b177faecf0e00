/*
 * Holds the browser's navigation state and turns file-system load callbacks into LiveData updates.
 * reloadNodes first hands LoadStatus.start to loadStatusLiveData, then asks the file system to
 * load from the root or from the top of navigationStack. The listener's callbacks hand node lists
 * to nodesLiveData and finish or error to loadStatusLiveData, storing the resolution or the
 * failure on the way.
 */
package com.talmedex.backup.android.ui.browser;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.talmedex.backup.android.BCApplication;
import com.talmedex.backup.base.remotefilesystem.VNode;
import com.talmedex.backup.base.ui.browser.ViewMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import a8.ViewModelScopeKt;
import e3.ResolutionResult;
import i3.FilesystemCallback;
import kotlin.collections.EmptyList;
import m2.FileSystem;
import n3.RemoteNodeResult;
import q6.CoroutineScope;

public final class BrowserViewModel extends AndroidViewModel {

  public final FileSystem filesystem;

  public final MutableLiveData<Collection<VNode>> nodesLiveData;
  public final MutableLiveData<LoadStatus> loadStatusLiveData;

  public final ArrayList<VNode> navigationStack;
  public ResolutionResult resolution;
  public ViewMode viewMode;
  /**
   * Holds the most recent failure; later successful loads do not clear it.
   */
  public Throwable error;

  public final FilesystemCallback listener;

  public enum LoadStatus {
    start,
    finish,
    error
  }

  public enum DisplayMode {
    list,
    grid
  }

  public BrowserViewModel(@NonNull Application application) {
    super(application);

    BCApplication appli = (BCApplication) application;
    FileSystem filesystem = appli.getAppComponent();
    this.filesystem = filesystem;
    this.nodesLiveData = new MutableLiveData();
    this.navigationStack = new ArrayList();
    this.loadStatusLiveData = new MutableLiveData();
    this.listener = new FilesystemCallback() {
      public void onResolved(@NonNull ResolutionResult resolution) {
        // Stored even when it carries no result, so the fragment's refreshChips sees the latest
        // resolution.
        BrowserViewModel.this.resolution = resolution;

        RemoteNodeResult result = resolution.result;
        if (result != null) {
          if (BrowserViewModel.this.viewMode == ViewMode.allDevices) {
            List nodes;
            // With devices A and B under the root, A is pushed onto navigationStack and A's
            // children are shown; an empty root publishes an empty list and leaves the stack
            // unchanged.
            if (result.node.getChildrenNodes().isEmpty()) {
              nodes = (List) EmptyList.INSTANCE;
              BrowserViewModel.publishNodes(BrowserViewModel.this, nodes);
            } else {
              // In the all-devices view, descend into the first child automatically
              VNode currentNode = (VNode) result.node.getChildrenNodes().get(0);
              navigationStack.add(currentNode);
              nodes = ((VNode)currentNode).getChildrenNodes();
              BrowserViewModel.publishNodes(BrowserViewModel.this, nodes);
            }
          } else {
            List nodes = result.getNodes();
            BrowserViewModel.publishNodes(BrowserViewModel.this, nodes);
          }
        }

        // Finish is reported even when the resolution has no result and no nodes were published.
        loadStatusLiveData.l(LoadStatus.finish);
      }

      public void onNodesLoaded(@NonNull VNode node, @Nullable RemoteNodeResult nodeList) {
        // Publishes the loaded node's own children, not the nodeList argument.
        List nodes = node.getChildrenNodes();
        nodesLiveData.l(nodes);
        BrowserViewModel.this.loadStatusLiveData.l(LoadStatus.finish);
      }

      public void onFailure(@NonNull Throwable e) {
        BrowserViewModel.this.error = e;
        BrowserViewModel.this.loadStatusLiveData.l(LoadStatus.error);
      }
    };
  }

  @Nullable
  public final VNode currentNode() {
    ArrayList stack = navigationStack;
    return (VNode)(stack.isEmpty() ? null : stack.get(stack.size() - 1));
  }

  public final void reloadNodes() {
    loadStatusLiveData.l(LoadStatus.start);
    // Any mode other than all devices, including an unset one, loads from the root whatever the
    // stack holds.
    if (viewMode == null || viewMode != ViewMode.allDevices) {
      FileSystem filesystem;
      FilesystemCallback callback;
      CoroutineScope scope;
      filesystem = this.filesystem;
      callback = listener;
      scope = ViewModelScopeKt.getViewModelScope(this);
      filesystem.loadNodes((VNode) null, callback, scope);
      return;
    }

    // In the all-devices view an empty stack loads from the root; otherwise loading starts at the
    // top of the stack.
    if (navigationStack.isEmpty()) {
      FilesystemCallback callback;
      CoroutineScope scope;
      callback = listener;
      scope = ViewModelScopeKt.getViewModelScope(this);
      filesystem.loadNodes((VNode) null, callback, scope);
    } else {
      VNode currentNode = currentNode();
      Objects.requireNonNull(currentNode);
      filesystem.loadNodes(currentNode, listener, ViewModelScopeKt.getViewModelScope(this));
    }
  }

  public static void publishNodes(BrowserViewModel model, List nodes) {
    model.nodesLiveData.l(nodes);
  }
}

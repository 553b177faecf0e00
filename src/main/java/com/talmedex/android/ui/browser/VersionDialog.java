/*
 * Bottom sheet around a VersionBrowser that closes itself when a row is clicked. onCreateView
 * wires the close button and routes row clicks through internalClickListener. onStart queues a
 * VersionLoadTask on emptyView, so loading begins once the views exist. A caller learns which row
 * was picked by setting itemClickListener.
 */
package com.talmedex.android.ui.browser;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.filesystem.BCFilesystem;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.browser.listeners.BottomSheetShowListener2;
import app.dispatch.ViewClickListener;

import loaders.VersionLoadTask;

public class VersionDialog extends BottomSheetDialogFragment {

    public TextView emptyView;
    public TextView titleView;
    public VersionBrowser browser;
    public static FileNode selectedNode;
    public BrowserViewHolder.ItemClickListener itemClickListener;

    public final BrowserViewHolder.ItemClickListener internalClickListener = new BrowserViewHolder.ItemClickListener() {

        @Override
        public void onItemClick(View view, VNode node, int position) {

            // Dismissed before forwarding, so the outer listener runs while the sheet is already
            // closing; forwarding is skipped when that listener is null.
            dismiss();

            if (itemClickListener != null)
                itemClickListener.onItemClick(view, node, position);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        BCFilesystem filesystem = BCApplication.instance.createFilesystem();
        // onCreateView has run by onStart, so emptyView exists. View.post runs the task later on
        // the main thread, and each start queues a new load with a fresh filesystem.
        emptyView.post(new VersionLoadTask(this, filesystem));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast relies on the superclass returning a BottomSheetDialog; its show listener comes
        // from a shared constant.
        Dialog dlg = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dlg.setOnShowListener(BottomSheetShowListener2.BROWSER);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bottom_versions_dialog_browser, container, false);
        browser = view.findViewById(R.id.flavor_browser);
        emptyView = view.findViewById(R.id.empty_view);
        titleView = view.findViewById(R.id.title_text);
        view.findViewById(R.id.menu_close_button).setOnClickListener(new ViewClickListener(this));

        browser.setOnItemClickListener(internalClickListener);

        return view;
    }
}

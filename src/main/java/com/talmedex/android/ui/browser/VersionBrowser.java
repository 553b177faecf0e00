/*
 * Frame holding a full-size RecyclerView in a vertical list, backed by a BrowserAdapter whose
 * filesystem it creates through BCApplication.instance.
 */
package com.talmedex.android.ui.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.BCApplication;
import com.talmedex.android.filesystem.BCFilesystem;

public class VersionBrowser extends FrameLayout {

    public BrowserAdapter adapter;

    public VersionBrowser(Context context, AttributeSet attrs) {

        super(context, attrs);

        RecyclerView recyclerView = new RecyclerView(getContext());
        addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // BCApplication.instance must already be set when this view is inflated; a non-null
        // filesystem also makes the adapter observe backup work.
        this.adapter = new BrowserAdapter(getFilesystem());
        recyclerView.setAdapter(adapter);
    }

    private BCFilesystem getFilesystem() {
        return BCApplication.instance.createFilesystem();
    }

    public void setOnItemClickListener(BrowserViewHolder.ItemClickListener listener) {
        // Holders pick up the listener when they are next bound.
        adapter.itemClickListener = listener;
    }
}

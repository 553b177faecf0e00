/*
 * Fills itself with a full-size RecyclerView laid out as a vertical list and backed by a
 * BrowserAdapter built from the application's FileSystem; setOnItemClickListener routes item
 * clicks to that adapter.
 */
package com.talmedex.backup.android.ui.browser

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talmedex.backup.android.BCApplication

import filesystem.FileSystem
import listener.ItemClickListener

class VersionBrowser constructor(context: Context,  attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var adapter: BrowserAdapter? = null

    init {
        val recyclerView = RecyclerView(context)
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        recyclerView.layoutManager = LinearLayoutManager(context)

        adapter = BrowserAdapter(filesystem).apply {
            recyclerView.adapter = this
        }
    }

    /**
     * Declared after init but has only a getter, so reading it during init works; the application
     * object must be a BCApplication.
     */
    private val filesystem: FileSystem
        get() = (BCApplication.application as BCApplication).filesystem


    fun setOnItemClickListener(listener: ItemClickListener?) {
        adapter?.holderListener = listener
    }
}

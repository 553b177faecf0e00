/*
 * Forwards a click to the edit menu's createShare for one node and its properties. Mode 0 passes
 * false as the third argument and every other mode passes true; the fourth argument is always
 * false.
 */
package app.browser.listeners;

import android.view.View;

import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.ItemProperties;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;

public final class EditMenuClickListener2 implements View.OnClickListener {
	public final BottomEditMenuDialogFragment fragment;
	public final FileNode fileNode;
	public final ItemProperties itemProperties;
	public final int mode;

	public EditMenuClickListener2(BottomEditMenuDialogFragment fragment,
								  FileNode fileNode,
								  ItemProperties itemProperties,
								  int mode) {
		this.mode = mode;
		this.fragment = fragment;
		this.fileNode = fileNode;
		this.itemProperties = itemProperties;
	}

	@Override
	public void onClick(View itemView) {
		switch (mode) {
			case 0:
				fragment.createShare(fileNode, itemProperties, false, false);
				break;
			default:
				// Any nonzero mode, negative ones included, takes this branch.
				fragment.createShare(fileNode, itemProperties, true, false);
				break;
		}
	}
}

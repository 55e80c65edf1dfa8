/*
 * Handles list taps for FileBrowser. It records the tapped row as the selection, then either tries
 * to enter that row as a folder or, if the row is the file last converted, just clears that mark.
 */
package com.obdemex.ozitrackconverter;

import android.view.View;
import android.widget.AdapterView;

class FileItemClickListener implements AdapterView.OnItemClickListener {
	final FileBrowser browser;

	FileItemClickListener(FileBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int pos, long id) {
		browser.selectedIndex = pos;
		if (browser.previousSelection == pos)
			browser.previousSelection = -1;
		else
			browser.enterDirectory(pos);
	}
}

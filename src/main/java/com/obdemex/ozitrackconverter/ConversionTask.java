/*
 * Runs one conversion off the UI thread: it converts the browser's selected file, dismisses the
 * progress dialog, then posts the result display to the handler's thread.
 */
package com.obdemex.ozitrackconverter;

import android.app.ProgressDialog;
import android.os.Handler;

class ConversionTask implements Runnable {
	final FileBrowser browser;
	final ProgressDialog dialog;
	final Handler handler;

	ConversionTask(FileBrowser browser, ProgressDialog dialog,
			Handler handler) {
		this.browser = browser;
		this.dialog = dialog;
		this.handler = handler;
	}

	@Override
	public void run() {
		browser.convert();
		dialog.dismiss();
		handler.post(new ResultRunnable(this));
	}
}

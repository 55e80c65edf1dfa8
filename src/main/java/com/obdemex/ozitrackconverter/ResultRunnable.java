/*
 * Posted to the UI thread by ConversionTask; it calls the browser's showResult once the conversion
 * ends.
 */
package com.obdemex.ozitrackconverter;

class ResultRunnable implements Runnable {
	final ConversionTask task;

	ResultRunnable(ConversionTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.browser.showResult();
	}
}

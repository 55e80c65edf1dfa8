/*
 * Rebuilds the output-format choices whenever an input format is picked. onItemSelected reads the
 * input spinner's position and stores it both on the activity and in MainActivity's static
 * sourceFormat. It then refills the activity's output adapter with five extensions that leave out
 * the picked input's own format. Last, it reapplies the activity's saved output index to the
 * output spinner.
 */
package com.obdemex.ozitrackconverter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

class ExtensionSpinnerListener implements OnItemSelectedListener {
	/**
	 * Activity whose spinners, adapter and selection fields this listener reads and writes.
	 */
	final MainActivity activity;
	ExtensionSpinnerListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		// The position is read back from the input spinner rather than taken from the pos
		// argument.
		int n = activity.inputFormatSpinner.getSelectedItemPosition();
		this.activity.selectedInputFormat = n;
		// The later branches test this static copy, which holds the same value as n at this point.
		MainActivity.sourceFormat = n;
		// Each branch clears the adapter and then adds five entries; a position above 3 matches no
		// branch and leaves the previous list in place.
		if (n == 0){
			this.activity.outputFormatAdapter.clear();
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.gpx_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.kml_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.kmz_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.rte_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.gpx2_ext));}

		if (MainActivity.sourceFormat == 1){
			this.activity.outputFormatAdapter.clear();
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.plt_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.kml_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.kmz_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.rte_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.gpx2_ext));}

		// For example, input position 2 gives plt, gpx, kmz, rte, gpx2, so index 1 now means gpx.
		if (MainActivity.sourceFormat == 2){
			this.activity.outputFormatAdapter.clear();
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.plt_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.gpx_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.kmz_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.rte_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.gpx2_ext));}

		if (MainActivity.sourceFormat == 3){
			this.activity.outputFormatAdapter.clear();
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.plt_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.gpx_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.kml_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.rte_ext));
			this.activity.outputFormatAdapter.add(activity.getResources().getString(R.string.gpx2_ext));}

		// The same saved index is applied to whichever list was just built, so index 1 picks kml
		// after input 0 but gpx after input 2; every list has five entries.
		activity.outputFormatSpinner.setSelection(activity.selectedOutputFormat, true);}

	@Override
	public void onNothingSelected(AdapterView arg0) {
	}
}

/*
 * Follows the target spinner. It saves the position for onPause, sets outputKind and refreshes
 * which option fields are visible.
 */
package com.obdemex.ozitrackconverter;

import android.view.View;
import android.widget.AdapterView;

class TargetFormatListener implements AdapterView.OnItemSelectedListener {
	final MainActivity activity;

	TargetFormatListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		int selectedPosition = activity.outputFormatSpinner
				.getSelectedItemPosition();
		activity.selectedOutputFormat = selectedPosition;
		// Positions 0 to 2 give outputKind 0, the track options; position 3 and above give 1, so
		// position 4, for example, shows the route point fields.
		activity.outputKind = selectedPosition > 2 ? 1
				: 0;
		activity.updateVisibility();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

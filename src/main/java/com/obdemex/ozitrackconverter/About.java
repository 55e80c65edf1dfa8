/*
 * Shows an about screen with the app name and version and three buttons: close, open the app's
 * store listing, and write an email to the author. onCreate wires every button to this activity's
 * onClick and loads the author address into a static field. The email button reads that field
 * later, so onCreate must run before any click.
 */
package com.obdemex.ozitrackconverter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity implements View.OnClickListener {
    Button closeButton;
    Button emailButton;
    Button reviewButton;
	TextView appNameLabel;
	/**
	 * Set in onCreate from a string resource and read by the email case of onClick.
	 */
	static String authorEmail;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonClose:
			finish();
			break;
		case R.id.ButtonReview: {
			Intent reviewIntent = new Intent(Intent.ACTION_VIEW);
			// Opens a market: details URI through ACTION_VIEW, and the system picks the handler.
			reviewIntent.setData(Uri
					.parse("market://details?id=com.example.ozitrackconverter"));
			startActivity(reviewIntent);
		}
			break;
		case R.id.ButtonEmail: {
			Intent myIntent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type steers the chooser toward email apps.
			myIntent.setType("message/rfc822");
			myIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { authorEmail });
			String appName = "OziTrackConverter (Android)";
			try {
				// The subject becomes "OziTrackConverter (Android), " plus versionName. If the
				// package lookup fails, the exception is ignored and the subject has no version.
				appName = appName + ", "
						+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			myIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
			Intent chooserIntent = Intent.createChooser(myIntent, "Email:");
			startActivity(chooserIntent);
		}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
        closeButton = (Button) this.findViewById(R.id.ButtonClose);
        closeButton.setOnClickListener(this);
        emailButton = (Button) this.findViewById(R.id.ButtonEmail);
        emailButton.setOnClickListener(this);
        reviewButton = (Button) this.findViewById(R.id.ButtonReview);
        reviewButton.setOnClickListener(this);
		appNameLabel = (TextView) this.findViewById(R.id.LabelAppName);
		Resources res = getResources();
        String appName = res.getString(R.string.app_name);
        authorEmail = res.getString(R.string.mail_author);
        try {
			// Same version lookup as the email subject, joined with a space. On failure the label
			// shows the bare app name.
			appName = appName + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		appNameLabel.setText(appName);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event finishes the screen. Repeats from a held key go to the default
		// handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

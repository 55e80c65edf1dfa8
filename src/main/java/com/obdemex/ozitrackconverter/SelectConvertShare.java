/*
 * A FileBrowser variant that, after conversion, offers the output file to other apps through a
 * share chooser instead of showing its path.
 */
package com.obdemex.ozitrackconverter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class SelectConvertShare extends FileBrowser {
	@Override
    void showResult ()
    {   // Share the converted file instead of showing a dialog
		shareConverted();
    }

	void shareConverted() {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		File file = converter.outputFile;
		if (file != null) {
			Uri path;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				path = FileProvider.getUriForFile(getApplicationContext(),
						"com.example.ozitrackconverter.fileprovider",
						converter.outputFile);
			else
				path = Uri.fromFile(file);
			shareIntent.setData(path);
			// setType clears the data set just above, so receivers get the file through
			// EXTRA_STREAM.
			shareIntent.setType("*/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, path);
			startActivity(Intent.createChooser(shareIntent, "Share"));
		}
	}
}

/*
 * Main screen where the user picks source and target formats and thinning options, then opens a
 * file browser that either shows or shares the converted file. selectFile and shareFile copy the
 * screen's settings into static fields, which FileBrowser.convert later reads on its worker
 * thread; these statics are how the options reach the browser. The target spinner's listener
 * switches between track-thinning and route-point controls through updateVisibility. Spinner
 * positions are saved on pause and restored on resume, and storage write permission is requested
 * at creation.
 */
package com.obdemex.ozitrackconverter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class MainActivity extends Activity implements View.OnClickListener {
	Button selectFileButton;
	Button shareFileButton;
    Spinner inputFormatSpinner;
    ArrayAdapter inputFormatAdapter;
    Spinner outputFormatSpinner;
    ArrayAdapter outputFormatAdapter;
    CheckBox filterTracksCheckBox;
    TextView timesLabel;
    EditText timesEdit;
    TextView pointsLabel;
    EditText pointsEdit;
    CheckBox filterRoutesCheckBox;
    Button aboutButton;

    ArrayList <String> 		inputFormatNames = new ArrayList <String>();
    ArrayList <String> 		outputFormatNames = new ArrayList <String>();

    /**
     * 0 for track outputs and 1 for route outputs. TargetFormatListener sets it and
     * updateVisibility reads it.
     */
    int outputKind=0;
    int selectedInputFormat=0;
    int selectedOutputFormat=0;

    /**
     * These statics carry the options to FileBrowser and keep their values across activity
     * instances within one process.
     */
    static int sourceFormat;
    static String fileExtension; 
    static int targetFormat;
    static int reduceTimes;
    static boolean filterTracks;
    static int pointsNumber;
    /**
     * True means routes are thinned using pointsNumber; the route checkbox shows the inverse.
     */
    static boolean thinRoutes = true;

	/**
	 * Format codes shared by sourceFormat and targetFormat; FileBrowser.convert switches on them.
	 */
	final static int OZI_PLT = 	0;
	final static int GPX = 		1;
	final static int GOOGLE_KML = 2;
	final static int GOOGLE_KMZ = 3;
	final static int GPX_ROUTE = 4;
	final static int GPX_SPLIT_ROUTE = 5;

	/**
	 * Returns true without checking below Android M, or when context or permissions is null.
	 * Otherwise it returns false as soon as one permission is not granted.
	 */
	private static boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
					return false;
			}
		}
		return true;
	}

	/**
	 * On M and newer, asks for write storage when it is missing, using request code 112, which
	 * onRequestPermissionsResult matches, and returns false while the request is pending. onCreate
	 * ignores the result, so the screen stays usable either way.
	 */
	boolean checkStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			if (!hasPermissions(this, permissions)) {
				ActivityCompat.requestPermissions(MainActivity.this, permissions,
						112);
				return false;
			}
			else
				return true;
		}
		else
			return true;
	}

	/**
	 * The number in the field, or the field's default from onCreate when it holds none, as when
	 * it is empty.
	 */
	static int numberIn(EditText edit, int fallback) {
		try {
			// An empty field or text such as "12a" throws, which gives the fallback; "-3" parses
			// as -3.
			return Integer.parseInt(edit.getText().toString());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

   	/**
   	 * Publishes the current options to the statics and opens FileBrowser, which shows the output
   	 * path when the conversion is done.
   	 */
   	void selectFile(){
		// The fallbacks 2 and 50 match the defaults onCreate writes into the fields.
		reduceTimes = numberIn(timesEdit, 2);
		pointsNumber = numberIn(pointsEdit, 50);
		// A sourceFormat outside the four codes leaves fileExtension as it was.
		switch (sourceFormat) {
			case OZI_PLT:
				fileExtension = ".plt";
				break;
			case GPX:
				fileExtension =	".gpx";
				break;
			case GOOGLE_KML:
				fileExtension =	".kml";
				break;
			case GOOGLE_KMZ: 
				fileExtension = ".kmz";
				break;
		}
		int targetIndex=outputFormatSpinner.getSelectedItemPosition();
		String targetName=outputFormatSpinner.getItemAtPosition(targetIndex).toString();
		// The checks run in order and a later match overrides an earlier one, so a name containing
		// both ".gpx" and the gpx2_ext string ends as GPX_SPLIT_ROUTE. A name matching none keeps
		// the previous targetFormat.
		if (targetName.contains(".plt")) targetFormat = OZI_PLT; 
		if (targetName.contains(".gpx")) targetFormat = GPX; 
		if (targetName.contains(".kml")) targetFormat = GOOGLE_KML; 
		if (targetName.contains(".kmz")) targetFormat = GOOGLE_KMZ;
		if (targetName.contains(".rte")) targetFormat = GPX_ROUTE;
		if (targetName.contains(getResources().getString(R.string.gpx2_ext)))
			targetFormat = GPX_SPLIT_ROUTE;
		Intent browserIntent = new Intent();
		browserIntent.setClass(this, FileBrowser.class);
		startActivity(browserIntent);
	}

   	/**
   	 * Same setup as selectFile, but it opens SelectConvertShare, which shares the output file
   	 * instead of showing a dialog.
   	 */
   	void shareFile(){
		reduceTimes = numberIn(timesEdit, 2);
		pointsNumber = numberIn(pointsEdit, 50);
		switch (sourceFormat) {
			case OZI_PLT:
				fileExtension = ".plt";
				break;
			case GPX:
				fileExtension =	".gpx";
				break;
			case GOOGLE_KML:
				fileExtension =	".kml";
				break;
			case GOOGLE_KMZ: 
				fileExtension = ".kmz";
				break;
		}
		int targetIndex=outputFormatSpinner.getSelectedItemPosition();
		String targetName=outputFormatSpinner.getItemAtPosition(targetIndex).toString();
		if (targetName.contains(".plt")) targetFormat = OZI_PLT; 
		if (targetName.contains(".gpx")) targetFormat = GPX; 
		if (targetName.contains(".kml")) targetFormat = GOOGLE_KML; 
		if (targetName.contains(".kmz")) targetFormat = GOOGLE_KMZ;
		if (targetName.contains(".rte")) targetFormat = GPX_ROUTE;
		if (targetName.contains(getResources().getString(R.string.gpx2_ext)))
			targetFormat = GPX_SPLIT_ROUTE;
		Intent browserIntent = new Intent();
		browserIntent.setClass(this, SelectConvertShare.class);
		startActivity(browserIntent);
   	}

	/**
	 * Shows only the track-thinning controls for outputKind 0 and only the route controls
	 * otherwise. GONE also frees their layout space.
	 */
	void updateVisibility(){
		if (outputKind == 0){
			filterRoutesCheckBox.setVisibility(View.GONE);
			pointsLabel.setVisibility(View.GONE);
			pointsEdit.setVisibility(View.GONE);
			filterTracksCheckBox.setVisibility(View.VISIBLE);
			timesLabel.setVisibility(View.VISIBLE);
			timesEdit.setVisibility(View.VISIBLE);
		}
		else{
			filterRoutesCheckBox.setVisibility(View.VISIBLE);
			pointsLabel.setVisibility(View.VISIBLE);
			pointsEdit.setVisibility(View.VISIBLE);
			filterTracksCheckBox.setVisibility(View.GONE);
			timesLabel.setVisibility(View.GONE);
			timesEdit.setVisibility(View.GONE);
		}
	}
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSelectFile:
            	selectFile();
                break;
            case R.id.buttonShareFile:
            	shareFile();
                break;            	
            case R.id.checkBoxFilterTrack:
            	// The times field can be edited only while track filtering is on.
            	filterTracks = filterTracksCheckBox.isChecked();
                timesLabel.setEnabled(filterTracks);
                timesEdit.setEnabled(filterTracks);
                break;
            case R.id.checkBoxFilterRoute:
            	// A checked box keeps every route point, so thinRoutes is its inverse. The
            	// point-count fields are enabled only while thinRoutes is true.
            	thinRoutes = !filterRoutesCheckBox.isChecked();
                pointsLabel.setEnabled(thinRoutes);
                pointsEdit.setEnabled(thinRoutes);
                break;
            case R.id.ButtonAbout: {
				Intent browserIntent = new Intent();
				browserIntent.setClass(this, About.class);
				startActivity(browserIntent);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
       	selectFileButton = (Button) findViewById(R.id.buttonSelectFile);
       	selectFileButton.setOnClickListener(this);
        shareFileButton = (Button) findViewById(R.id.buttonShareFile);
        shareFileButton.setOnClickListener(this);
        filterTracksCheckBox = (CheckBox) findViewById(R.id.checkBoxFilterTrack);
        filterTracksCheckBox.setOnClickListener(this);
        timesLabel = (TextView) findViewById(R.id.LabelTimes);
        timesEdit = (EditText) findViewById(R.id.EditTimesReducing);
        pointsLabel = (TextView) findViewById(R.id.LabelPointsNumber);
        pointsEdit = (EditText) findViewById(R.id.EditPointsNumber);
        filterRoutesCheckBox = (CheckBox) findViewById(R.id.checkBoxFilterRoute);
        filterRoutesCheckBox.setOnClickListener(this);
        // Checkbox and enabled states are restored from the statics, so a recreated screen shows
        // the options chosen earlier in the process.
        filterTracksCheckBox.setChecked(filterTracks);
        timesEdit.setText(Integer.toString(2));
        timesLabel.setEnabled(filterTracks);
        timesEdit.setEnabled(filterTracks);
        pointsEdit.setText(Integer.toString(50));
        filterRoutesCheckBox.setChecked(!thinRoutes);
        pointsLabel.setEnabled(thinRoutes);
        pointsEdit.setEnabled(thinRoutes);

        // наполняем выпадающий список:
        inputFormatSpinner = (Spinner) findViewById(R.id.spinnerFrom);
        inputFormatNames.add(getResources().getString(R.string.plt_ext));
        inputFormatNames.add(getResources().getString(R.string.gpx_ext));
        inputFormatNames.add(getResources().getString(R.string.kml_ext));
        inputFormatNames.add(getResources().getString(R.string.kmz_ext));

        // стандартный лэйаут из самого Android для отображения в спиннере
        inputFormatAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, inputFormatNames);
        // стандартный лэйаут из самого Android для отображения в открытом списке
        inputFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // присваиваем адаптер списку, методом setAdapter()
        inputFormatSpinner.setAdapter(inputFormatAdapter);

        // spinner To
        outputFormatSpinner = (Spinner) findViewById(R.id.spinnerTo);
        outputFormatAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, outputFormatNames);
        outputFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        outputFormatSpinner.setAdapter(outputFormatAdapter);

        // ставим обработчики выбора элемента
        outputFormatSpinner.setOnItemSelectedListener(new TargetFormatListener(this));
        
        inputFormatSpinner.setOnItemSelectedListener(new ExtensionSpinnerListener(this));

       	aboutButton = (Button) findViewById(R.id.ButtonAbout);
    	aboutButton.setOnClickListener(this);
		checkStoragePermission();
    }

    @Override
    protected void onPause()
    {
		// getPreferences uses a file private to this activity.
		SharedPreferences uiState = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = uiState.edit();
		// Stores spinner positions, not format codes; onResume feeds them back to setSelection.
		editor.putInt("selected_input_format", selectedInputFormat);
		editor.putInt("selected_output_format", selectedOutputFormat);
		editor.commit();
    	super.onPause();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (112 == requestCode) {
			// An empty grantResults means the request was interrupted. Both that case and a denial
			// show the toast.
			if (grantResults.length <= 0 ||
					grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(MainActivity.this,
						"The app has not enough permissions", Toast.LENGTH_LONG).show();
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		SharedPreferences uiState = getPreferences(MODE_PRIVATE);
		// The defaults of 0 select the first item on first launch.
		selectedInputFormat = uiState.getInt("selected_input_format", 0);
		selectedOutputFormat = uiState.getInt("selected_output_format", 0);
		// Restores the spinners after onCreate has filled them; passing true animates the change.
		inputFormatSpinner.setSelection(selectedInputFormat, true);
		outputFormatSpinner.setSelection(selectedOutputFormat, true);
   	}
}

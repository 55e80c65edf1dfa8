/*
 * Lets the user walk the file system, pick one file with the chosen source extension and convert
 * it to the target format on a worker thread. loadDirectory fills two parallel lists, display
 * names and full paths, whose indexes match the rows of the list view; clicks and the convert
 * button index into them. startConversion hands this activity to a ConversionTask, whose thread
 * calls convert and then posts showResult back to the UI thread. Formats and options come from
 * static fields of MainActivity, which must be set before this activity starts. The last directory
 * is saved on pause and reloaded on resume.
 */
package com.obdemex.ozitrackconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowser extends Activity implements View.OnClickListener {
    Button convertButton;
    Button upButton;	
    /**
     * Parallel to fullPaths: entry i is what row i shows, so both lists are always rebuilt
     * together.
     */
    private List <String> displayNames = null;
    private List <String> fullPaths    = null;
    private File          currentDir;
    private TextView      pathView;
    ListView fileList;
    /**
     * Row of the file last sent for conversion, or -1. A second click on that row clears it
     * instead of entering it.
     */
    int previousSelection = -1;
    /**
     * Row last clicked, or -1 when nothing is selected; the convert button acts on it.
     */
    int selectedIndex = -1;
    ArrayList <String> selectedFiles = new ArrayList <String>();
    String selectedPath="";
    TrackConverter converter = null;

    SharedPreferences preferences;
	private String currentPath;

    // load a directory, listing folders and files with the source extension
    private void loadDirectory(String path)
    {
    	currentPath = path;
        this.pathView.setText(path);
        String fileExt = MainActivity.fileExtension;        
        this.displayNames = new ArrayList <String>();
        this.fullPaths    = new ArrayList <String>();
        this.currentDir   = new File(path);
        File[] files      = this.currentDir.listFiles();
        // listFiles returns null for a missing or unreadable path. The lists are then left empty
        // and the previous adapter stays in place.
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File   file = files[i];
            String name = file.getName();
            // Hidden and unreadable entries are skipped for both folders and files.
            if (file.isHidden() || !file.canRead()) continue;
            if (file.isDirectory()) {
                // A trailing slash marks folders in the list, while fullPaths holds the bare path.
                this.displayNames.add(name +"/");
                this.fullPaths.add(file.getPath());
            } else {
                // The lowercased name is compared, so "TRACK.PLT" matches ".plt", since every
                // fileExtension value set in MainActivity is lowercase.
                if (!name.toLowerCase().endsWith(fileExt)) continue;
                this.displayNames.add(name);
                this.fullPaths.add(file.getAbsolutePath());
            }
        }
        ArrayAdapter adapter = new ArrayAdapter(this, 
        		android.R.layout.simple_list_item_checked, this.displayNames);
        this.fileList.setAdapter(adapter);
    }

    /**
     * Reads selectedPath in the source format into a fresh TrackConverter, then writes it in the
     * target format. It runs on the worker thread started by startConversion, so it must not touch
     * views. A sourceFormat that matches no case reads nothing.
     */
    void convert()
    {
		converter = new TrackConverter();
		switch (MainActivity.sourceFormat) {
			case MainActivity.OZI_PLT:
				converter.readPlt(selectedPath);
				break;
			case MainActivity.GPX:
				converter.readGpx(selectedPath);
				break;
			case MainActivity.GOOGLE_KML:
				converter.readKml(selectedPath);
				break;
			case MainActivity.GOOGLE_KMZ: 
				converter.readKmz(selectedPath);
				break;
		}
		// For the four track outputs, a checked filter box reduces by reduceTimes. Otherwise
		// reduceToCount(2) is applied only above 20000 points: 25000 points triggers it and 15000
		// does not.
		switch (MainActivity.targetFormat) {
			case MainActivity.OZI_PLT:
				if (MainActivity.filterTracks)
    				converter.reduceToCount(MainActivity.reduceTimes);
				else {
					if (converter.pointCount()>20000)
		    				converter.reduceToCount(2);
				}
				converter.writePlt(selectedPath);
				break;
			case MainActivity.GPX:
				if (MainActivity.filterTracks)
    				converter.reduceToCount(MainActivity.reduceTimes);
				else {
					if (converter.pointCount()>20000)
	    				converter.reduceToCount(2);
				}
				converter.writeGpx(selectedPath);
				break;
			case MainActivity.GOOGLE_KML:
				if (MainActivity.filterTracks)
					converter.reduceToCount(MainActivity.reduceTimes);
				else {
					if (converter.pointCount()>20000)
	    				converter.reduceToCount(2);
				}
				converter.writeKml(selectedPath);
				break;
			case MainActivity.GOOGLE_KMZ:
				if (MainActivity.filterTracks)
    				converter.reduceToCount(MainActivity.reduceTimes);
				else {
					if (converter.pointCount()>20000)
	    				converter.reduceToCount(2);
				}
				converter.writeKmz(selectedPath);
				break;
			case MainActivity.GPX_ROUTE:
				// Route outputs skip reduction. They get the point count and the inverse of
				// thinRoutes.
				converter.writeRouteAndWaypoints(selectedPath, 
						MainActivity.pointsNumber, !MainActivity.thinRoutes);
				break;
			case MainActivity.GPX_SPLIT_ROUTE:
				converter.writeSplitRouteGpx(selectedPath, 
						MainActivity.pointsNumber, !MainActivity.thinRoutes);
				break;
		}
    }

    void enterDirectory(int itemNumber)
    {
        File   file = new File(fullPaths.get(itemNumber));
        // File rows reach here too from the click listener, and they are ignored.
        if (!file.isDirectory() || !file.canRead()) return;
        // Both selections refer to the old listing, so they are reset before reloading.
        previousSelection = -1;
        selectedIndex = -1;
        this.loadDirectory(this.fullPaths.get(itemNumber));
    }

    void showResult ()
    {   // Show file saved string dialog
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(R.drawable.tourist);
        dlg.setTitle(R.string.done_label);
        // Reads converter.outputFile from the write step, so this must only run after convert has
        // finished.
        dlg.setMessage(converter.outputFile.getAbsolutePath());
        dlg.setPositiveButton("OK", null);
        dlg.show();
    }

    void startConversion()
    {
        // Created on the UI thread, so runnables the worker posts to it run on the UI thread.
        final Handler handler = new Handler();
        ProgressDialog dlg = ProgressDialog.show(this,
                getResources().getString(R.string.converting_label),  
                getResources().getString(R.string.wait_label), true); 
        // Cancelling only closes the dialog; the thread keeps running and still posts the result.
        dlg.setCancelable(true);
        new Thread(new ConversionTask(this, dlg, handler)).start();
    }

    @SuppressWarnings("unchecked")
	void convertSelected(int itemNumber)
    {
        // Guards against an empty listing and the -1 "nothing selected" value before indexing
        // fullPaths.
        if (fullPaths.size()==0) return;
    	if (itemNumber==-1) return;
        File   file = new File(fullPaths.get(itemNumber));
        if (file.isDirectory()) {
            if (!file.canRead()) return;
            previousSelection = -1;
            selectedIndex = -1;
            this.loadDirectory(this.fullPaths.get(itemNumber));
        } else {
        	selectedFiles.clear();
        	selectedFiles.add(file.getAbsolutePath());
            selectedPath = file.getAbsolutePath();
            startConversion();
            // Recorded after the thread starts, so the next click on this row only clears the mark
            // (see FileItemClickListener).
            previousSelection = itemNumber;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonConvert:
            	convertSelected(selectedIndex);
                break;
            case R.id.buttonUpLevel:
            {
        		// getParentFile is null at the root, and then the button does nothing.
        		File parent = this.currentDir.getParentFile();
       			if (parent!=null) {
       				this.loadDirectory(parent.getAbsolutePath());
       				selectedIndex=-1;
       			}
       		}
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        this.pathView = (TextView) this.findViewById(R.id.path);
        // Keeps the screen on while browsing and converting.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Replaces the VM policy with one that has no checks enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        this.fileList = (ListView) this.findViewById(R.id.file_list);
        this.fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.fileList.setOnItemClickListener(new FileItemClickListener(this));
        this.upButton = (Button) this.findViewById(R.id.buttonUpLevel);
        this.upButton.setOnClickListener(this);
        this.convertButton = (Button) this.findViewById(R.id.buttonConvert);
        this.convertButton.setOnClickListener(this);
	}

    @Override
    protected void onPause()
    {
		// preferences is assigned in onResume, which the lifecycle always runs before onPause.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("LastPath", currentPath);
  		editor.commit();
    	super.onPause();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
		preferences = getApplicationContext().getSharedPreferences("OziTrackConverter",
				Activity.MODE_PRIVATE);
		currentPath = preferences.getString("LastPath", "/");
		// A saved path that no longer lists, because it is missing or unreadable, falls back to
		// the public Downloads folder. The first run starts from "/".
		if (new File(currentPath).listFiles() == null)
			currentPath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		this.loadDirectory(currentPath);
    }
}

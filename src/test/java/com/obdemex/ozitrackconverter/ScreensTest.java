/*
 * Works the real screens under Robolectric. main builds MainActivity through its whole start-up,
 * and open clicks a button and starts the screen named by the Intent it produces. The browser is
 * then driven through its list and its Up and Convert buttons. Conversions started from the
 * screens finish in the background, so await polls while idling the main looper until the result
 * dialog or the share chooser appears. lastFolder points the browser at the test folder through
 * SharedPreferences, and options resets the static switches that the screens read and write.
 */
package com.obdemex.ozitrackconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens, started and clicked as a person would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void options() {
		MainActivity.filterTracks = false;
		MainActivity.thinRoutes = true;
	}

	static void idle() {
		// Runs the main looper's queued and delayed tasks for 100 ms of virtual time, so posted
		// spinner callbacks and dialogs take effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds in all, give the background work real time
		// and the main looper a turn each round. The final assertion fails if done never became
		// true.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static MainActivity main() {
		// setup runs create, start and resume, so the start-up permission request and the spinners
		// are already in place.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks the button and starts the screen that it asks for. */
	static <T extends Activity> T open(Activity from, Button button, Class<T> screen) {
		button.performClick();
		// getNextStartedActivity removes the Intent it returns, so each click's Intent is taken
		// exactly once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The screen is built with that Intent, so any extras the button set reach it.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The names that the browser lists, in its own order. */
	static List<String> listed(FileBrowser browser) {
		List<String> names = new ArrayList<>();
		Adapter adapter = browser.fileList.getAdapter();
		// Folders appear with a trailing slash, as sub/ shows.
		for (int i = 0; i < adapter.getCount(); i++) names.add((String) adapter.getItem(i));
		return names;
	}

	static List<String> sorted(List<String> names) {
		// A null comparator sorts in place by natural order.
		names.sort(null);
		return names;
	}

	/** dir, holding a.plt, set as the browser's last folder. */
	File lastFolder(File dir) throws IOException {
		java.nio.file.Files.write(new File(dir, "a.plt").toPath(), ConversionTest.plt(
				"52.5,13.4,0,0,0,,", "52.501,13.401,0,0,0,,", "52.502,13.402,0,0,0,,").getBytes());
		// The browser opens at LastPath, and commit writes it at once, before any screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("OziTrackConverter", 0).edit()
				.putString("LastPath", dir.getPath()).commit();
		return dir;
	}

	@Test
	public void startShowsFormatsAndTrackControlsAndAsksForStorage() {
		MainActivity main = main();
		assertEquals(4, main.inputFormatAdapter.getCount());
		assertEquals(5, main.outputFormatAdapter.getCount());
		// With the default formats the output is a track, so the divisor field shows while the
		// route point count and its checkbox stay hidden.
		assertEquals(View.VISIBLE, main.timesEdit.getVisibility());
		assertEquals(View.GONE, main.pointsEdit.getVisibility());
		assertEquals(View.GONE, main.filterRoutesCheckBox.getVisibility());
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void formatsAndFiltersSwitchTheControlsAndComeBack() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Choosing the second input format takes the GPX extension out of the output list, and
		// idle lets the spinner's selection callback run.
		main.inputFormatSpinner.setSelection(1);
		idle();
		assertFalse(main.outputFormatNames.contains(main.getString(R.string.gpx_ext)));
		assertTrue(main.outputFormatNames.contains(main.getString(R.string.plt_ext)));
		// Output position 3 swaps the divisor field for the point count.
		main.outputFormatSpinner.setSelection(3);
		idle();
		assertEquals(View.VISIBLE, main.pointsEdit.getVisibility());
		assertEquals(View.GONE, main.timesEdit.getVisibility());
		assertTrue(main.pointsEdit.isEnabled());
		main.filterRoutesCheckBox.performClick();
		assertFalse(main.pointsEdit.isEnabled());
		assertFalse(main.timesEdit.isEnabled());
		main.filterTracksCheckBox.performClick();
		assertTrue(main.timesEdit.isEnabled());
		// After the first screen is destroyed, a new one restores both spinner positions and the
		// route controls.
		controller.pause().stop().destroy();
		MainActivity again = main();
		idle();
		assertEquals(1, again.inputFormatSpinner.getSelectedItemPosition());
		assertEquals(3, again.outputFormatSpinner.getSelectedItemPosition());
		assertEquals(View.VISIBLE, again.pointsEdit.getVisibility());
	}

	@Test
	public void browserListsFoldersAndSourceFilesEntersAndGoesUp() throws IOException {
		File dir = lastFolder(folder.getRoot());
		// b.gpx must stay out of the list, unlike a.plt and the folder sub/.
		new File(dir, "b.gpx").createNewFile();
		new File(dir, "sub").mkdir();
		new File(dir, "sub/c.plt").createNewFile();
		MainActivity main = main();
		FileBrowser browser = open(main, main.selectFileButton, FileBrowser.class);
		assertEquals(Arrays.asList("a.plt", "sub/"), sorted(listed(browser)));
		browser.fileList.performItemClick(null, listed(browser).indexOf("sub/"), 0);
		assertEquals(Arrays.asList("c.plt"), listed(browser));
		browser.upButton.performClick();
		assertEquals(Arrays.asList("a.plt", "sub/"), sorted(listed(browser)));
		// Convert with no file tapped shows no dialog and writes nothing, so the folder still
		// holds only its three entries.
		browser.convertButton.performClick();
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, dir.list().length);
	}

	/** Opens the browser by Select file or Share, taps a.plt in dir, its last folder, and converts. */
	FileBrowser convertFirstFile(File dir, boolean share) throws IOException {
		lastFolder(dir);
		MainActivity main = main();
		// SelectConvertShare is used as a FileBrowser, through the same list and Convert button.
		FileBrowser browser = share ? open(main, main.shareFileButton, SelectConvertShare.class)
				: open(main, main.selectFileButton, FileBrowser.class);
		browser.fileList.performItemClick(null, 0, 0);
		browser.convertButton.performClick();
		return browser;
	}

	static void awaitResultDialog() throws InterruptedException {
		// A ProgressDialog shows during the conversion, so only a later dialog that is not a
		// progress dialog marks the result.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	@Test
	public void convertWritesTheOutputBesideAndShowsItsPath() throws Exception {
		convertFirstFile(folder.getRoot(), false);
		awaitResultDialog();
		File out = new File(folder.getRoot(), "a.gpx");
		assertTrue(out.exists());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(out.getAbsolutePath(), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void convertOnAFolderEntersItAndConvertsNothingUntilAFileIsTapped() throws Exception {
		// x holds only a.plt, so this conversion writes x/a.gpx.
		FileBrowser browser = convertFirstFile(folder.newFolder("x"), false);
		awaitResultDialog();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		browser.upButton.performClick();
		// The tap on x/, at the converted file's place, only selects it; Convert then enters it.
		browser.fileList.performItemClick(null, 0, 0);
		browser.convertButton.performClick();
		// Inside x only a.plt is listed, and the a.gpx just written there does not show.
		assertEquals(Arrays.asList("a.plt"), listed(browser));
		// Nothing is tapped inside x, so this Convert starts no conversion and the latest dialog
		// is still the earlier result.
		browser.convertButton.performClick();
		idle();
		assertSame(done, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void emptyNumberFieldsTakeTheirDefaults() {
		MainActivity.reduceTimes = 0;
		MainActivity.pointsNumber = 0;
		MainActivity main = main();
		// With the statics at 0 and both fields empty, opening either browser reads the fields and
		// falls back to 2 and 50.
		main.timesEdit.setText("");
		main.pointsEdit.setText("");
		open(main, main.selectFileButton, FileBrowser.class);
		open(main, main.shareFileButton, SelectConvertShare.class);
		assertEquals(2, MainActivity.reduceTimes);
		assertEquals(50, MainActivity.pointsNumber);
	}

	@Test
	public void shareConvertsThenOffersTheOutputThroughTheFileProvider() throws Exception {
		FileBrowser browser = convertFirstFile(folder.getRoot(), true);
		// Started screens are kept newest first, the permission request of the main screen below.
		await(() -> shadowOf(browser).peekNextStartedActivity() != null && Intent.ACTION_CHOOSER
				.equals(shadowOf(browser).peekNextStartedActivity().getAction()));
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		// The chooser wraps the send Intent, which carries the output as a content Uri rather than
		// a file path.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.example.ozitrackconverter.fileprovider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith(new File(folder.getRoot(), "a.gpx").getAbsolutePath()));
	}

	@Test
	public void aboutShowsVersionMailsReviewsAndCloses() {
		MainActivity main = main();
		About about = open(main, main.aboutButton, About.class);
		assertEquals("OziTrackConverter 1.0", about.appNameLabel.getText().toString());
		about.emailButton.performClick();
		// The mail Intent is wrapped in a chooser, just as the share Intent is.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList("author@example.com"),
				Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		about.reviewButton.performClick();
		assertEquals("market://details?id=com.example.ozitrackconverter",
				shadowOf(about).getNextStartedActivity().getDataString());
		// Close finishes the screen, and the second About shows that the Back key does too.
		about.closeButton.performClick();
		assertTrue(about.isFinishing());
		About back = Robolectric.buildActivity(About.class).setup().get();
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
	}

	@Test
	public void refusedStorageShowsTheToast() {
		MainActivity main = main();
		// A denied storage result for request code 112 shows the toast.
		main.onRequestPermissionsResult(112, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("The app has not enough permissions", ShadowToast.getTextOfLatestToast());
	}
}

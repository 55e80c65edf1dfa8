/*
 * Runs each source-to-target conversion end to end without the screens. Every test writes an input
 * into a temporary folder, sets the static format and filter options on MainActivity, calls
 * FileBrowser.convert through the convert helper, and then checks the written output as text. The
 * gpx, plt and straightPlt builders make the inputs, and read and count check the results. The
 * options are static fields that every conversion reads, so options resets them before each test,
 * and tests that change them rely on that reset.
 */
package com.obdemex.ozitrackconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each conversion that the main screen offers, through FileBrowser.convert. */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
	/**
	 * Each test gets a fresh root folder, so outputs written beside the inputs, such as a.gpx,
	 * cannot leak into the next test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void options() {
		MainActivity.filterTracks = false;
		MainActivity.reduceTimes = 2;
		MainActivity.thinRoutes = true;
		MainActivity.pointsNumber = 50;
	}

	/** Two segments of three points on one line, a waypoint, and each form of trkpt. */
	static String gpx() {
		// Point k lies at lat 52.50k and lon 13.40k, with elevation 100+k and a time k minutes
		// past ten, so k=3 gives 52.503, 13.403 and 103.
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx>\n"
				+ "<wpt lat=\"52.52\" lon=\"13.405\">\n<name>Gate</name>\n</wpt>\n"
				+ "<trk>\n<name>Walk</name>\n<trkseg>\n");
		for (int k = 0; k < 6; k++) {
			// Closing and reopening trkseg before k=3 makes points 3 to 5 the second segment.
			if (k == 3) s.append("</trkseg>\n<trkseg>\n");
			String at = "<trkpt lat=\"52.50" + k + "\" lon=\"13.40" + k + "\"";
			String body = "<ele>" + (100 + k) + "</ele><time>2024-05-01T10:0" + k + ":00Z</time>";
			// k=5 is self-closing with no ele or time, odd k keep ele and time on the trkpt line,
			// and even k spread them over lines, so the reader must handle all three forms.
			if (k == 5) s.append(at + "/>\n");
			else if (k % 2 == 1) s.append(at + ">" + body + "</trkpt>\n");
			else s.append(at + ">\n" + body.replace("</ele>", "</ele>\n") + "\n</trkpt>\n");
		}
		return s.append("</trkseg>\n</trk>\n</gpx>\n").toString();
	}

	static String plt(String... points) {
		// Four fixed header lines declaring altitude in feet, then a track line, then the point
		// count and one point per line.
		return "OziExplorer Track Point File Version 2.1\nWGS 84\nAltitude is in Feet\nReserved 3\n"
				+ "0,2,255,Walk,0,0,2,8421376\n" + points.length + "\n" + String.join("\n", points) + "\n";
	}

	/** n points on a straight line, 0.0001 degrees apart. */
	static String straightPlt(int n) {
		String[] points = new String[n];
		for (int i = 0; i < n; i++)
			points[i] = String.format(java.util.Locale.ROOT, "52.5,%.4f,0,0,0,,", 13 + i / 10000.0);
		return plt(points);
	}

	File write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static int count(String text, String part) {
		// The limit -1 keeps trailing empty strings, so a match at the very end still counts:
		// "a,b," split on "," gives a, b and an empty string, which is a count of 2. Pattern.quote
		// makes part literal.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	static File convert(File input, int source, int target) {
		// The formats are static fields that convert reads, so they must be set before it is
		// called.
		MainActivity.sourceFormat = source;
		MainActivity.targetFormat = target;
		// The browser is created directly rather than started as a screen, and only selectedPath
		// is set. The tests read outputFile straight after, so the file is complete by the time
		// convert returns here.
		FileBrowser browser = new FileBrowser();
		browser.selectedPath = input.getAbsolutePath();
		browser.convert();
		return browser.converter.outputFile;
	}

	@Test
	public void pltIsReadWithDecimalCommasAndWrittenAsGpx() throws IOException {
		// The third point uses decimal commas in every field, so a plain split on commas gives too
		// many columns. It must still read as 52.502, 13.402, segment flag 1 and 656.167984 feet.
		File out = convert(write("a.plt", plt("52.5000000,13.4000000,0,328.08,45413.5,,",
				"52.5010000,13.4010000,0,328.08,45413.5006944,,",
				"52,5020000,13,4020000,1,656,167984,45413,5013889,,")), MainActivity.OZI_PLT, MainActivity.GPX);
		String gpx = read(out);
		// The output takes the input's base name with the target extension and is written in the
		// same folder.
		assertEquals(new File(folder.getRoot(), "a.gpx"), out);
		assertEquals(3, count(gpx, "<trkpt "));
		// Flag 1 on the third point starts a second segment, which is written as its own trk named
		// after the file with ", Section 2".
		assertEquals(2, count(gpx, "<trk>"));
		assertTrue(gpx.contains("<name>a, Section 2</name>"));
		assertTrue(gpx.contains("<time>2024-05-01T12:00:00Z</time>"));
		// 656.167984 feet comes out as 200 metres, written with six decimals.
		assertTrue(gpx.contains("<trkpt lat=\"52.502\" lon=\"13.402\">\n<ele>200.000000</ele>"));
	}

	@Test
	public void gpxSegmentsAndPointFormsAreReadAndWrittenAsPlt() throws IOException {
		// A locale with decimal commas must not change the columns.
		Locale locale = Locale.getDefault();
		// The German locale uses a decimal comma, which would break the comma-separated columns if
		// numbers were formatted with the default locale. The finally block restores the default
		// so that later tests are not affected.
		Locale.setDefault(Locale.GERMANY);
		File out;
		try {
			out = convert(write("a.gpx", gpx()), MainActivity.GPX, MainActivity.OZI_PLT);
		} finally {
			Locale.setDefault(locale);
		}
		String[] lines = read(out).split("\n");
		// Four header lines, the track line, the count and six points make 12 lines, with the
		// points starting at index 6.
		assertEquals(12, lines.length);
		// Point 0 has flag 1 as a segment start, 100 m becomes 328.080000 feet, and 10:00 becomes
		// the day fraction 10/24 = 0.416667 after the whole day count.
		assertEquals("52.5,13.4,1,328.080000,45413.416667,,", lines[6]);
		// Point 1 continues the segment with flag 0: 101 × 3.2808 gives 331.360800, and 10:01
		// gives 601/1440 = 0.417361.
		assertEquals("52.501,13.401,0,331.360800,45413.417361,,", lines[7]);
		// Point 3 opens the second trkseg, so its flag is 1, and 10:03 gives 603/1440 = 0.418750.
		assertEquals("52.503,13.403,1,337.922400,45413.418750,,", lines[9]);
		// The self-closing point has no ele or time, so both are written as zero.
		assertEquals("52.505,13.405,0,0.000000,0.0000000,,", lines[11]);
	}

	@Test
	public void gpxTimesInTheNoonHourKeepTheirHour() throws IOException {
		File out = convert(write("a.gpx", gpx().replace("T10:", "T12:")), MainActivity.GPX, MainActivity.OZI_PLT);
		// A time of 12:00 must give the day fraction .500000, so the hour 12 is kept as 12/24.
		assertEquals("52.5,13.4,1,328.080000,45413.500000,,", read(out).split("\n")[6]);
	}

	@Test
	public void kmlLineStringGxTrackAndLookAtAreReadWithWaypointsWrittenFirst() throws IOException {
		// Gate has only a LookAt, which is read as a waypoint. Line holds lon,lat,alt triples and
		// Drive holds space-separated gx:coord values, three points each.
		String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml>\n<Document>\n"
				+ "<Placemark>\n<name>Gate</name>\n<LookAt>\n<longitude>13.405</longitude>\n"
				+ "<latitude>52.52</latitude>\n<altitude>0</altitude>\n</LookAt>\n</Placemark>\n"
				+ "<Placemark>\n<name>Line</name>\n<LineString>\n<coordinates>\n13.4,52.5,100\n"
				+ "13.401,52.501,101\n13.402,52.502,102\n</coordinates>\n</LineString>\n</Placemark>\n"
				+ "<Placemark>\n<name>Drive</name>\n<gx:Track>\n<gx:coord>13.41 52.51 50</gx:coord>\n"
				+ "<gx:coord>13.411 52.511 51</gx:coord>\n<gx:coord>13.412 52.512 52</gx:coord>\n"
				+ "</gx:Track>\n</Placemark>\n</Document>\n</kml>\n";
		String gpx = read(convert(write("a.kml", kml), MainActivity.GOOGLE_KML, MainActivity.GPX));
		assertEquals(6, count(gpx, "<trkpt "));
		// KML puts longitude first, and the GPX swaps the values into the lat and lon attributes.
		assertTrue(gpx.indexOf("<wpt lat=\"52.52\" lon=\"13.405\">\n\t<name>Gate</name>") > 0);
		assertTrue(gpx.indexOf("<wpt ") < gpx.indexOf("<trk>"));
		// The gx:Track becomes the second segment and takes its placemark's name with ", Section
		// 2".
		assertTrue(gpx.contains("<name>Drive, Section 2</name>"));
		assertTrue(gpx.contains("<trkpt lat=\"52.511\" lon=\"13.411\">\n<ele>51.000000</ele>"));
	}

	@Test
	public void kmlHasOnePlacemarkPerSegmentAndEachPointOnce() throws IOException {
		String kml = read(convert(write("a.gpx", gpx()), MainActivity.GPX, MainActivity.GOOGLE_KML));
		// There is one placemark for the Gate waypoint and one for each of the two segments.
		assertEquals(3, count(kml, "<Placemark>"));
		assertTrue(kml.contains("<name>Gate</name>"));
		assertTrue(kml.contains("<name>a, Section 2</name>"));
		assertEquals(6, count(kml, "\t\t13.4"));
		// Point k=2 is written once as lon,lat,ele with ele 102.0, so no point is repeated.
		assertEquals(1, count(kml, "\t\t13.402,52.502,102.0\n"));
	}

	@Test
	public void kmzHoldsTheKmlAndReadsBackWithItsSegments() throws IOException {
		File kmz = convert(write("a.gpx", gpx()), MainActivity.GPX, MainActivity.GOOGLE_KMZ);
		assertEquals(new File(folder.getRoot(), "a.kmz"), kmz);
		// The KMZ replaces the KML, so no a.kml is left beside a.kmz.
		assertFalse(new File(folder.getRoot(), "a.kml").exists());
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(kmz))) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("a.kml", entry.getName());
		}
		// Reading the archive back gives both segments and all six points, again without leaving
		// an extracted a.kml behind.
		String gpx = read(convert(kmz, MainActivity.GOOGLE_KMZ, MainActivity.GPX));
		assertEquals(6, count(gpx, "<trkpt "));
		assertEquals(2, count(gpx, "<trk>"));
		assertFalse(new File(folder.getRoot(), "a.kml").exists());
		File inFolder = new File(folder.getRoot(), "b.kmz");
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(kmz));
				ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(inFolder))) {
			zip.getNextEntry();
			// The same KML is copied byte for byte into an entry inside a subfolder, to show that
			// it is still found away from the archive root.
			out.putNextEntry(new ZipEntry("doc/b.kml"));
			zip.transferTo(out);
		}
		assertEquals(6, count(read(convert(inFolder, MainActivity.GOOGLE_KMZ, MainActivity.GPX)), "<trkpt "));
	}

	@Test
	public void oziRouteAndWaypointsShareTheirNumbers() throws IOException {
		// The Ozi route target returns the waypoint file a.wpt and writes a.rte beside it.
		File wpt = convert(write("a.gpx", gpx()), MainActivity.GPX, MainActivity.GPX_ROUTE);
		assertEquals(new File(folder.getRoot(), "a.wpt"), wpt);
		String rte = read(new File(folder.getRoot(), "a.rte"));
		assertEquals(6, count(rte, "\nW,  1,"));
		// The fourth point, k=3, is numbered 4 in route 1, and the same number starts its line in
		// a.wpt, which ties the two files together.
		assertTrue(rte.contains("\nW,  1,4,4,4,52.503,13.403,,"));
		String waypoints = read(wpt);
		assertEquals(6, count(waypoints, ",,  0, 0, 3,"));
		assertTrue(waypoints.contains("\n4,4,52.503,13.403,,"));
	}

	@Test
	public void gpxRouteNumbersWaypointsAndRoutePoints() throws IOException {
		File out = convert(write("a.gpx", gpx()), MainActivity.GPX, MainActivity.GPX_SPLIT_ROUTE);
		assertEquals(new File(folder.getRoot(), "a_route.gpx"), out);
		String gpx = read(out);
		assertEquals(6, count(gpx, "<wpt "));
		assertEquals(6, count(gpx, "<rtept "));
		assertEquals(2, count(gpx, "<rte>"));
		// Numbering runs on across the two rte segments with three digits, so the sixth point is
		// Point 006.
		assertEquals(2, count(gpx, "<name>Point 006</name>"));
	}

	@Test
	public void tracksAreFilteredByTheDivisorOrHalvedAbove20000Points() throws IOException {
		File small = write("a.plt", straightPlt(40));
		assertEquals(40, count(read(convert(small, MainActivity.OZI_PLT, MainActivity.GPX)), "<trkpt "));
		MainActivity.filterTracks = true;
		MainActivity.reduceTimes = 4;
		// Only point lines start with "52.5,". A divisor of 4 asks 40 points down to 10.
		int filtered = count(read(convert(small, MainActivity.OZI_PLT, MainActivity.OZI_PLT)), "\n52.5,");
		assertTrue(filtered >= 2 && filtered <= 10);
		// 5 / 4 asks for one point; the two end points stay.
		assertEquals(2, count(read(convert(write("c.plt", straightPlt(5)), MainActivity.OZI_PLT,
				MainActivity.OZI_PLT)), "\n52.5,"));
		MainActivity.filterTracks = false;
		// Filtering is off, yet a track above 20000 points is still cut to at most half, so 20001
		// points leave no more than 10000.
		int large = count(read(convert(write("b.plt", straightPlt(20001)), MainActivity.OZI_PLT,
				MainActivity.OZI_PLT)), "\n52.5,");
		assertTrue(large >= 2 && large <= 10000);
	}

	@Test
	public void routesAreThinnedToThePointsNumberUnlessKeptWhole() throws IOException {
		File track = write("a.plt", straightPlt(40));
		MainActivity.pointsNumber = 5;
		int thinned = count(read(convert(track, MainActivity.OZI_PLT, MainActivity.GPX_SPLIT_ROUTE)), "<rtept ");
		assertTrue(thinned >= 2 && thinned <= 5);
		MainActivity.pointsNumber = 1;
		// A limit of 1 still keeps the two end points.
		assertEquals(2, count(read(convert(track, MainActivity.OZI_PLT, MainActivity.GPX_SPLIT_ROUTE)), "<rtept "));
		MainActivity.thinRoutes = false;
		assertEquals(40, count(read(convert(track, MainActivity.OZI_PLT, MainActivity.GPX_SPLIT_ROUTE)), "<rtept "));
	}

	@Test
	public void readingDropsAStraySegmentStartAndASpike() throws IOException {
		// The first point sits at 52.51 while the rest run along 52.5, and the fourth point jumps
		// to 52.51 and back.
		String gpx = read(convert(write("a.plt", plt("52.51,13.400,0,0,0,,", "52.5,13.401,0,0,0,,",
				"52.5,13.402,0,0,0,,", "52.51,13.403,0,0,0,,", "52.5,13.404,0,0,0,,",
				"52.5,13.405,0,0,0,,")), MainActivity.OZI_PLT, MainActivity.GPX));
		// Both the stray start and the spike are dropped, leaving 4 of the 6 points in a single
		// trk.
		assertEquals(4, count(gpx, "<trkpt "));
		assertEquals(1, count(gpx, "<trk>"));
		assertFalse(gpx.contains("lat=\"52.51\""));
		// Two spikes side by side both go.
		gpx = read(convert(write("b.plt", plt("52.5,13.400,0,0,0,,", "52.5,13.402,0,0,0,,",
				"52.5,13.404,0,0,0,,", "52.51,13.406,0,0,0,,", "52.49,13.408,0,0,0,,",
				"52.5,13.410,0,0,0,,", "52.5,13.412,0,0,0,,")), MainActivity.OZI_PLT, MainActivity.GPX));
		// 7 points minus the 52.51 and 52.49 points leaves 5.
		assertEquals(5, count(gpx, "<trkpt "));
	}
}

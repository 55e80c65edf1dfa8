/*
 * Reads GPS tracks and waypoints from GPX, KML, KMZ and PLT text, and writes them out as GPX
 * tracks or routes, KML, KMZ, PLT, or .rte and .wpt text files. The reader methods find data by
 * indexOf string searches, not an XML parser. Each reader clears the shared trackPoints and
 * waypoints lists and fills them again, and the KML and PLT readers then run simplify on the
 * result. Writers read those lists, the route writers after thinning them in place, so a read must
 * come first; most writers record the file they produce in outputFile. A point with segmentStart 1
 * begins a segment, and the GPX and KML writers open a new trk, rte or Placemark at each such
 * point.
 */
package com.obdemex.ozitrackconverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class TrackConverter {
    /**
     * Points in file order. segmentStart 1 marks the first point of a segment, and the thinning
     * passes set deleted just before removing those points from this list.
     */
    private ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
    /**
     * Points kept apart from the track: GPX wpt elements and KML Point or LookAt placemarks. x
     * holds latitude and y longitude, the pairing every parser and writer here uses.
     */
    private ArrayList<XyPoint> waypoints = new ArrayList<XyPoint>();
    String trackName = "";
    /**
     * Cleared by each reader and set by readKml to the name of a placemark holding a line or
     * gx:Track; writeGpx and routeHeader use it in place of the file basename when it is not
     * empty.
     */
    String routeName = "";
    /**
     * Handshake between readGpx and parseTrackPoint: readGpx sets it on seeing <trk> or <trkseg>,
     * and the next parsed point takes segmentStart 1 and resets it, so each such tag marks one
     * point.
     */
    boolean newSegment = false;
    /**
     * Formats times for GPX output; it is set to UTC below so that the literal Z matches the
     * written time.
     */
    private final static SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Reads times ending in a numeric offset such as +0200.
     */
    private final static SimpleDateFormat offsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Reads times ending in a literal Z, in UTC as set below.
     */
    private final static SimpleDateFormat zuluFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Third parse attempt, for fractional seconds followed by a numeric offset; it keeps the
     * default time zone, and the parsed offset decides the instant.
     */
    private final static SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    static {
        // Without these two calls the literal 'Z' patterns would read and write times in the
        // default zone. The formats are static, so every converter instance shares them.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        zuluFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The file most recently written. writeKmz leaves it on the .kmz and writeRouteAndWaypoints on
     * the .wpt; writeRouteGpx never sets it, so writeSplitRouteGpx sets it before calling.
     */
    File outputFile = null;

    /**
     * Writes basename.kml beside the input, where basename drops only the last extension, so
     * a.b.gpx gives a.b.kml. Waypoints go in a Points folder; track points go in a Tracks folder
     * as one LineString placemark per segment. Text is written piece by piece through a UTF-8
     * writer as each placemark opens.
     */
    void writeKml(String filename) {
        File f = new File(filename);
        String[] parts = f.getName().split("\\.");
        String ext = parts[parts.length - 1];
        String basename = f.getName();
        // lastIndexOf(ext) - 1 lands on the dot before the extension: for trip.gpx, gpx starts at
        // index 5, so the name is cut to trip. The name must contain a dot, since with none the
        // end index is -1.
        basename = basename.substring(0, basename.lastIndexOf(ext) - 1);
        try {
            outputFile = new File(f.getParent(), basename + ".kml");
            FileOutputStream fout = new FileOutputStream(outputFile);
            OutputStreamWriter osw = new OutputStreamWriter(fout, "utf8");
            String output = "";
            output += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n";
            output += "<kml>";
            output += "\n";
            output += "<Folder>";
            output += "\n";
            output += "<name>";
            output += "OziTrackConverter";
            output += "</name>";
            osw.write(output + "\n");
            output = "";
            // The Points folder is written only when waypoints exist, each one turned into a Point
            // placemark by placemarkXml.
            if (waypoints.size() > 0) {
                output = "";
                output += "\t<Folder>" + "\n";
                output += "\t<name>Points</name>";
                osw.write(output + "\n");
                for (int i = 0; i < waypoints.size(); i++) {
                    osw.write(placemarkXml(waypoints.get(i)));
                }
                output = "";
                output += "\t</Folder>";
                osw.write(output);
                output = "";
            }
            // With two points or fewer no Tracks folder is written, so only the waypoints reach
            // the KML.
            if (trackPoints.size() > 2) {
                output = "";
                output += "\t<Folder>" + "\n";
                output += "\t<name>Tracks</name>" + "\n";
                if (trackName.length() != 0) {
                    // Only & is escaped, so the track name and path must hold no other XML special
                    // characters.
                    String description = trackName + " Track imported from:" + filename;
                    output += "<description>";
                    output += description.replace("&", "&amp;");
                    output += "</description>";
                    output += "\n";
                }
                osw.write(output);
                // firstTime separates the first segment head, which only opens a placemark, from
                // later heads, which also close the one before.
                boolean firstTime = true;
                int segmentCount = 0;
                output = "";
                for (int i = 0; i < trackPoints.size(); i++) {
                    // segmentCount goes 0, 1, 2 as heads appear, so the second segment's placemark
                    // is named basename plus ', Section 2' and reuses the style the first one
                    // defines.
                    if (trackPoints.get(i).segmentStart == 1) {
                        if (firstTime) {
                            output = output + kmlPlacemarkHeader(basename, segmentCount);
                            output += "\n";
                            firstTime = false;
                        } else {
                            output += "\n";
                            output = output + kmlLineFooter(basename);
                            output = output + kmlPlacemarkHeader(basename, segmentCount);
                        }
                        segmentCount++;
                    }
                    // Writes the pending header text, empty for points inside a segment, before
                    // the point so that the coordinates fall inside the open coordinates element.
                    osw.write(output);
                    output = "";
                    // KML tuples are longitude, latitude, elevation, one per line.
                    output += String.format("\t\t%s,%s,%s\n",
                            Double.toString(trackPoints.get(i).longitude).replace(',', '.'),
                            Double.toString(trackPoints.get(i).latitude).replace(',', '.'),
                            Double.toString(trackPoints.get(i).elevation).replace(',', '.'));
                    osw.write(output);
                    output = "";
                }
                // Closes the last segment's placemark and the Tracks folder; these are buffered
                // and written together with the outer closing tags below.
                output += kmlLineFooter(basename);
                output += "\t</Folder>";
                output += "\n";
            }
            output += "</Folder>";
            output += "\n";
            output += "</kml>";
            osw.write(output + "\n");
            // Closing flushes the writer; an IOException anywhere above only prints its stack
            // trace and the method returns.
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the KML through writeKml, packs it into basename.kmz with FileCompressor and deletes
     * the KML, so the .kmz remains and outputFile ends on it.
     */
    void writeKmz(String filename) {
        writeKml(filename);
        File f = new File(filename);
        String[] parts = f.getName().split("\\.");
        String basename = f.getName();
        // Must cut the name exactly as writeKml does, or kmlFile would not name the file just
        // written.
        basename = basename.substring(0, basename.lastIndexOf(parts[parts.length - 1]) - 1);
        File kmlFile = new File(f.getParent(), basename + ".kml");
        outputFile = new File(f.getParent(), basename + ".kmz");

        String[] list = {kmlFile.getAbsolutePath()};
        FileCompressor fc = new FileCompressor(list, outputFile.getAbsolutePath());
        fc.compress();
        kmlFile.delete();
    }

    void writePlt(String filename) {
        File f = new File(filename);
        String[] parts = f.getName().split("\\.");
        String basename = f.getName();
        basename = basename.substring(0, basename.lastIndexOf(parts[parts.length - 1]) - 1);
        try {
            outputFile = new File(f.getParent(), basename + ".plt");
            FileOutputStream fout = new FileOutputStream(outputFile);
            OutputStreamWriter osw = new OutputStreamWriter(fout, "utf8");
            String output = "OziExplorer Track Point File Version 2.1";
            output += "\n";
            output += "WGS 84";
            output += "\n";
            output += "Altitude is in Feet";
            output += "\n";
            output += "Reserved 3";
            output += "\n";
            // The track name becomes the fourth field of this line, which readPlt reads back with
            // csvField(line, 4); with no trackName the file basename is used.
            output += "0,4,16711935,";
            if (trackName.length() != 0) {
                String name = trackName;
                // Commas in the name would shift the fields after it, so they become spaces; the
                // double-space replace runs once, so three spaces in a row leave two.
                name = name.replace(',', ' ');
                name = name.replace("  ", " ");
                output += name;
            } else {
                output += basename;
            }
            output += ",0,0,0,16711935";
            output += "\n";
            output += "999";
            osw.write(output + "\n");

            // Each line is latitude, longitude, the segment flag, elevation in feet, a day number,
            // and two empty fields.
            for (int i = 0; i < trackPoints.size(); i++) {
                String lon = Double.toString(trackPoints.get(i).longitude).replace(',', '.');
                output = "";
                output += String.format("%s,%s", Double.toString(trackPoints.get(i).latitude).replace(',', '.'), lon);
                output += ",";
                output += String.format("%d", trackPoints.get(i).segmentStart);
                output += ",";
                // Metres to feet: 100 m gives 328.080000. %f follows the default locale, so a
                // decimal comma is turned back into a point.
                output += String.format("%f", trackPoints.get(i).elevation * 3.2808).replace(',', '.');
                if (trackPoints.get(i).time != null) {
                    output += ",";
                    // The day number comes from OleDates.fromDate; points without time get
                    // 0.0000000 in its place.
                    output += String.format("%f", OleDates.fromDate(trackPoints.get(i).time)).replace(',', '.');
                    output += ",,";
                } else {
                    output += ",0.0000000,,";
                }
                osw.write(output + "\n");
            }
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a route to filename as given, with no change of extension, using the track points
     * rather than the waypoints. The route name is trackName with commas turned into spaces,
     * written even when empty.
     */
    void writeOziRoute(String filename) {
        int n = 0;
        try {
            outputFile = new File(filename);
            FileOutputStream fout = new FileOutputStream(outputFile);
            OutputStreamWriter osw = new OutputStreamWriter(fout, "utf8");
            String output = "OziExplorer Route File Version 1.0";
            output += "\n";
            output += "WGS 84";
            output += "\n";
            output += "Reserved 1";
            output += "\n";
            output += "Reserved 2";
            output += "\n";
            output += "R,  0,R0              ,,255";
            output += "\n";
            output += "R,  1,";
            String name = trackName;
            name = name.replace(',', ' ');
            name = name.replace("  ", " ");
            output += name;
            output += ",Generated by OziTrackConverter,16711680";
            osw.write(output + "\n");


            // Points are numbered from 1 in list order, so thinning before this call changes which
            // point gets which number.
            for (int i = 0; i < trackPoints.size(); i++) {
                n++;
                // number holds the running number and a comma, repeated in three columns; the
                // third point starts "W,  1,3,3,3," before its coordinates.
                String number = String.format("%d", n) + ",";
                output = "W,  1," + number;
                output += number;
                output += number;
                String lon = Double.toString(trackPoints.get(i).longitude).replace(',', '.');
                output += String.format("%s,%s", Double.toString(trackPoints.get(i).latitude).replace(',', '.'), lon);
                // The fields after the coordinates are the same fixed text for every point.
                output += ",,0,1,3,0,65535,,0,0,";
                osw.write(output + "\n");
            }
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the track points, not the waypoints, as a .wpt file: each line holds the running
     * number twice, latitude, longitude, and a fixed tail of fields.
     */
    void writeOziWaypoints(String filename) {
        int n = 0;
        try {
            outputFile = new File(filename);
            FileOutputStream fout = new FileOutputStream(outputFile);
            OutputStreamWriter osw = new OutputStreamWriter(fout, "utf8");
            String output = "OziExplorer Waypoint File Version 1.1";
            output += "\n";
            output += "WGS 84";
            output += "\n";
            output += "Reserved 1";
            output += "\n";
            output += "garmin";
            osw.write(output + "\n");


            for (int i = 0; i < trackPoints.size(); i++) {
                n++;
                String number = String.format("%d", n) + ",";
                output = number;
                output += number;
                String lon = Double.toString(trackPoints.get(i).longitude).replace(',', '.');
                output += String.format("%s,%s", Double.toString(trackPoints.get(i).latitude).replace(',', '.'), lon);
                output += ",,  0, 0, 3,         0,     65535,, 0, 0,    0,   -777, 6, 0,17,0,10.0,2,,,";
                osw.write(output + "\n");
            }
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Straight-line distance in degrees scaled by a million and truncated to int, with longitude
     * and latitude degrees weighted alike: points 0.003 degrees of latitude apart give 3000, the
     * threshold simplify uses.
     */
    int distance(TrackPoint p1, TrackPoint p2) {
        double xI = p1.longitude * 1E6;
        double xJ = p2.longitude * 1E6;
        double yI = p1.latitude * 1E6;
        double yJ = p2.latitude * 1E6;
        double deltaX = xI - xJ;
        double deltaY = yI - yJ;
        return (int) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        //the result is in millionths of a degree

    }

    /**
     * Distance from pi to the line through pj and pk, in millionths of a degree. Example: pj at
     * (0,0), pk at latitude 0.002 and pi at longitude 0.001, latitude 0.001 give a numerator of
     * -2,000,000 and a length of 2000, so 1000.
     */
    int perpendicularDistance(TrackPoint pi, TrackPoint pj, TrackPoint pk) {
        double xI = pi.longitude * 1E6;
        double xJ = pj.longitude * 1E6;
        double xK = pk.longitude * 1E6;
        double yI = pi.latitude * 1E6;
        double yJ = pj.latitude * 1E6;
        double yK = pk.latitude * 1E6;

        double deltaX = xK - xJ;
        double deltaY = yK - yJ;
        double crossJK = xJ * yK;
        double crossKJ = xK * yJ;

        double termX = xI * (yJ - yK);
        double termY = yI * deltaX;

        double crossDiff = crossJK - crossKJ;

        // The sum is twice the signed area of the triangle pj, pk, pi; dividing by the base length
        // pj to pk leaves the height, and the sign only shows the side pi is on, hence the
        // absolute value.
        double numerator = termX + termY + crossDiff;
        double lengthSquared = (deltaX * deltaX) + (deltaY * deltaY);
        double length = Math.sqrt(lengthSquared);

        // When pj and pk coincide the length is 0: a nonzero numerator gives Infinity, which the
        // cast turns into Integer.MAX_VALUE, and 0/0 gives NaN, which casts to 0.
        return (int) Math.abs(numerator / length);


        //1.) create a line through the points pj and pk
        //2.) check to see if pi lies on that line (if it does then return 0)
        //3.) return distance from pi to the line
    }

    /**
     * Parses one trkpt fragment and appends it to trackPoints. Latitude and longitude are the
     * quoted text after lat=" and lon=", with a comma read as a decimal point; a fragment missing
     * either adds no point.
     */
    void parseTrackPoint(String s) {
        TrackPoint tPt = new TrackPoint();
        if (s.length() == 0)
            return;
        String slat = "";
        String slon = "";
        int lati = s.indexOf("<trkpt");
        lati = s.indexOf("lat=\"");
        int loni = s.indexOf("lon=\"");
        int ele = s.indexOf("<ele>");
        int ti = -1;
        if (lati < 0 || loni < 0)
            return;
        lati += 5;
        int endi = s.indexOf("\"", lati);
        loni += 5;
        int endloni = s.indexOf("\"", loni);
        slat = s.substring(lati, endi);
        slon = s.substring(loni, endloni);
        slat = slat.replace(",", ".");
        slon = slon.replace(",", ".");
        tPt.setLatitude(slat);
        tPt.setLongitude(slon);
        // Elevation is the text from just after <ele> up to the next <.
        if (ele > 0) {
            ele = ele + 5;
            int endele = s.indexOf("<", ele);
            String sele = s.substring(ele, endele);
            sele = sele.replace(",", ".");
            tPt.setElevation(sele);
        }
        ti = s.indexOf("<time>");
        if (ti != -1) {
            // Searching from ti + 3 skips the opening tag's own time>, so this finds the one
            // inside </time>; backing up by 2 puts endti on the < of that closing tag.
            int endti = s.indexOf("time>", ti + 3);
            if (endti != -1) {
                ti += 6;
                endti -= 2;

                String t = s.substring(ti, endti);
                Date date = new Date();
                try {
                    // Three formats are tried in turn: numeric offset, literal Z in UTC, then
                    // milliseconds with an offset. The first that parses sets the time; if none
                    // does, time stays as TrackPoint created it.
                    date = offsetFormat.parse(t);
                    tPt.time = date;
                } catch (ParseException ex) {
                    try {
                        date = zuluFormat.parse(t);
                        tPt.time = date;
                    } catch (ParseException ex1) {
                        try {
                            date = millisFormat.parse(t);
                            tPt.time = date;
                        } catch (ParseException ex2) {
                            //no known time format, the point stays without time
                        }
                    }
                }
            }
        }
        // Consumes the flag readGpx set on <trk> or <trkseg>, so only the first point after such a
        // tag starts a segment.
        if (newSegment == true) {
            tPt.segmentStart = 1;
            newSegment = false;
        } else {
            tPt.segmentStart = 0;
        }
        trackPoints.add(tPt);
    }

    /**
     * Parses one wpt fragment into an XyPoint, with latitude in x and longitude in y, and appends
     * it to waypoints. A fragment without lat or lon adds nothing.
     */
    void parseWaypoint(String s) {
        XyPoint xyPt = new XyPoint();
        if (s.length() == 0)
            return;
        String slat = "";
        String slon = "";
        int lati = s.indexOf("lat=\"");
        int loni = s.indexOf("lon=\"");
        int ele = s.indexOf("<ele>");
        int ti = -1;
        if (lati < 0 || loni < 0)
            return;
        lati += 5;
        int endi = s.indexOf("\"", lati);
        loni += 5;
        int endloni = s.indexOf("\"", loni);
        slat = s.substring(lati, endi);
        slon = s.substring(loni, endloni);
        slat = slat.replace(",", ".");
        slon = slon.replace(",", ".");
        xyPt.setX(slat);
        xyPt.setY(slon);
        if (ele > 0) {
            ele = ele + 5;
            int endele = s.indexOf("<", ele);
            String sele = s.substring(ele, endele);
            sele = sele.replace(",", ".");
            xyPt.validateNumber(sele);
        }
        ti = s.indexOf("<time>");
        if (ti != -1) {
            int endti = s.indexOf("time>", ti + 3);
            if (endti != -1) {
                ti += 6;

                String t = s.substring(ti, endti);
                Date date = new Date();
                try {
                    date = offsetFormat.parse(t);
                } catch (ParseException ex) {
                    try {
                        date = zuluFormat.parse(t);
                    } catch (ParseException ex1) {
                        try {
                            date = millisFormat.parse(t);
                        } catch (ParseException ex2) {
                            //no known time format
                        }
                    }
                }
            }
        }
        // The name runs from after <name> to </name>, and desc is cut the same way; entities in
        // either are kept as written.
        int nameTag = s.indexOf("<name>");
        if (nameTag != -1) {
            int endName = s.indexOf("</name>", nameTag + 3);
            if (endName != -1) {
                nameTag += 6;
                xyPt.name = s.substring(nameTag, endName);
            }
        }
        nameTag = s.indexOf("<desc>");
        if (nameTag != -1) {
            int endName = s.indexOf("</desc>", nameTag + 3);
            if (endName != -1) {
                nameTag += 6;
                xyPt.description = s.substring(nameTag, endName);
            }
        }
        waypoints.add(xyPt);
    }

    /**
     * The coordinates text is read as longitude,latitude,altitude, so longitude goes to y and
     * latitude to x. With fewer than three comma-separated values, such as 10,20, no point is
     * added. name and desc are the values readKml collected for this placemark.
     */
    void parsePointPlacemark(String s, String name, String desc) {
        XyPoint xyPt = new XyPoint();
        xyPt.name = name;
        xyPt.description = desc;
        if (s.length() == 0)
            return;
        int startCoords = s.indexOf("<coordinates>");
        int endCoords = s.indexOf("</coordinates>");
        if (startCoords < 0 || endCoords < 0)
            return;
        startCoords = startCoords + 13;
        String[] coords = s.substring(startCoords, endCoords).split(",");
        if (coords.length > 2) {
            xyPt.setY(coords[0]);
            xyPt.setX(coords[1]);
            xyPt.validateNumber(coords[2]);
            waypoints.add(xyPt);
        }
    }

    /**
     * Each value runs from after its tag to the next </; the offsets 10, 11 and 10 are the lengths
     * of <latitude>, <longitude> and <altitude>.
     */
    void parseLookAtPlacemark(String s, String name, String desc) {
        XyPoint xyPt = new XyPoint();
        xyPt.name = name;
        xyPt.description = desc;
        if (s.length() == 0)
            return;
        String slat = "";
        String slon = "";
        int lati = s.indexOf("<latitude>");
        int loni = s.indexOf("<longitude>");
        int ele = s.indexOf("<altitude>");
        if (lati < 0 || loni < 0)
            return;
        lati += 10;
        int endi = s.indexOf("</", lati);
        loni += 11;
        int endloni = s.indexOf("</", loni);
        slat = s.substring(lati, endi);
        slon = s.substring(loni, endloni);
        slat = slat.replace(",", ".");
        slon = slon.replace(",", ".");
        xyPt.setX(slat);
        xyPt.setY(slon);
        if (ele > 0) {
            ele += 10;
            int endele = s.indexOf("</", ele);
            String sele = s.substring(ele, endele);
            sele = sele.replace(",", ".");
            xyPt.validateNumber(sele);
        }
        waypoints.add(xyPt);
    }

    /**
     * Drops stray points in two passes and returns how many remain. At each segment head, a jump
     * of more than 3000 millionths of a degree to the next point drops the head, and a jump
     * between the next two points drops the head and its successor; the first kept point becomes
     * the new head. Then any interior point more than 3000 from the line through its neighbours is
     * dropped.
     */
    int simplify() {
        //find isolated points (first approximation)
        for (int i = 0; i < trackPoints.size() - 2; i++) {
            TrackPoint pi = trackPoints.get(i);
            if (pi.segmentStart == 1) {
                // Example: a head at latitude 0 followed by a point at latitude 0.005 is 5000
                // apart, so the head is dropped and that next point becomes the head.
                if (distance(pi, trackPoints.get(i + 1)) > 3000) {
                    trackPoints.get(i).deleted = true;
                    trackPoints.get(i + 1).segmentStart = 1;
                    // After the first case this skips the promoted point, so it is not tested
                    // again; after the second case the loop lands on the promoted third point,
                    // which is tested as a head in turn.
                    i++;
                } else {
                    TrackPoint pj = trackPoints.get(i + 1);
                    if (distance(pj, trackPoints.get(i + 2)) > 3000) {
                        trackPoints.get(i).deleted = true;
                        trackPoints.get(i + 1).deleted = true;
                        trackPoints.get(i + 2).segmentStart = 1;
                        i++;
                    }
                }

            }
        }

        //rebuild the list
        for (int i = 0; i < trackPoints.size(); i++)
            if (trackPoints.get(i).deleted == true)
                trackPoints.remove(i--);


        //perpendicular distance
        for (int i = 1; i < trackPoints.size() - 1; i++) {
            TrackPoint pi = trackPoints.get(i);
            TrackPoint pj = trackPoints.get(i - 1);
            TrackPoint pk = trackPoints.get(i + 1);
            // Points are only flagged here, so each test uses the original neighbours even when
            // those are flagged too.
            if (perpendicularDistance(pi, pj, pk) > 3000) {
                trackPoints.get(i).deleted = true;
                // A flagged head hands its flag to its successor, so the segment keeps a start.
                if (trackPoints.get(i).segmentStart == 1)
                    trackPoints.get(i + 1).segmentStart = 1;
            }
        }
        // remove(i--) keeps the index on the element that slid into the removed slot.
        for (int i = 0; i < trackPoints.size(); i++)
            if (trackPoints.get(i).deleted == true)
                trackPoints.remove(i--);

        return trackPoints.size();
    }

    /**
     * Unless keepAllPoints is true, thins to at most max points, raising the tolerance 50, 150, 250
     * and so on between passes. It then writes basename_route.gpx, where basename is the text
     * before the first dot; writeRouteGpx cuts at the first dot again and so writes that same file.
     * Thinning keeps the two end points, so a max under 2 ends with those two.
     */
    void writeSplitRouteGpx(String filename, int max, boolean keepAllPoints) {
        int tolerance = 50;
        File f = new File(filename);
        String[] parts = f.getName().split("\\.");
        String basename = parts[0];
        // Set here because writeRouteGpx writes through its own local file and leaves outputFile
        // unchanged.
        outputFile = new File(f.getParent(), basename + "_route.gpx");
        int i = trackPoints.size();
        if (!keepAllPoints) {
            // Ends once a pass leaves max points or fewer, or only the two end points.
            while (i > max && i > 2) {
                i = thinByDistance(tolerance);
                tolerance += 100;
            }
        }
        writeRouteGpx(outputFile.getAbsolutePath());
    }

    /**
     * Thins as writeSplitRouteGpx does (tolerance 50, then 150, 250 and so on until at most max
     * points or just the two ends remain), then writes basename.rte and basename.wpt beside the
     * input, basename being the text before the first dot. Both files list the same thinned track
     * points, and outputFile ends on the .wpt because writeOziWaypoints runs last.
     */
    void writeRouteAndWaypoints(String filename, int max, boolean keepAllPoints) {
        int tolerance = 50;
        File f = new File(filename);
        String[] parts = f.getName().split("\\.");
        String basename = parts[0];
        outputFile = new File(f.getParent(), basename + ".rte");
        File wptFile = new File(f.getParent(), basename + ".wpt");
        int i = trackPoints.size();
        if (!keepAllPoints) {
            while (i > max && i > 2) {
                i = thinByDistance(tolerance);
                tolerance += 100;
            }
        }
        writeOziRoute(outputFile.getAbsolutePath());
        writeOziWaypoints(wptFile.getAbsolutePath());
    }

    /**
     * Reads a GPX file line by line. Each line is scanned for waypoints, then for whole
     * <trk>...</trk> blocks, then for <trkseg> and <trkpt>; elements that run over several lines
     * are joined with the following lines first. trackName is left as it was and no simplify pass
     * runs. An IOException ends reading with whatever was already collected.
     */
    void readGpx(String filename) {
        String line = "";
        newSegment = false;
        try {
            File f = new File(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            trackPoints.clear();
            waypoints.clear();
            routeName = "";
            // A pass may read further lines while joining an element, and lines read that way are
            // not seen again by this loop.
            for (; (line = reader.readLine()) != null; ) {
                boolean done = false;
                int tracki = 0;
                int endi = 0;
                int wpti = 0;
                //get the waypoints
                while (!done) {
                    wpti = line.indexOf("<wpt", wpti);
                    if (wpti != -1) {
                        String wpt = line.toString();
                        // Lines are joined until the current line holds </wpt>; wpt then spans all
                        // of them and line is the last.
                        while (line.indexOf("</wpt>") == -1) {
                            line = reader.readLine();
                            wpt += line;
                        }
                        int endWpt = wpt.indexOf("</wpt>", wpti);
                        if (endWpt != -1) {
                            if (endWpt == -1)
                                endWpt = wpt.length();
                            //the current line is the tail of wpt, continue after this closing tag
                            int nextWpti = endWpt - (wpt.length() - line.length());
                            // wpti + 5 skips <wpt and the space after it; wpti indexes wpt
                            // correctly because wpt begins with the line where it was found.
                            wpt = wpt.substring(wpti + 5, endWpt);
                            parseWaypoint(wpt);
                            wpti = nextWpti;
                        } else
                            done = true;
                    } else
                        done = true;
                }
                done = false;
                //get the tracks
                while (!done) {
                    tracki = line.indexOf("<trk>", tracki);
                    if (tracki != -1) {
                        // Makes the first point parsed after this tag a segment head.
                        newSegment = true;
                        endi = line.indexOf("</trk>", tracki);
                        if (endi != -1) {
                            // The block includes the 6-character </trk>, and every point inside
                            // goes through parseTrackPoints; the search resumes at the closing tag
                            // so later tracks on the same line are found.
                            String trk = line.substring(tracki, endi + 6);
                            parseTrackPoints(trk);
                            tracki = endi;
                        } else {
                            // With no </trk> on this line, the next line is read now, and the
                            // <trkseg> and <trkpt> checks below see that next line rather than the
                            // one holding <trk>.
                            line = reader.readLine();
                            done = true;
                        }
                    } else
                        done = true;
                }
                //if the track tag was broken
                if (line != null) {
                    // <trkseg> starts a new segment inside a track, so its first point becomes a
                    // head too.
                    if (line.indexOf("<trkseg>") != -1)
                        newSegment = true;
                }
                //search for individual points <trkpt
                if (line != null) {
                    if (line.indexOf("<trkpt") != -1) //trkpt
                    {
                        String track = "" + line;
                        // Joins lines until the point closes with </trkpt> or a self-closing />,
                        // or until end of file.
                        while (line != null && line.indexOf("</trkpt>") == -1 && line.indexOf("/>") == -1) {
                            line = reader.readLine();
                            track += line;
                        }
                        track = track.replace("\t", "");
                        track = track.replace("\n", "");
                        // Splitting on > tells the forms apart: a self-closing point with only
                        // attributes yields one part and goes straight to parseTrackPoint, while a
                        // point with child elements yields several and is scanned by
                        // parseTrackPoints.
                        String parts[] = track.split(">");
                        if (parts.length > 1)
                            parseTrackPoints(track);
                        else
                            parseTrackPoint(track);
                    }
                }
            }
            reader.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Reads a KML file line by line. Inside each Placemark it takes name and description from
     * single lines. A Point or LookAt placemark becomes a waypoint. A gx:Track, a one-line
     * tessellated coordinates list, or a multi-line coordinates list becomes track points, each
     * starting a new segment. simplify runs at the end.
     */
    void readKml(String filename) {

        String line = "";
        try {
            File f = new File(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            trackPoints.clear();
            waypoints.clear();
            routeName = "";
            String name = "";
            String description = "";
            for (; (line = reader.readLine()) != null; ) {
                int endi = 0;
                String pm;
                // Only the lines after the one holding <Placemark are examined, tab-stripped and
                // trimmed, up to the line holding </Placemark>.
                int startPm = line.indexOf("<Placemark");
                if (startPm != -1) {
                    while (line.indexOf("</Placemark>") == -1) {
                        line = reader.readLine();
                        line = line.replace("\t", "");
                        line = line.trim();
                        if (line.indexOf("<name>") != -1) {
                            startPm = line.indexOf("<name>");
                            endi = line.indexOf("</name>");
                            if (endi == -1)
                                endi = line.length();
                            // +6 skips <name>; without </name> on the line, the rest of the line
                            // is taken. name and description carry over to later placemarks until
                            // a Point or LookAt placemark resets them.
                            name = line.substring(startPm + 6, endi);
                        }
                        if (line.indexOf("<description>") != -1) {
                            startPm = line.indexOf("<description>");
                            endi = line.indexOf("</description>");
                            if (endi == -1)
                                endi = line.length();
                            description = line.substring(startPm + 13, endi);
                        }
                        //lookat placemark
                        if (line.indexOf("<LookAt>") != -1) {
                            // The rest of the placemark is gathered into one string so that Point
                            // and LookAt text spread over lines can be cut out by tag positions.
                            pm = line;
                            while (line.indexOf("</Placemark>") == -1) {
                                line = reader.readLine();
                                pm += line;
                            }
                            // A Point inside the placemark is used ahead of the LookAt view; +7
                            // and +8 are the lengths of <Point> and <LookAt>.
                            if (pm.indexOf("<Point>") != -1) {
                                startPm = pm.indexOf("<Point>");
                                endi = pm.indexOf("</Point>");
                                if (endi == -1)
                                    endi = line.length();
                                pm = pm.substring(startPm + 7, endi);
                                parsePointPlacemark(pm, name, description);
                                //the next placemark starts without name and description
                                name = "";
                                description = "";
                                // break leaves the Placemark loop, because the lines up to
                                // </Placemark> were already read into pm.
                                break;
                            } else {
                                startPm = pm.indexOf("<LookAt>");
                                endi = pm.indexOf("</LookAt>");
                                if (endi == -1)
                                    endi = line.length();
                                pm = pm.substring(startPm + 8, endi);
                                parseLookAtPlacemark(pm, name, description);
                                name = "";
                                description = "";
                                break;
                            }
                        }
                        //gx:coordinates
                        if (line.indexOf("<gx:Track>") != -1) {
                            boolean firstLine = true;
                            // The track is named after its placemark, and a later track replaces
                            // the name.
                            routeName = name;
                            while (line.indexOf("</gx:Track>") == -1) {
                                line = reader.readLine();
                                line = line.replace("\t", "");
                                line = line.trim();
                                if (line.indexOf("<gx:coord>") != -1) {
                                    // Each coord line holds longitude, latitude and altitude
                                    // separated by single spaces; 10 is the length of <gx:coord>,
                                    // which sits at index 0 because the line was trimmed.
                                    int firstSpace = line.indexOf(" ");
                                    int secondSpace = line.indexOf(" ", firstSpace + 1);
                                    int endTag = line.indexOf("</gx:coord>", secondSpace + 1);

                                    TrackPoint tPt = new TrackPoint();
                                    tPt.setLongitude(line.substring(10, firstSpace));
                                    tPt.setLatitude(line.substring(firstSpace, secondSpace));
                                    tPt.setElevation(line.substring(secondSpace, endTag));
                                    // Only the first coord of each gx:Track starts a segment.
                                    if (firstLine == true) {
                                        tPt.segmentStart = 1;
                                        firstLine = false;
                                    } else
                                        tPt.segmentStart = 0;
                                    trackPoints.add(tPt);
                                }
                            }
                        }
                        //gx:multitrack gx:coordinates kml route
                        if (line.indexOf("<tessellate>") != -1 && line.indexOf("</tessellate>") != -1) {
                            // Handles a one-line <tessellate> element whose next line holds the
                            // whole <coordinates> element. Tuples are lon,lat,alt separated by
                            // spaces; tuples with fewer than three values are skipped, and only
                            // the first kept tuple gets the head flag.
                            boolean firstLine = true;
                            routeName = name;
                            line = reader.readLine();
                            if (line.indexOf("<coordinates>") != -1 && line.indexOf("</coordinates>") != -1) {
                                int start = line.indexOf("<coordinates>");
                                int end = line.indexOf("</coordinates>");
                                if (end == -1)
                                    end = line.length();

                                String temp = line.substring(start + 13, end);
                                String[] coords = temp.split(" ");
                                if (!(coords.length == 0)) {
                                    firstLine = true;
                                    for (int i = 0; i < coords.length; i++) {
                                        TrackPoint tPt = new TrackPoint();
                                        String[] bits = coords[i].split(",");
                                        if (bits.length > 2) {
                                            tPt.setLongitude(bits[0]);
                                            tPt.setLatitude(bits[1]);
                                            tPt.setElevation(bits[2]);
                                            if (firstLine == true) {
                                                tPt.segmentStart = 1;
                                                firstLine = false;
                                            }
                                            trackPoints.add(tPt);
                                        }
                                    }
                                }
                            }

                        }
                        //coordinates kml route
                        if (line.indexOf("<coordinates>") != -1 && line.indexOf("</coordinates>") == -1) {
                            // Here coordinates open on one line and close on a later one; the
                            // lines between are collected, and text on the opening and closing
                            // lines is not used.
                            boolean firstLine = true;
                            routeName = name;
                            String coord = "";
                            int colcount = 0;
                            while ((line = reader.readLine()) != null && line.indexOf("</coordinates>") == -1) {
                                coord += line;
                                coord += "\n";
                                colcount += 1;
                            }
                            String[] coords;
                            coord = coord.replace("\t", "");
                            if (colcount > 1) {
                                coords = coord.replace(" ", "").split("\n");
                            } else {
                                coords = coord.split(" ");
                            }
                            if (!(coords.length == 0)) {
                                firstLine = true;
                                for (int i = 0; i < coords.length; i++) {
                                    TrackPoint tPt = new TrackPoint();
                                    String[] bits = coords[i].split(",");
                                    if (bits.length > 2) {
                                        tPt.setLongitude(bits[0]);
                                        tPt.setLatitude(bits[1]);
                                        tPt.setElevation(bits[2]);
                                        if (firstLine == true) {
                                            tPt.segmentStart = 1;
                                            firstLine = false;
                                        }
                                        trackPoints.add(tPt);
                                    }
                                }
                            }

                        }
                    }
                }

            }
            reader.close();
            // simplify removes jumps and spikes over 3000 millionths of a degree before any writer
            // sees the points.
            simplify();
        } catch (IOException ex) {
        }

    }

    /**
     * Unpacks the KMZ into the input's directory with ZipExtractor, reads the KML at the path
     * unzip returns, then deletes that extracted file.
     */
    void readKmz(String filename) {

        File f = new File(filename);
        String[] parts = f.getName().split("\\.");
        String ext = parts[parts.length - 1];
        String basename = f.getName();
        basename = basename.substring(0, basename.lastIndexOf(ext) - 1);
        String outPath = f.getParent() + "/";
        ZipExtractor zipExtractor = new ZipExtractor(filename, outPath);
        String kmlPath = zipExtractor.unzip();
        readKml(kmlPath);
        File fKml = new File(kmlPath);
        fKml.delete();
    }

    void readPlt(String filename) {
        int lineCount = 0;
        try {
            File f = new File(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            String line;
            trackPoints.clear();
            waypoints.clear();
            routeName = "";
            for (; (line = reader.readLine()) != null; ) {
                lineCount += 1;
                //get the name
                if (lineCount == 5) {
                    trackName = csvField(line, 4);
                }
                //the points follow the 6th line
                if (lineCount > 6) {
                    if (line.length() != 0) {
                        // A line holding a dot has plain fields: latitude, longitude, segment
                        // flag, altitude in feet, day number.
                        if (line.contains(".")) {
                            TrackPoint tPt = new TrackPoint();
                            tPt.setLatitude(csvField(line, 1));
                            tPt.setLongitude(csvField(line, 2));
                            // Any 1 in the flag field counts as a segment start.
                            if (csvField(line, 3).contains("1") || lineCount == 7)
                                tPt.segmentStart = 1;
                            else
                                tPt.segmentStart = 0;
                            if (csvField(line, 4).length() != 0) {
                                try {
                                    // Feet to metres: 328.084 feet gives 100 metres. An unparsable
                                    // altitude leaves elevation as it was.
                                    tPt.elevation = Double.parseDouble(csvField(line, 4)) / 3.28084f;
                                } catch (NumberFormatException nex) {
                                }
                            }
                            if (csvField(line, 5).length() != 0) {
                                try {
                                    // If setTime throws NumberFormatException the point is still
                                    // added, just without that time.
                                    tPt.setTime(csvField(line, 5));
                                } catch (NumberFormatException nex) {
                                }
                            }
                            trackPoints.add(tPt);
                        } else {
                            // A line without a dot is read as numbers written with decimal commas,
                            // each split over two fields: 12,5,-3,25,0,100,0,45000,25 gives
                            // latitude 12.5, longitude -3.25, flag 0, altitude 100.0 and time
                            // 45000.25. The line needs at least nine comma-separated parts.
                            String[] parts = line.split(",");
                            TrackPoint tPt = new TrackPoint();
                            tPt.setLatitude(parts[0] + "." + parts[1]);
                            tPt.setLongitude(parts[2] + "." + parts[3]);
                            try {
                                tPt.elevation = (Double.parseDouble(parts[5] + "." + parts[6])) / 3.28084f;
                            } catch (NumberFormatException nex) {
                            }
                            if (parts[4].contains("1") || lineCount == 7) {
                                tPt.segmentStart = 1;
                            } else
                                tPt.segmentStart = 0;
                            String time = parts[7] + "." + parts[8];
                            // When both time parts are empty the joined text is just a dot and is
                            // skipped.
                            if (time.length() > 1) {
                                try {
                                    tPt.setTime(time);
                                } catch (NumberFormatException nex) {
                                }
                            }
                            trackPoints.add(tPt);
                        }
                    }
                }
            }
            reader.close();
            simplify();
        } catch (IOException ex) {
        }
    }

    /**
     * Returns the trimmed 1-based column of a comma-separated line, or an empty string when it
     * does not exist. comPos holds each field's start: a,bb,c becomes a,bb,c, with commas at 1, 4
     * and 6, so comPos starts 0, 2, 5, 7 and column 2 is substring(2, 4), bb.
     */
    String csvField(String csv, int column) {
        int i = 0;
        int[] comPos = new int[20];
        column = column - 1;
        csv += ",";
        comPos[i++] = 1;
        // Room for 20 starts fits lines of up to 18 commas; one more comma runs past the array in
        // this loop, outside the try.
        for (int j = 0; j < csv.length(); j++)
            if (csv.charAt(j) == ',') {
                comPos[i] = j + 1;
                i++;
            }
        comPos[0] = 0;
        String field = "";
        try {
            // Past the last field the next start is still 0, so the end index is -1 and the catch
            // below leaves an empty string: column 4 of a,bb,c is substring(7, -1).
            field = csv.substring(comPos[column], comPos[column + 1] - 1);
            field = field.trim();
        } catch (IndexOutOfBoundsException ex) {
        }
        return field;
    }

    int pointCount() {
        return trackPoints.size();
    }

    /**
     * value is a divisor: 1000 points with value 4 give a target of 250, and 0 throws
     * ArithmeticException. The tolerance grows by 25 per pass. The two end points always stay, so
     * a target under 2 ends with those two.
     */
    void reduceToCount(int value) {
        int tolerance = 25;
        int max = trackPoints.size() / value;
        int i = trackPoints.size();
        // Each pass raises the tolerance even when it removed nothing.
        while (i > max && i > 2) {
            i = thinByDistance(tolerance);
            tolerance += 25;
        }
    }

    /**
     * Cuts each <trkpt element out of gpx and hands it to parseTrackPoint. A point ends at the
     * next </trkpt> (8 characters, included) or, if none follows, at the next />; the search
     * resumes at that end tag so the points are visited in order.
     */
    void parseTrackPoints(String gpx) {
        boolean found = false;
        int tracki = 0;
        int endi = 0;
        //get the track points
        while (!found) {
            tracki = gpx.indexOf("<trkpt", tracki);
            if (tracki != -1) {
                endi = gpx.indexOf("</trkpt>", tracki);
                if (endi != -1) {
                    endi += 8;
                    String trk = gpx.substring(tracki, endi);
                    parseTrackPoint(trk);
                    tracki = endi - 8;
                } else {
                    endi = gpx.indexOf("/>", tracki);
                    if (endi != -1) {
                        endi += 2;
                        String trk = gpx.substring(tracki, endi);
                        parseTrackPoint(trk);
                        tracki = endi - 2;
                    } else
                        found = true;
                }
            } else
                found = true;
        }
    }

    String routeFooter() {
        String output = "";
        output += "\n";
        output += "</rte>";
        output += "\n";
        return output;
    }

    /**
     * Opens an rte named after routeName when set, otherwise after the text before the first dot
     * of filename's name.
     */
    String routeHeader(String filename, int segmentCount) {
        File f = new File(filename);
        String[] parts = f.getName().split("\\.");
        String basename = parts[0];
        String output = "";
        output += "\t<rte>" + "\n";
        output += "\t<name>";
        if (routeName.length() != 0)
            basename = routeName;
        // segmentCount 1 names the second segment trip, Section 2.
        if (segmentCount > 0)
            basename += String.format(", Section %d", segmentCount + 1);
        output += basename;
        output += "</name>";
        output += "\n";
        return output;
    }

    /**
     * Closes both trkseg and trk, matching trackHeader, which opens both, so each segment becomes
     * its own trk.
     */
    String trackFooter() {
        String output = "";
        output += "\n";
        output += "</trkseg>";
        output += "\n";
        output += "</trk>";
        output += "\n";
        return output;
    }

    /**
     * Opens a trk holding one trkseg; the name is used as given apart from the section suffix, so
     * callers escape it first.
     */
    String trackHeader(String name, int segmentCount) {
        String output = "";
        output += "\t<trk>" + "\n";
        output += "\t<name>";
        if (segmentCount > 0)
            name += String.format(", Section %d", segmentCount + 1);
        output += name;
        output += "</name>";
        output += "\n";
        output += "\n";
        output += "<trkseg>";
        output += "\n";
        return output;
    }

    /**
     * Closes, in reverse order, the elements kmlPlacemarkHeader opens.
     */
    String kmlLineFooter(String name) {
        String output = "";
        output += "\n";
        output += "\t\t</coordinates>";
        output += "\n";
        output += "\t</LineString>";
        output += "\n";

        output += "\t</MultiGeometry>";
        output += "\n";

        output += "\t</Placemark>";
        output += "\n";
        //end placemark
        return output;
    }

    /**
     * Opens a Placemark with a MultiGeometry LineString and an open coordinates element. Only the
     * first segment, segmentCount 0, defines the Senior style; later ones refer to it by styleUrl,
     * so the first header must come before the others.
     */
    String kmlPlacemarkHeader(String name, int segmentCount) {
        String output = "";
        output += "\n";
        output += "\t<Placemark>";
        output += "\n";
        output += "\t\t<name>";
        //number the sections after the first one
        if (segmentCount > 0)
            name += String.format(", Section %d", segmentCount + 1);
        // Only & is escaped, after the section suffix is added.
        name = name.replace("&", "&amp;");
        output += name;
        output += "</name>";
        output += "\n";
        if (segmentCount == 0) {
            output = output + "\t<Style id=\"Senior\">";
            output += "\n";

            output = output + "\t\t<LineStyle>";
            output += "\n";

            output = output + "\t\t\t<color>fffe01fe</color>";
            output += "\n";
            output = output + "\t\t\t<width>3</width>";
            output += "\n";

            output = output + "\t\t</LineStyle>";
            output += "\n";
            output = output + "\t</Style>";
        } else
            output += " <styleUrl>#Senior</styleUrl>";
        output += "\n";
        output = output + "\t<MultiGeometry>";
        output += "\n";
        output = output + "\t<LineString>";
        output += "\n";
        output = output + "\t\t<coordinates>";
        output += "\n";
        return output;
    }

    /**
     * criterion is measured in millionths of a degree
     */
    int thinByDistance(int criterion) {
        //loop through all of the interior points
        for (int i = 1; i < trackPoints.size() - 1; i++) {
            //the point that may be deleted
            TrackPoint pi = trackPoints.get(i);

            //its predecessor
            TrackPoint pj = trackPoints.get(i - 1);

            //its successor
            TrackPoint pk = trackPoints.get(i + 1);

            //is the perpendicular distance within the tolerance?
            if (perpendicularDistance(pi, pj, pk) < criterion)
                trackPoints.get(i).deleted = true;
        }

        //remove the marked points now that we're done
        for (int i = 1; i < trackPoints.size(); i++)
            if (trackPoints.get(i).deleted == true)
                trackPoints.remove(i--);

        // Marking uses the full list, so each interior point is tested against its original
        // neighbours, and the first and last points are never marked. Three points on one line
        // give the middle one distance 0, so it is removed for any criterion above 0. Returning
        // the size lets callers loop until a target is reached.
        return trackPoints.size();
    }

    /**
     * x is written as lat and y as lon, the pairing parseWaypoint uses; only & is escaped in name
     * and description.
     */
    String waypointGpxXml(XyPoint w) {
        String output = "";
        output = output + "<wpt lat=\"";
        output += Double.toString(w.x).replace(',', '.');
        output += "\" lon=\"";
        output += Double.toString(w.y).replace(',', '.');
        output += "\">\n";
        output += "	<name>";
        output += w.name.replace("&", "&amp;");
        output += "</name>\n";
        output += "	<desc>";
        output += w.description.replace("&", "&amp;");
        output += "</desc>\n";
        output += "</wpt>\n";
        return output;
    }

    /**
     * KML puts longitude first, so y comes before x; altitude is always 0, and the description
     * element is left out when empty.
     */
    String placemarkXml(XyPoint w) {
        String output = "";
        output += "<Placemark>";
        output += "\n";
        output += "\t<name>";
        output += w.name.replace("&", "&amp;");
        output += "</name>";
        output += "\n";
        if (w.description.length() > 0) {
            output += "\t<description>";
            output += w.description.replace("&", "&amp;");
            output += "</description>";
            output += "\n";
        }
        //<Point>
        output += "\t<Point>";
        output += "\n";
        //<coordinates>
        output += "\t\t<coordinates>";
        output += Double.toString(w.y).replace(',', '.');
        output += ",";
        output += Double.toString(w.x).replace(',', '.');
        output += ",";
        output += (0);
        output += "</coordinates>";
        output += "\n";
        //</Point>
        output += "	</Point>";
        output += "\n";
        output += "</Placemark>";
        output += "\n";
        return output;
    }

    /**
     * Writes basename.gpx beside the input, basename being the text before the first dot, so
     * converting trip.gpx writes to that same path. Waypoints come first, then one trk per segment
     * if there are more than two track points. The track name is routeName when set, else
     * basename, with & escaped.
     */
    void writeGpx(String filename) {
        File f = new File(filename);
        String[] parts = f.getName().split("\\.");
        String basename = parts[0];
        try {
            outputFile = new File(f.getParent(), basename + ".gpx");
            FileOutputStream fout = new FileOutputStream(outputFile);
            OutputStreamWriter osw = new OutputStreamWriter(fout, "utf8");
            String output = "";
            output += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "\n";
            output += "<gpx";
            output += "\n";
            output += "version=\"1.0\"";
            output += "\n";
            output += "creator=\"OziTrackConverter\"";
            output += "\n";
            output += "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
            output += "\n";
            output += "xmlns=\"http://www.topografix.com/GPX/1/0\"";
            output += "\n";
            output += "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">";

            osw.write(output + "\n");
            output = "";


            //do the waypoints first
            if (waypoints.size() > 0) {
                for (int i = 0; i < waypoints.size(); i++) {
                    osw.write(waypointGpxXml(waypoints.get(i)));
                }
            }
            String name;
            if (routeName.length() > 0)
                name = routeName.replace("&", "&amp;");
            else
                name = basename.replace("&", "&amp;");
            // With two points or fewer only the waypoints are written.
            if (trackPoints.size() > 2) {
                boolean firstTime = true;
                int segmentCount = 0;
                output = "";
                for (int i = 0; i < trackPoints.size(); i++) {
                    output = "";
                    // A segment head closes the previous trk, for all but the first, and opens the
                    // next one, whose name gains a section suffix after the first.
                    if (trackPoints.get(i).segmentStart == 1) {
                        if (firstTime) {
                            output = output + trackHeader(name, segmentCount);
                            output += "\n";
                            firstTime = false;
                        } else {
                            output += "\n";
                            output = output + trackFooter();
                            output = output + trackHeader(name, segmentCount);
                        }
                        segmentCount++;
                    }
                    osw.write(output);
                    output = "";
                    String lon = Double.toString(trackPoints.get(i).longitude).replace(',', '.');
                    output += "<trkpt lat=\"" + Double.toString(trackPoints.get(i).latitude).replace(',', '.') + "\" lon=\"" + lon + "\">";
                    output += "\n";
                    // Elevation always has six decimals; %f follows the default locale, hence the
                    // comma fix.
                    output += "<ele>" + String.format("%f", trackPoints.get(i).elevation).replace(',', '.') + "</ele>";
                    output += "\n";
                    if (trackPoints.get(i).time != null) {
                        output += "<time>";
                        // Times are written in UTC with a Z through utcFormat, whatever offset
                        // they were read with.
                        output += utcFormat.format(trackPoints.get(i).time);
                        output += "</time>";
                        output += "\n";
                    }
                    output += "</trkpt>";
                    osw.write(output + "\n");
                }
                output = "";
                output = output + trackFooter();
            }
            output += "</gpx>";
            osw.write(output + "\n");
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes basename.gpx with every track point twice: first as a standalone wpt, then as an
     * rtept inside rte elements split at segment heads. Both copies are named by list position,
     * Point 001, Point 002 and so on; %03d pads to three digits, so point 1000 is Point 1000.
     */
    void writeRouteGpx(String filename) {
        File f = new File(filename);
        String[] parts = f.getName().split("\\.");
        String basename = parts[0];
        try {
            File file = new File(f.getParent(), basename + ".gpx");
            FileOutputStream fout = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fout, "utf8");
            String output = "";
            output += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "\n";
            output += "<gpx";
            output += "\n";
            output += "version=\"1.0\"";
            output += "\n";
            output += "creator=\"OziTrackConverter\"";
            output += "\n";
            output += "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
            output += "\n";
            output += "xmlns=\"http://www.topografix.com/GPX/1/0\"";
            output += "\n";
            output += "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">";
            output += "\n";
            // trackName goes into desc without escaping.
            if (trackName.length() != 0) {
                output = output + "<desc>";
                output += trackName;
                output += "</desc>";
                output += "\n";
            }
            osw.write(output);
            //do the waypoints first
            for (int i = 0; i < trackPoints.size(); i++) {
                // The wpt copy carries the time when present, the same name as its rtept and the
                // Waypoint symbol.
                output = "";
                output = output + "<wpt lat=\"";
                output += Double.toString(trackPoints.get(i).latitude).replace(',', '.');
                output += "\" lon=\"";
                output += Double.toString(trackPoints.get(i).longitude).replace(',', '.');
                output += "\">";
                output += "\n";
                if (trackPoints.get(i).time != null) {
                    output += "<time>";
                    output += utcFormat.format(trackPoints.get(i).time);
                    output += "</time>";
                    output += "\n";
                }
                output += "<name>";
                output += String.format("%s %03d", "Point", i + 1);
                output += "</name>";
                output += "\n";
                output += "<sym>Waypoint</sym>";
                output += "\n";
                output += "</wpt>";
                osw.write(output + "\n");
            }
            boolean firstTime = true;
            int segmentCount = 0;
            output = "";
            //then the route points
            for (int i = 0; i < trackPoints.size(); i++) {
                output = "";
                // Segment heads close the previous rte and open a new one; routeHeader gets
                // basename, already cut at the first dot, and uses routeName instead when set.
                if (trackPoints.get(i).segmentStart == 1) {
                    if (firstTime) {
                        output = output + routeHeader(basename, segmentCount);
                        output += "\n";
                        firstTime = false;
                    } else {
                        output += "\n";
                        output = output + routeFooter();
                        output = output + routeHeader(basename, segmentCount);
                    }
                    segmentCount++;
                }
                // The header text, empty between heads, is written before the point so it falls
                // inside the open rte.
                osw.write(output);
                output = "";
                output += "\n";
                output += "<rtept lat=\"";
                output += Double.toString(trackPoints.get(i).latitude).replace(',', '.');
                output += "\" lon=\"";
                output += Double.toString(trackPoints.get(i).longitude).replace(',', '.');
                output += "\">";
                output += "\n";
                if (trackPoints.get(i).time != null)
                {
                    output += "<time>";
                    output += utcFormat.format(trackPoints.get(i).time);
                    output += "</time>";
                    output += "\n";
                }
                output += "<name>";
                output += String.format("%s %03d", "Point", i + 1);
                output += "</name>";
                output += "\n";
                output += "<sym>Waypoint</sym>";
                output += "\n";
                output += "</rtept>";
                osw.write(output + "\n");
            }
            output = "";
            output = output + routeFooter();
            output += "</gpx>";
            osw.write(output + "\n");
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}

/*
 * Streams a list of WayPoint values into the given file as a GPX document with one trk and one
 * trkseg, overwriting any earlier content. Each point becomes a trkpt with lat and lon attributes,
 * an ele element, a time element when the point has a Date, and an hr extension in the Garmin
 * namespace when its heart rate is positive. HeartrateExtensionParser reads that hr element back.
 */
package com.stock.trackportfolios;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a run as a GPX 1.1 file: one named track of points with elevation, time (UTC) and, when
 * known, heart rate as Garmin's TrackPointExtension hr.
 */
public class GpxWriter {
    private static final String TAG = "GpxWriter";
    private static final String GPX = "http://www.topografix.com/GPX/1/1";
    private static final String TPX = "http://www.garmin.com/xmlschemas/TrackPointExtension/v1";

    /**
     * Errors are logged, not thrown: callers write from background tasks without a try.
     */
    public void writePath(File file, String name, List<WayPoint> points) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, and the UTC zone matches the literal Z, so epoch 0
        // prints as 1970-01-01T00:00:00Z.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));

        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            // Prefixes must be set before the start tag of the element that declares them. Both
            // xmlns declarations therefore land on the gpx root.
            xml.setPrefix("", GPX);
            xml.setPrefix("gpxtpx", TPX);
            xml.startTag(GPX, "gpx");
            xml.attribute(null, "version", "1.1");
            xml.attribute(null, "creator", name);
            xml.startTag(GPX, "trk");
            xml.startTag(GPX, "name").text(name).endTag(GPX, "name");
            xml.startTag(GPX, "trkseg");
            // A null list still produces a well-formed file with an empty trkseg.
            if (points != null) {
                for (WayPoint point : points) {
                    xml.startTag(GPX, "trkpt");
                    xml.attribute(null, "lat", String.valueOf(point.getLatitude()));
                    xml.attribute(null, "lon", String.valueOf(point.getLongitude()));
                    xml.startTag(GPX, "ele").text(String.valueOf(point.getElevation())).endTag(GPX, "ele");
                    if (point.getTime() != null) {
                        xml.startTag(GPX, "time").text(utc.format(point.getTime())).endTag(GPX, "time");
                    }
                    // Rows without heart rate come as 0: they get no extension.
                    if (point.getHeartRate() > 0) {
                        // The GPX schema puts extensions last inside trkpt, after ele and time.
                        // The -1 that AdvancedLocation records when no heart rate is known also
                        // fails the test above.
                        xml.startTag(GPX, "extensions");
                        xml.startTag(TPX, "TrackPointExtension");
                        xml.startTag(TPX, "hr").text(String.valueOf(point.getHeartRate())).endTag(TPX, "hr");
                        xml.endTag(TPX, "TrackPointExtension");
                        xml.endTag(GPX, "extensions");
                    }
                    xml.endTag(GPX, "trkpt");
                }
            }
            xml.endTag(GPX, "trkseg");
            xml.endTag(GPX, "trk");
            xml.endTag(GPX, "gpx");
            xml.endDocument();
        } catch (IOException e) {
            // The FileOutputStream has already created or truncated the file, so an error here can
            // leave it partly written.
            Log.e(TAG, "Could not write " + file, e);
        } finally {
            // out stays null only when opening the file failed, and then there is nothing to
            // close.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close " + file, e);
                }
            }
        }
    }
}

// Replacement for the GPX library's parser: reads and writes GPX through io.jenetics:jpx.
package org.alternativevision.gpx;

import io.jenetics.jpx.Length;
import io.jenetics.jpx.TrackSegment;
import io.jenetics.jpx.WayPoint;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.alternativevision.gpx.extensions.IExtensionParser;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class GPXParser {
    private final List<IExtensionParser> extensionParsers = new ArrayList<>();

    public void addExtensionParser(IExtensionParser parser) {
        extensionParsers.add(parser);
    }

    /** Reads GPX 1.1 or 1.0; each track's segments are joined into one list of points. */
    public GPX parseGPX(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        // Lenient jpx reading skips invalid elements instead of failing; only tracks are read, so
        // any top-level waypoints and routes in the file are dropped.
        io.jenetics.jpx.GPX source = io.jenetics.jpx.GPX.reader(io.jenetics.jpx.GPX.Reader.Mode.LENIENT).read(in);
        GPX gpx = new GPX();
        gpx.setCreator(source.getCreator());
        LinkedHashSet<Track> tracks = new LinkedHashSet<>();
        for (io.jenetics.jpx.Track sourceTrack : source.getTracks()) {
            Track track = new Track();
            track.setName(sourceTrack.getName().orElse(null));
            ArrayList<Waypoint> points = new ArrayList<>();
            for (TrackSegment segment : sourceTrack.getSegments()) {
                for (WayPoint point : segment.getPoints()) {
                    points.add(toWaypoint(point));
                }
            }
            track.setTrackPoints(points);
            tracks.add(track);
        }
        if (!tracks.isEmpty()) {
            gpx.setTracks(tracks);
        }
        return gpx;
    }

    private Waypoint toWaypoint(WayPoint point) {
        Waypoint waypoint = new Waypoint();
        waypoint.setLatitude(point.getLatitude().doubleValue());
        waypoint.setLongitude(point.getLongitude().doubleValue());
        waypoint.setElevation(point.getElevation().map(e -> e.to(Length.Unit.METER)).orElse(null));
        waypoint.setTime(point.getTime().map(t -> Date.from(t.toInstant())).orElse(null));
        if (point.getExtensions().isPresent()) {
            Document extensions = point.getExtensions().get();
            for (IExtensionParser parser : extensionParsers) {
                waypoint.setExtensionData(parser.getId(),
                        parser.parseWaypointExtension(extensions.getDocumentElement()));
            }
        }
        return waypoint;
    }

    /** Writes GPX 1.1: one trk with one trkseg per track; trkpt lat/lon, ele, time (UTC). */
    public void writeGPX(GPX gpx, OutputStream out) throws ParserConfigurationException, TransformerException {
        // Only tracks are written; top-level waypoints and routes are never output.
        String creator = gpx.getCreator() != null ? gpx.getCreator() : "GPXParser";
        io.jenetics.jpx.GPX.Builder target = io.jenetics.jpx.GPX.builder(io.jenetics.jpx.GPX.Version.V11, creator);
        if (gpx.getTracks() != null) {
            for (Track track : gpx.getTracks()) {
                TrackSegment.Builder segment = TrackSegment.builder();
                if (track.getTrackPoints() != null) {
                    for (Waypoint waypoint : track.getTrackPoints()) {
                        WayPoint.Builder point = WayPoint.builder()
                                .lat(waypoint.getLatitude()).lon(waypoint.getLongitude());
                        if (waypoint.getElevation() != null) {
                            point.ele(waypoint.getElevation());
                        }
                        if (waypoint.getTime() != null) {
                            point.time(waypoint.getTime().toInstant());
                        }
                        segment.addPoint(point.build());
                    }
                }
                io.jenetics.jpx.Track.Builder trk = io.jenetics.jpx.Track.builder().addSegment(segment.build());
                if (track.getName() != null) {
                    trk.name(track.getName());
                }
                target.addTrack(trk.build());
            }
        }
        try {
            io.jenetics.jpx.GPX.writer("  ").write(target.build(), out);
        } catch (IOException e) {
            throw new TransformerException(e);
        }
    }
}

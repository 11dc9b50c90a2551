// Replacement for the GPX library's track: a name and its points (all segments joined).
package org.alternativevision.gpx.beans;

import java.util.ArrayList;
import java.util.List;

public class Track {
    private String name;
    private ArrayList<Waypoint> trackPoints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(List<Waypoint> trackPoints) {
        this.trackPoints = trackPoints == null ? null : new ArrayList<>(trackPoints);
    }
}

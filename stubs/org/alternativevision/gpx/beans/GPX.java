// Replacement for the GPX library's document: creator and tracks (in file order); it is written as GPX 1.1.
package org.alternativevision.gpx.beans;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class GPX {
    private String creator;
    private HashSet<Track> tracks;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setVersion(String version) {
    }

    /** The tracks in file order, or null when the file has none. */
    public HashSet<Track> getTracks() {
        return tracks;
    }

    public void setTracks(Set<Track> tracks) {
        this.tracks = tracks == null ? null : new LinkedHashSet<>(tracks);
    }
}

// Replacement for the GPX library's document: creator, version and tracks (in file order).
package org.alternativevision.gpx.beans;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class GPX {
    private String creator;
    private String version;
    private HashSet<Track> tracks;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The tracks in file order, or null when the file has none. */
    public HashSet<Track> getTracks() {
        return tracks;
    }

    public void setTracks(Set<Track> tracks) {
        this.tracks = tracks == null ? null : new LinkedHashSet<>(tracks);
    }
}

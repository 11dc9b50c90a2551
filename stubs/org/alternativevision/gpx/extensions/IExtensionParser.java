// Replacement for the GPX library's extension hook: turns a track point's <extensions> element into a value.
package org.alternativevision.gpx.extensions;

import org.w3c.dom.Node;

public interface IExtensionParser {
    /** Key under which the parsed value is stored on the Waypoint (Waypoint.getExtensionData(getId())). */
    String getId();

    /**
     * Called once for each track point that has an {@code <extensions>} element, with that element
     * (namespace-aware DOM; children as in the file, e.g. gpxtpx:TrackPointExtension/gpxtpx:hr).
     * The returned value, null included, is stored under getId().
     */
    Object parseWaypointExtension(Node node);
}

// Replacement for the GPX library's track point: position, elevation, time and parsed extension values.
package org.alternativevision.gpx.beans;

import java.util.Date;
import java.util.HashMap;

/**
 * Holds fewer fields than the library's Waypoint, which also has GPX ones such as name and
 * description.
 */
public class Waypoint {
    private Double latitude;
    private Double longitude;
    private Double elevation;
    private Date time;
    private final HashMap<String, Object> extensionData = new HashMap<>();

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public void setElevation(Double elevation) {
        this.elevation = elevation;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Object getExtensionData(String id) {
        return extensionData.get(id);
    }

    public void setExtensionData(String id, Object value) {
        extensionData.put(id, value);
    }
}

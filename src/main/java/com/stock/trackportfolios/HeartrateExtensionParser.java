package com.stock.trackportfolios;

import org.alternativevision.gpx.extensions.IExtensionParser;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the heart rate of a track point from its extensions, as Garmin writes it:
 * {@code <gpxtpx:TrackPointExtension><gpxtpx:hr>150</gpxtpx:hr>}. The value is an Integer, or
 * null when the point has no hr element.
 */
public class HeartrateExtensionParser implements IExtensionParser {

    @Override
    public String getId() {
        return "heartrate";
    }

    @Override
    public Object parseWaypointExtension(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
            if ("hr".equals(name)) {
                try {
                    return Integer.valueOf(child.getTextContent().trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            Object heartRate = parseWaypointExtension(child);
            if (heartRate != null) {
                return heartRate;
            }
        }
        return null;
    }
}

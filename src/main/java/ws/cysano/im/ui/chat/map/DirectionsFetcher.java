package ws.cysano.im.ui.chat.map;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import ws.cysano.im.util.Logger;

/**
 * The route between two points for the route screen, as a directions document in the layout of
 * a directions service reply: DirectionsResponse / route / leg / step, each step with its
 * start_location and end_location (lat, lng). No service is asked; the route is the direct way
 * from the first point to the second, in one step for the given travel mode.
 */
public class DirectionsFetcher {
    private static final String TAG = "DirectionsFetcher";

    /**
     * The directions document from start to end; null if no document can be built.
     */
    public Document fetchDirectionsXml(LatLng start, LatLng end, String mode) {
        if (start == null || end == null) {
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element response = doc.createElement("DirectionsResponse");
            doc.appendChild(response);
            appendText(doc, response, "status", "OK");
            Element route = doc.createElement("route");
            response.appendChild(route);
            Element leg = doc.createElement("leg");
            route.appendChild(leg);
            Element step = doc.createElement("step");
            leg.appendChild(step);
            appendText(doc, step, "travel_mode", mode == null ? "" : mode.toUpperCase());
            appendLocation(doc, step, "start_location", start);
            appendLocation(doc, step, "end_location", end);
            appendLocation(doc, leg, "start_location", start);
            appendLocation(doc, leg, "end_location", end);
            return doc;
        } catch (ParserConfigurationException e) {
            Logger.log(TAG, "no xml builder: " + e.getMessage());
            return null;
        }
    }

    /**
     * The points of the route: the start of the first step, then the end of every step.
     */
    public ArrayList<LatLng> parseStepPoints(Document doc) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            if (i == 0) {
                LatLng first = readLocation(step, "start_location");
                if (first != null) {
                    points.add(first);
                }
            }
            LatLng end = readLocation(step, "end_location");
            if (end != null) {
                points.add(end);
            }
        }
        return points;
    }

    private static void appendText(Document doc, Element parent, String name, String value) {
        Element element = doc.createElement(name);
        element.appendChild(doc.createTextNode(value));
        parent.appendChild(element);
    }

    private static void appendLocation(Document doc, Element parent, String name, LatLng point) {
        Element location = doc.createElement(name);
        appendText(doc, location, "lat", String.valueOf(point.latitude));
        appendText(doc, location, "lng", String.valueOf(point.longitude));
        parent.appendChild(location);
    }

    private static LatLng readLocation(Element step, String name) {
        for (Node child = step.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                Element location = (Element) child;
                try {
                    double lat = Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent());
                    double lng = Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent());
                    return new LatLng(lat, lng);
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }
}

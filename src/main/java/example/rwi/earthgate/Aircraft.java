package example.rwi.earthgate;

import java.util.ArrayList;
import java.util.List;

/**
 * One aircraft of the BaseStation feed. The tracker changes it on the feed's thread while HTTP
 * threads read it, so every method that touches its state is synchronized.
 */
public class Aircraft {

    final String flightId;

    /** Set and read by the tracker alone, under the tracker's lock. */
    long lastHeardMillis;

    private String callsign;

    /** Last known altitude in metres, 0 while none is known. */
    private double altitude;

    /** Oldest first. */
    private List<Position> positions = new ArrayList<Position>();

    Aircraft(String flightId) {
        this.flightId = flightId;
    }

    public synchronized boolean hasCallsign() {
        return callsign != null;
    }

    public synchronized String getCallsign() {
        return callsign;
    }

    synchronized void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    synchronized void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    synchronized void addPosition(double latitude, double longitude) {
        positions.add(new Position(longitude, latitude, altitude));
    }

    public synchronized boolean hasPositions() {
        return !positions.isEmpty();
    }

    public synchronized Position getCurrentPosition() {
        return positions.get(positions.size() - 1);
    }

    /** A copy, safe to read while new positions come in. */
    public synchronized Position[] getPositions() {
        return positions.toArray(new Position[positions.size()]);
    }

    public static class Position {

        private final double longitude;

        private final double latitude;

        /** Metres above sea level. */
        private final double altitude;

        Position(double longitude, double latitude, double altitude) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.altitude = altitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getAltitude() {
            return altitude;
        }
    }
}

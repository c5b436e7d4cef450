package example.rwi.earthgate;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps one Aircraft per flight ID from the lines of a BaseStation SBS feed. The feed's thread and
 * the HTTP threads call it at once, so its methods are synchronized.
 */
public class AircraftTracker {

    private static final double METRES_PER_FOOT = 0.3048;

    private Map<String, Aircraft> aircrafts = new LinkedHashMap<String, Aircraft>();

    private int millisecondsTimeout;

    public synchronized void setMillisecondsTimeout(int millisecondsTimeout) {
        this.millisecondsTimeout = millisecondsTimeout;
    }

    /**
     * Takes one line of the feed. The array is 0-based, so field 6 of the SBS format (flight ID) is
     * fields[5]. The -1 keeps trailing empty fields.
     */
    public synchronized void handleSBSMessage(String message) {
        String[] fields = message.split(",", -1);
        if (!fields[0].equals("MSG")) {
            return;
        }
        String flightId = fields[5];
        Aircraft ac = aircrafts.get(flightId);
        if (ac == null) {
            ac = new Aircraft(flightId);
            aircrafts.put(flightId, ac);
        }
        ac.lastHeardMillis = System.currentTimeMillis();
        String callsign = fields[10].trim();
        if (!callsign.isEmpty()) {
            ac.setCallsign(callsign);
        }
        if (!fields[11].isEmpty()) {
            ac.setAltitude(Double.parseDouble(fields[11]) * METRES_PER_FOOT);
        }
        if (!fields[14].isEmpty() && !fields[15].isEmpty()) {
            ac.addPosition(Double.parseDouble(fields[14]), Double.parseDouble(fields[15]));
        }
    }

    /** The aircraft heard from within the timeout; the others are dropped. */
    public synchronized Aircraft[] getAircrafts() {
        long now = System.currentTimeMillis();
        Iterator<Aircraft> it = aircrafts.values().iterator();
        while (it.hasNext()) {
            if (now - it.next().lastHeardMillis > millisecondsTimeout) {
                it.remove();
            }
        }
        return aircrafts.values().toArray(new Aircraft[aircrafts.size()]);
    }
}

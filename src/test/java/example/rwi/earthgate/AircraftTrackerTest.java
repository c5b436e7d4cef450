/*
 * Feeds hand-written SBS lines to an AircraftTracker and checks what getAircrafts returns: which
 * lines create aircraft, how callsign, altitude and positions are taken from the fields, and that
 * an aircraft silent past the timeout is dropped on the next call.
 */
package example.rwi.earthgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AircraftTrackerTest {

    private static final String TIME = "2026/12/16,19:50:01.000,2026/12/16,19:50:01.000";

    @Test
    public void tracksEachFlightFromItsMessages() {
        AircraftTracker tracker = new AircraftTracker();
        tracker.setMillisecondsTimeout(60000);
        // Callsign alone, with the feed's padding and trailing empty fields.
        tracker.handleSBSMessage("MSG,1,1,7,4CA2D6,10057," + TIME + ",BAW283  ,,,,,,,,,,,");
        // 37000 feet times 0.3048 gives 11277.6 metres, which this position takes.
        tracker.handleSBSMessage("MSG,3,1,7,4CA2D6,10057," + TIME + ",,37000,,,51.4700,-0.4543,,,0,0,0,0");
        // The empty altitude field leaves 11277.6 in place, so this second position carries it
        // too.
        tracker.handleSBSMessage("MSG,3,1,7,4CA2D6,10057," + TIME + ",,,,,51.4800,-0.4000,,,0,0,0,0");
        // A position before any altitude is at 0.
        tracker.handleSBSMessage("MSG,2,1,8,40621D,10058," + TIME + ",,,,,52.0000,1.0000,,,,,,");
        // Neither this SEL line nor the empty one starts with MSG, so both are skipped and no
        // third aircraft appears.
        tracker.handleSBSMessage("SEL,,496,2286,4CA4E5,27215," + TIME + ",RYR1KB");
        tracker.handleSBSMessage("");

        Aircraft[] aircrafts = tracker.getAircrafts();
        assertEquals(2, aircrafts.length);
        // The map keeps insertion order, so the first flight heard comes first.
        Aircraft baw = aircrafts[0];
        assertEquals("10057", baw.flightId);
        assertEquals("BAW283", baw.getCallsign());
        Aircraft.Position[] positions = baw.getPositions();
        assertEquals(2, positions.length);
        assertEquals(51.47, positions[0].getLatitude(), 1e-9);
        assertEquals(-0.4543, positions[0].getLongitude(), 1e-9);
        assertEquals(11277.6, positions[0].getAltitude(), 1e-6);
        assertEquals(-0.4, baw.getCurrentPosition().getLongitude(), 1e-9);
        assertEquals(11277.6, baw.getCurrentPosition().getAltitude(), 1e-6);

        Aircraft other = aircrafts[1];
        assertEquals("10058", other.flightId);
        assertFalse(other.hasCallsign());
        assertEquals(0, other.getCurrentPosition().getAltitude(), 0);
    }

    @Test
    public void dropsAircraftSilentPastTheTimeout() throws InterruptedException {
        AircraftTracker tracker = new AircraftTracker();
        tracker.setMillisecondsTimeout(100);
        tracker.handleSBSMessage("MSG,5,1,7,4CA2D6,10057," + TIME + ",,37000,,,,,,,0,,0,0");
        assertEquals(1, tracker.getAircrafts().length);
        // 300 ms is well past the 100 ms timeout, so the next call removes the aircraft.
        Thread.sleep(300);
        assertEquals(0, tracker.getAircrafts().length);
    }
}

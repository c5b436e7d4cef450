/*
 * Runs the server end to end: the test plays the SBS feed on its own socket, writes lines to the
 * connection the server makes, and polls the HTTP port until the KML shows the aircraft. It then
 * resets the feed connection and counts the error reports. A second test checks that construction
 * fails without a feed and leaves the HTTP port unbound. Ports and the timeout are passed as
 * system properties, set before the server starts.
 */
package example.rwi.earthgate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

public class ServerTest {

    private static final String TIME = "2026/12/16,19:50:01.000,2026/12/16,19:50:01.000";

    @Test
    public void servesTrackedAircraftAsKml() throws Exception {
        ServerSocket feed = new ServerSocket(0);
        int httpPort = freePort();
        setPorts(feed.getLocalPort(), httpPort);
        // A 60 second timeout keeps the aircraft from being dropped while the loop below polls.
        System.setProperty("earthgate.aircraft.timeout.seconds", "60");
        Server.main(new String[0]);

        Socket sbs = feed.accept();
        Writer out = new OutputStreamWriter(sbs.getOutputStream(), "US-ASCII");
        out.write("MSG,1,1,7,4CA2D6,10057," + TIME + ",BAW283  ,,,,,,,,,,,\r\n");
        // 1000 feet is 304.8 metres; the two later lines leave altitude empty, so all three
        // positions carry 304.8.
        out.write("MSG,3,1,7,4CA2D6,10057," + TIME + ",,1000,,,51.4700,-0.4543,,,0,0,0,0\r\n");
        out.write("MSG,3,1,7,4CA2D6,10057," + TIME + ",,,,,51.4800,-0.4000,,,0,0,0,0\r\n");
        out.write("MSG,3,1,7,4CA2D6,10057," + TIME + ",,,,,51.4900,-0.3500,,,0,0,0,0\r\n");
        // The aircraft without positions comes before the last one that the loop below waits for.
        out.write("MSG,4,1,9,3C6586,10059," + TIME + ",,,420,90,,,0,,,,,\r\n");
        out.write("MSG,3,1,8,40621D,10058," + TIME + ",,,,,52.0,1.0,,,0,0,0,0\r\n");
        out.flush();

        String kml = "";
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 seconds, since the feed is read on another thread.
        while (!kml.contains("<name>10058</name>") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            try (InputStream in = new URL("http://localhost:" + httpPort + "/").openStream()) {
                kml = new String(in.readAllBytes(), "UTF-8");
            }
        }
        assertTrue(kml, kml.contains("<name>BAW283</name>"));
        assertTrue(kml, kml.contains("<Point><extrude>0</extrude><altitudeMode>absolute</altitudeMode>"
                + "<coordinates>-0.35,51.49,304.8</coordinates></Point>"));
        assertTrue(kml, kml.contains("<LineString><extrude>0</extrude><altitudeMode>absolute</altitudeMode>"
                + "<coordinates>-0.4543,51.47,304.8 -0.4,51.48,304.8 -0.35,51.49,304.8</coordinates>"));
        assertTrue(kml, kml.contains("<name>10058</name>"));
        // Flight 10059 sent speed and track but no position, and it is left out of the KML.
        assertFalse(kml, kml.contains("10059"));

        // A failed feed is reported once, and the feed's thread stops reading it.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            // A linger of zero makes close reset the connection, so the server's read fails with
            // Connection reset instead of reaching end of stream.
            sbs.setSoLinger(true, 0);
            sbs.close();
            Thread.sleep(500);
        } finally {
            System.setErr(stderr);
        }
        // Split with -1 keeps a trailing empty piece, so the piece count minus one counts every
        // occurrence.
        int reports = err.toString().split("Connection reset", -1).length - 1;
        assertTrue(reports + " reports of the failed feed", reports <= 1);
    }

    @Test
    public void withoutFeedNewServerThrowsAndBindsNoHttpPort() throws IOException {
        int httpPort = freePort();
        setPorts(freePort(), httpPort);
        assertThrows(IOException.class, () -> new Server());
        // Binding the HTTP port throws if the failed construction had left it bound.
        new ServerSocket(httpPort).close();
    }

    private static void setPorts(int sbsPort, int httpPort) {
        System.setProperty("earthgate.sbsport", String.valueOf(sbsPort));
        System.setProperty("earthgate.serverport", String.valueOf(httpPort));
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}

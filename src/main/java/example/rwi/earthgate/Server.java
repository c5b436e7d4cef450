/*
 * Serves aircraft heard on a line-based BaseStation feed to HTTP clients as one KML document. The
 * constructor reads system properties, connects to the feed and binds the HTTP port, so both
 * sockets exist before run starts any thread. One thread reads feed lines and hands each to the
 * shared AircraftTracker. Another thread accepts HTTP connections and starts a thread per client.
 * Each client thread skips the request, takes a snapshot of aircraft from the tracker, and writes
 * a response header and then a KML body with one placemark per aircraft that has positions.
 */
package example.rwi.earthgate;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Server {

    /**
     * Given in seconds; the constructor multiplies it by 1000 for the tracker, so the default 20
     * becomes 20000 ms.
     */
    private static final int DEFAULT_AIRCRAFT_TIMEOUT_SECONDS = 20;

    private static final String PROPERTY_AIRCRAFT_TIMEOUT_SECONDS = "earthgate.aircraft.timeout.seconds";

    private static final int DEFAULT_SERVERPORT = 8080;

    private static final String PROPERTY_SERVERPORT = "earthgate.serverport";

    private static final int DEFAULT_SBSPORT = 30003;

    private static final String PROPERTY_SBSPORT = "earthgate.sbsport";

    private static final String DEFAULT_SBSHOST = "localhost";

    private static final String PROPERTY_SBSHOST = "earthgate.sbshost";

    private static Calendar GMT_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    /**
     * The day and month names are always English, whatever the JVM's default locale.
     */
    private static SimpleDateFormat HTTP_RESPONSE_DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz",
            Locale.ENGLISH);
    static {
        // Without this GMT calendar, the formatter would use the JVM's default time zone for the
        // Date header.
        HTTP_RESPONSE_DATE_FORMAT.setCalendar(GMT_CALENDAR);
    }

    public static void main(String[] args) throws UnknownHostException, IOException {
        System.out.println("Earthgate version 1.2");
        new Server().run();
    }

    private Socket sbsSocket;

    private BufferedReader sbsReader;

    private ServerSocket httpServerSocket;

    private AircraftTracker tracker = new AircraftTracker();

    /**
     * If the feed cannot be reached or the port cannot be bound, the IOException propagates out of
     * main before any thread starts.
     */
    public Server() throws UnknownHostException, IOException {
        printSupportedSystemProperty(PROPERTY_SBSHOST, DEFAULT_SBSHOST);
        printSupportedSystemProperty(PROPERTY_SBSPORT, String.valueOf(DEFAULT_SBSPORT));
        printSupportedSystemProperty(PROPERTY_SERVERPORT, String.valueOf(DEFAULT_SERVERPORT));
        printSupportedSystemProperty(PROPERTY_AIRCRAFT_TIMEOUT_SECONDS,
                String.valueOf(DEFAULT_AIRCRAFT_TIMEOUT_SECONDS));

        String sbsHost = System.getProperty(PROPERTY_SBSHOST, DEFAULT_SBSHOST);
        // Integer.getInteger falls back to the default when the property is absent or is not a
        // valid integer.
        int sbsPort = Integer.getInteger(PROPERTY_SBSPORT, DEFAULT_SBSPORT);
        int serverPort = Integer.getInteger(PROPERTY_SERVERPORT, DEFAULT_SERVERPORT);
        // For example, -Dearthgate.aircraft.timeout.seconds=30 gives 30000 ms.
        int aircraftMillisecondsTimeout = Integer.getInteger(PROPERTY_AIRCRAFT_TIMEOUT_SECONDS,
                DEFAULT_AIRCRAFT_TIMEOUT_SECONDS) * 1000;
        tracker.setMillisecondsTimeout(aircraftMillisecondsTimeout);
        // Connects at once, so the feed must be reachable at startup.
        sbsSocket = new Socket(sbsHost, sbsPort);
        sbsReader = new BufferedReader(new InputStreamReader(sbsSocket.getInputStream()));
        System.out.println("Listening to BaseStation on " + sbsHost + ":" + sbsPort);
        httpServerSocket = new ServerSocket(serverPort);
        System.out.println("Created HTTP server on port " + serverPort);
        System.out.println("Tracking aircrafts with a timeout of " + aircraftMillisecondsTimeout / 1000 + " seconds");
    }

    private void printSupportedSystemProperty(String propName, String def) {
        System.out.println("Supporting system property (-D) : " + propName + " defaults to: " + def);
    }

    /**
     * Neither thread is a daemon, so the JVM keeps running after main returns.
     */
    private void run() {
        startSBSMessageReceiverThread();
        startHttpServerThread();
    }

    private void startSBSMessageReceiverThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    String message;
                    try {
                        message = sbsReader.readLine();
                        if (message == null) {
                            // The feed has closed; the HTTP side goes on serving what was heard.
                            return;
                        }
                        // Each raw line goes to the tracker unparsed; the tracker is shared with
                        // the HTTP threads that read it.
                        tracker.handleSBSMessage(message);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A read failure ends the feed thread for good; nothing reconnects.
                        return;
                    }
                }
            }

        }).start();
    }

    private void startHttpServerThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A failed accept is only printed, and the loop carries on accepting.
                while (true) {
                    try {
                        final Socket s = httpServerSocket.accept();
                        // With one thread per connection, a slow client does not hold up accept.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                handleHttpConnection(s);
                            }

                        }).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }).start();

    }

    private void handleHttpConnection(Socket socket) {
        // try-with-resources closes the socket even when reading or writing throws.
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            // The request line and headers are consumed and ignored, so every request gets the
            // same KML whatever its method or path.
            while ((line = in.readLine()) != null && !line.equals("")) {
                // read until a blank line is encountered, or until the client stops sending
                // hope that this will be sufficient to read the HTTP header
            }
            // UTF-8 here matches both the charset in Content-Type and the XML declaration.
            Writer out = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(socket.getOutputStream()),
                    "UTF-8"));
            // The logged count includes aircraft without positions, which writeKML skips.
            Aircraft[] aircrafts = tracker.getAircrafts();
            sendHTTPResponseHeader(out);
            writeKML(aircrafts, out);
            out.flush();
            socket.close();
            System.out.println("Sent KML for " + aircrafts.length + " aircrafts");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * No Content-Length is sent; with Connection: close, the client finds the end of the body when
     * the socket closes.
     */
    private void sendHTTPResponseHeader(Writer out) throws IOException {
        out.append("HTTP/1.1 200 OK\r\n");
        Date now = new Date();
        // SimpleDateFormat is not thread-safe, and each HTTP connection has its own thread.
        synchronized (HTTP_RESPONSE_DATE_FORMAT) {
            out.append("Date: " + HTTP_RESPONSE_DATE_FORMAT.format(now) + "\r\n");
        }
        out.append("Connection: close\r\n");
        out.append("Content-Type: application/vnd.google-earth.kml+xml; charset=UTF-8\r\n");
        out.append("\r\n");
    }

    private void writePlacemark(Aircraft ac, Writer out) throws IOException {
        // If the aircraft has no callsign, flightId is used as the placemark name.
        String name = ac.hasCallsign() ? ac.getCallsign() : ac.flightId;
        // The Point marks the current position, and the LineString draws the whole stored history
        // as a track.
        Aircraft.Position curPos = ac.getCurrentPosition();
        out.write("<Placemark>");
        out.write("<description>Generated Aircraft Placemark</description>");
        out.write("<name>");
        out.write(name);
        out.write("</name>");
        out.write("<Style>");
        out.write("<IconStyle>");
        out.write("<scale>0.8</scale>");
        out.write("<Icon>");
        out.write("<href>http://maps.google.com/mapfiles/kml/pal2/icon56.png</href>");
        out.write("</Icon>");
        out.write("</IconStyle>");
        out.write("<LineStyle>");
        out.write("<color>Afffffff</color>");
        out.write("<width>3</width>");
        out.write("</LineStyle>");
        out.write("</Style>");
        out.write("<MultiGeometry>");
        out.write("<Point>");
        out.write("<extrude>0</extrude>");
        out.write("<altitudeMode>absolute</altitudeMode>");
        out.write("<coordinates>");
        // KML orders coordinates as longitude, latitude, altitude.
        out.write(String.valueOf(curPos.getLongitude()));
        out.write(",");
        out.write(String.valueOf(curPos.getLatitude()));
        out.write(",");
        out.write(String.valueOf(curPos.getAltitude()));
        out.write("</coordinates>");
        out.write("</Point>");
        out.write("<LineString>");
        out.write("<extrude>0</extrude>");
        out.write("<altitudeMode>absolute</altitudeMode>");
        out.write("<coordinates>");
        writeCoordinateListOfPositions(ac, 0, out);
        out.write("</coordinates>");
        out.write("</LineString>");
        out.write("</MultiGeometry>");
        out.write("</Placemark>");
    }

    /**
     * Writes positions from startPosition onward as lon,lat,alt tuples separated by single spaces.
     * For example, two positions give "x1,y1,z1 x2,y2,z2" with no trailing space. A startPosition
     * at or past the array length writes nothing.
     */
    private void writeCoordinateListOfPositions(Aircraft ac, int startPosition, Writer out) throws IOException {
        Aircraft.Position[] positions = ac.getPositions();
        for (int i = startPosition; i < positions.length; i++) {
            Aircraft.Position pos = positions[i];
            out.write(String.valueOf(pos.getLongitude()));
            out.write(",");
            out.write(String.valueOf(pos.getLatitude()));
            out.write(",");
            out.write(String.valueOf(pos.getAltitude()));
            // The space goes only between tuples, never after the last one.
            if (i + 1 < positions.length) {
                out.write(" ");
            }
        }
    }

    private void writeKML(Aircraft[] acs, Writer out) throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        out.write("<kml xmlns=\"http://earth.google.com/kml/2.0\">\r\n");
        out.write("<Document>");
        out.write("<name>Generated Aircrafts</name>\r\n");
        for (int i = 0; i < acs.length; i++) {
            // Aircraft with no positions get no placemark, since neither the Point nor the
            // LineString would have coordinates.
            if (acs[i].hasPositions()) {
                writePlacemark(acs[i], out);
            }
        }
        out.write("</Document>\r\n");
        out.write("</kml>");
    }
}

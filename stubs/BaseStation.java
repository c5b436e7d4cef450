// Stands in for a BaseStation receiver's SBS feed, a device that this project cannot ship.
// Run with Java's source launcher: java stubs/BaseStation.java FILE [PORT]
// It listens on PORT (30003 by default) and sends each client that connects the lines of FILE,
// each ended by CRLF, then keeps the connection open until the client goes, as a receiver does.

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class BaseStation {

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 30003;
        ServerSocket serverSocket = new ServerSocket(port);
        System.out.println("Feeding " + args[0] + " on port " + port);
        while (true) {
            Socket client = serverSocket.accept();
            new Thread(() -> feed(client, lines)).start();
        }
    }

    private static void feed(Socket client, List<String> lines) {
        try (client) {
            Writer out = new OutputStreamWriter(client.getOutputStream(), "US-ASCII");
            for (String line : lines) {
                out.write(line + "\r\n");
            }
            out.flush();
            InputStream in = client.getInputStream();
            while (in.read() != -1) {
                // the client sends nothing; read() returns -1 once it has gone
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

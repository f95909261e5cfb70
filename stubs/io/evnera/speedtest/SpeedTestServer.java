// Stand-in for the speed-test server that Connector.speedTestHost and Connector.pingPort name (not
// served): answers GET /ping/ping.png with 200 and a PNG body, or, as a captive portal does, with a
// redirect to its login page; each answer closes the connection. Listens on 127.0.0.1.
// Run: java io.evnera.speedtest.SpeedTestServer [port [portal-location]]
package io.evnera.speedtest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class SpeedTestServer implements Closeable {

    /** Size of the image body; the client measures its download speed by it. */
    private static final int IMAGE_SIZE = 64 * 1024;

    private final ServerSocket server;
    private volatile String portal = null;

    /** Starts serving on 127.0.0.1:port (0 picks a free port). */
    public SpeedTestServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "speed-test-client").start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "speed-test-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** With a location, every request is redirected there (302), as by a captive portal; null serves. */
    public void setPortal(String location) {
        portal = location;
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            StringBuilder request = new StringBuilder();
            int b;
            while (request.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1) {
                request.append((char) b);
            }
            OutputStream out = socket.getOutputStream();
            String location = portal;
            if (location != null) {
                out.write(("HTTP/1.1 302 Found\r\nLocation: " + location + "\r\nContent-Length: 0\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } else if (request.toString().startsWith("GET /ping/ping.png ")) {
                byte[] image = new byte[IMAGE_SIZE];
                byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
                System.arraycopy(signature, 0, image, 0, signature.length);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + image.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(image);
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        SpeedTestServer server = new SpeedTestServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            server.setPortal(args[1]);
        }
        System.out.println("speed-test server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}

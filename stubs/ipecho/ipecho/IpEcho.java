// Stand-in for the public-IP web service that MyFtpUtils.checkPublicIP asks: answers every HTTP request with the caller's address as plain text.
package ipecho;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Listens on 127.0.0.1 on a free port. Any request line is accepted, the origin form ("GET /x")
 * as well as the absolute form a client sends to a proxy ("GET http://host/x"), so clients
 * reach it through the http.proxyHost / http.proxyPort settings. Each request is answered with
 * "200 OK" and the caller's address, then the connection is closed.
 */
public final class IpEcho implements Closeable {
    private final ServerSocket server;

    public IpEcho() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "ipecho");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // request line and headers are read and ignored
                }
                byte[] body = socket.getInetAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // closed, or the caller went away: keep serving until closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}

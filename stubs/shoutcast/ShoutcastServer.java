// Stand-in for a SHOUTcast v1 stream server, which can't be had here: it serves only the status
// page /7.html (the line current,status,peak,max,unique,bitrate,title) on 127.0.0.1, from the
// values it is started with. No audio is streamed.
// Start: java -cp target/classes shoutcast.ShoutcastServer [port] "1,1,5,100,3,128,Morning Tone"
package shoutcast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ShoutcastServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[0]) : 8000;
        HttpServer server = start(port, args[args.length - 1]);
        System.out.println("Status page: http://127.0.0.1:" + server.getAddress().getPort() + "/7.html");
    }

    /**
     * Serves the status line at /7.html on the port (0: any free one) until stopped.
     */
    public static HttpServer start(int port, String statusLine) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + statusLine + "</body></html>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/7.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }
}

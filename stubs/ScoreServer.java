import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the game's score server, which is not to be had: a small HTTP server on 127.0.0.1
 * that answers every request with 200 and prints the query it got, one line a request, without
 * decoding it. The game reaches it through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), its own URL unchanged.
 * Run: java stubs/ScoreServer.java [port] (port 0 takes a free one; the first line names it).
 */
public class ScoreServer {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8081, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("score server stand-in on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                String request = in.readLine();
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    // headers are read and left alone
                }
                String target = request == null ? "" : request.split(" ")[1];
                System.out.println(target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1));
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes("ISO-8859-1"));
                out.flush();
            }
        }
    }
}

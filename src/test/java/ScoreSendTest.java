/*
 * Sends the high-score table through the game and checks both answers it can get. A score server
 * script runs as a child process on a free port, and the JVM's HTTP proxy is pointed at it. After
 * the send, each line the server printed must equal a= followed by that row encoded with the
 * game's own xorChars and toHexString. The server is then stopped and the proxy pointed at a
 * socket that accepts but never answers. The game must still be sending until that socket closes,
 * and then report failure.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * Sending the high-score table to the score server's stand-in (stubs/ScoreServer.java), which the
 * game reaches through the JVM's proxy settings, its own URL unchanged.
 */
public class ScoreSendTest {
    static final int MENU = 6, HIGH_SCORES = 10, SENDING = 12;

    /**
     * Runs the game's private static encoders by reflection, so the expected query follows them
     * exactly. The name and score go in the second and third of five fields split by semicolons.
     */
    static String encoded(String name, int score) throws Exception {
        Class<?> menu = Phone.type("MenuCanvas");
        Method xor = menu.getDeclaredMethod("xorChars", char[].class);
        Method hex = menu.getDeclaredMethod("toHexString", char[].class);
        xor.setAccessible(true);
        hex.setAccessible(true);
        String payload = "eXodus;" + name + ";" + score + ";nokia;sk";
        // The casts make each char array the single argument rather than an argument list.
        return (String) hex.invoke(null, (Object) ((String) xor.invoke(null, (Object) payload.toCharArray())).toCharArray());
    }

    static String sent() {
        // No key is pressed here, so the alert must close on its own and hand back to the
        // high-score table.
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
        String said = ((Alert) Phone.current()).getString();
        Phone.waitFor("the table again", () -> Phone.current().getClass().getName().equals("MenuCanvas"));
        assertEquals(HIGH_SCORES, Phone.menuState());
        return said;
    }

    @Test
    public void everyRowReachesTheServerAndAFailureIsSaid() throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            BufferedReader printed = new BufferedReader(new InputStreamReader(server.getInputStream(), "ISO-8859-1"));
            // The server's first line ends in its port, after the last colon.
            String banner = printed.readLine();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", banner.substring(banner.lastIndexOf(':') + 1));

            Phone.start();
            // Either the intro or the main menu is accepted as the state the game starts in.
            Phone.waitFor("the intro", () -> Phone.menuState() == 1 || Phone.menuState() == MENU);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the main menu", () -> Phone.menuState() == MENU);
            while ((Integer) Phone.get("MenuCanvas", "selectedItem") != 4) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            assertEquals(HIGH_SCORES, Phone.menuState());
            Object menu = Phone.current();

            Phone.press(Phone.SOFT1);
            assertEquals("Skore uspesne odoslane", sent());
            Vector<?> names = Phone.get(menu, "highScoreNames");
            Vector<?> values = Phone.get(menu, "highScoreValues");
            for (int i = 0; i < names.size(); i++) {
                // One line per row, in table order, so the game is expected to send one request
                // per row.
                assertEquals("a=" + encoded((String) names.get(i), (Integer) values.get(i)), printed.readLine());
            }
        } finally {
            // Stopping the server frees its port before the silent socket is set up.
            server.destroy();
            server.waitFor();
        }
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            silent.setSoTimeout(20000);
            Phone.press(Phone.SOFT1);
            // The connection is accepted but never read or answered. The empty onPhone call lets
            // the phone handle what it has queued before the state is read. Leaving both blocks
            // closes the sockets, which makes the request fail.
            try (Socket waiting = silent.accept()) {
                Phone.onPhone(() -> { });
                assertEquals("still sending", SENDING, Phone.menuState());
            }
        }
        assertEquals("Odosielanie skore zlyhalo!", sent());
    }
}

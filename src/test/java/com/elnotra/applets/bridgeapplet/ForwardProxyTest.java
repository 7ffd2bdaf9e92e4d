/*
 * Runs the bridge against real relays through a local proxy process. A one-time setup makes a
 * self-signed key the default TLS context, starts a relay with plain and TLS ports and a relay
 * that drops streams, writes a proxy configuration, and points the JVM's HTTPS proxy properties at
 * the proxy. Each test starts a page, plays its listen URL with an RTSP player, and answers the
 * credentials dialog from a helper thread. After all tests, the setup is undone.
 */
package com.elnotra.applets.bridgeapplet;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.normetro.network.SelfSignedKey;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import page.Page;
import relay.RelayServer;

/**
 * The bridge reaches the relay through tinyproxy (CONNECT, BasicAuth) when the JVM's proxy
 * settings name it, with the credentials from appletCookie or from the credentials dialog.
 */
class ForwardProxyTest extends BridgeFixture {

    /**
     * Blank user and password with the cancel button, for cases where the dialog should not be
     * needed or must be turned down.
     */
    private static final String[] CANCEL = {"", "", "cancel"};

    private static RelayServer s_relay;
    private static RelayServer s_dropping;
    private static Process s_proxy;
    private static SSLContext s_default;

    @BeforeAll
    static void startRelayAndProxy(@TempDir Path dir) throws Exception {
        Path key = SelfSignedKey.make(dir);
        // The previous default is kept so it can be restored after all tests.
        s_default = SSLContext.getDefault();
        SSLContext.setDefault(SelfSignedKey.context(key, false));

        s_relay = new RelayServer("--port", "0", "--tls-port", "0", "--keystore", key.toString(),
                "--storepass", SelfSignedKey.PASSWORD, "--user", "admin", "--password", "secret");
        s_relay.start();
        // With --drop-after 1 this relay closes the stream one second after PLAY, which
        // relayClosingTheTunnelIsSeenAtOnce relies on.
        s_dropping = new RelayServer("--port", "0", "--user", "admin", "--password", "secret", "--drop-after", "1");
        s_dropping.start();

        int port;
        // Binding port 0 picks a free port; the socket is closed at once so the proxy can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path conf = dir.resolve("tinyproxy.conf");
        // The proxy accepts only local clients, requires BasicAuth as puser/ppass, and allows
        // CONNECT only to the three relay ports.
        Files.writeString(conf, "Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nBasicAuth puser ppass\n"
                + "ConnectPort " + s_relay.getPort() + "\nConnectPort " + s_relay.getTlsPort() + "\n"
                + "ConnectPort " + s_dropping.getPort() + "\n");
        s_proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("tinyproxy.log").toFile()).start();
        // Tries to connect to the proxy port every 100 ms; the 51st failure, after about 5 s,
        // rethrows the IOException.
        for (int i = 0; ; ++i) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException ex) {
                if (i == 50)
                    throw ex;
                Thread.sleep(100);
            }
        }
        // These are set only once the proxy answers.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(port));
    }

    @AfterAll
    static void stopRelayAndProxy() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // The proxy is stopped before the relays, and waitFor blocks until its process has exited.
        if (s_proxy != null) {
            s_proxy.destroy();
            s_proxy.waitFor();
        }
        if (s_relay != null)
            s_relay.stop();
        if (s_dropping != null)
            s_dropping.stop();
        SSLContext.setDefault(s_default);
    }

    @Test
    @Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a tunnel stuck in the proxy blocks stop
    void reachesRelayThroughProxyWithCredentials() throws Exception {
        // Credentials from appletCookie open the tunnel without a dialog, over TCP and over TLS
        play(start("rtsp", s_relay.getPort(), "puser:ppass"), CANCEL);
        // The same credentials over the relay's TLS port, checked against the self-signed default
        // context set up earlier.
        play(start("rtsps", s_relay.getTlsPort(), "puser:ppass"), CANCEL);

        // None stored: the dialog asks, and the answer kept goes to the page
        Page page = start("rtsp", s_relay.getPort(), null);
        // With no cookie, the dialog helper types puser/ppass, ticks save and presses ok.
        play(page, new String[] {"puser", "ppass", "ok"});
        // The page must be asked to store exactly the typed user:password, with 365.
        assertNotNull(page.awaitCall("storeAppletCookie(puser:ppass, 365)", 1000));

        // A refused password fails the tunnel and the page drops the kept credentials
        page = start("rtsp", s_relay.getPort(), "puser:wrong");
        Thread canceller = answerDialogs(CANCEL);
        try {
            // An empty value with -1 is the call checked for, allowing up to 15 s for the refused
            // tunnel to fail.
            assertNotNull(page.awaitCall("storeAppletCookie(, -1)", 15000));
        } finally {
            stop(page);
            // The dialog thread ends only after the page has stopped, so a dialog shown during
            // shutdown is still cancelled.
            canceller.interrupt();
        }
    }

    @Test
    void relayClosingTheTunnelIsSeenAtOnce() throws Exception {
        Page page = start("rtsp", s_dropping.getPort(), "puser:ppass");
        // try-with-resources closes the player before finally stops the page.
        try (RtspPlayer player = new RtspPlayer(listenUrl(page, 15000), RtspPlayer.Mode.TCP)) {
            player.play();
            // The relay closes 1 s after PLAY: the tunnel ends with it and the bridge reconnects
            assertNotNull(page.awaitCall("AppletStatusUpdate(s, Reconnecting...)", 5000));
        } finally {
            stop(page);
        }
    }

    /**
     * Starts a page whose stream goes to the given relay with the admin/secret login. The
     * notifystatus tag "s" is the first argument of the AppletStatusUpdate calls, and a non-null
     * cookie becomes appletCookie, read as user:password for the proxy.
     */
    private static Page start(String scheme, int port, String cookie) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("url", scheme + "://127.0.0.1:" + port + "/cam");
        params.put("server_ip", "127.0.0.1");
        params.put("server_port", Integer.toString(port));
        params.put("auth_user", "admin");
        params.put("auth_password", "secret");
        params.put("movid", "1");
        params.put("notifystatus", "s");
        if (cookie != null)
            params.put("appletCookie", cookie);
        Page page = new Page(params);
        page.start();
        return page;
    }

    /** Plays the bridge's listen URL, answering any credentials dialog with answer. */
    private static void play(Page page, String[] answer) throws Exception {
        Thread answering = answerDialogs(answer);
        try {
            try (RtspPlayer player = new RtspPlayer(listenUrl(page, 15000), RtspPlayer.Mode.TCP)) {
                // A 200 reply to PLAY and 20 packets within 5 s show that media flowed through the
                // tunnel.
                assertTrue(player.play().startsWith("RTSP/1.0 200"));
                assertTrue(player.awaitPackets(20, 5000));
            }
        } finally {
            // The page is stopped even when an assertion fails, and before the answering thread is
            // interrupted.
            stop(page);
            answering.interrupt();
        }
    }

    /**
     * Until interrupted, fills each credentials dialog shown with user and password, ticks
     * "save", and presses the button named answer[2].
     */
    private static Thread answerDialogs(String[] answer) {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    // invokeAndWait runs the search on the Swing event thread and blocks until it
                    // is done.
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            // Every showing dialog is handled as the credentials dialog. If a
                            // named component is missing, find returns null, and the resulting
                            // exception is caught below, ending the thread.
                            if (w instanceof JDialog && w.isShowing()) {
                                ((JTextComponent) find(w, "user")).setText(answer[0]);
                                ((JTextComponent) find(w, "password")).setText(answer[1]);
                                ((AbstractButton) find(w, "save")).setSelected(true);
                                ((AbstractButton) find(w, answer[2])).doClick();
                            }
                        }
                    });
                    // Checks again every 100 ms; an interrupt during sleep or invokeAndWait throws
                    // and ends the loop.
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
                // interrupted: done
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Depth-first search by component name. It returns the first match in child order, or null
     * when no descendant has that name.
     */
    private static Component find(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName()))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}

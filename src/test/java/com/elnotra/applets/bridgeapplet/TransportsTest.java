package com.elnotra.applets.bridgeapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import page.Page;
import relay.RelayServer;

/**
 * The three ways the bridge carries RTSP besides plain TCP: to the relay through the HTTP tunnel
 * (use_get), to the relay over TLS (a url not starting with rtsp://), and from a player that
 * tunnels RTSP over HTTP to the bridge's local port.
 */
class TransportsTest {

    private RelayServer m_relay;
    private Page m_page;
    private RtspPlayer m_player;

    @AfterEach
    void stopAll() throws Exception
    {
        if (m_player != null)
            m_player.close();
        if (m_page != null) {
            m_page.command("stop");
            m_page.command("destroy");
        }
        if (m_relay != null)
            m_relay.stop();
    }

    @Test
    void relayThroughTheHttpTunnel() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            startRelay();
            String url = startBridge("rtsp://127.0.0.1:" + m_relay.getPort() + "/cam", m_relay.getPort(), "true");
            m_player = new RtspPlayer(url, RtspPlayer.Mode.TCP);
            m_player.play();
            assertTrue(m_player.awaitPackets(50, 5000));
        }
        finally {
            System.setOut(out);
        }
        // The relay heard the tunnel's GET and POST, not plain RTSP
        String relay = printed.toString(StandardCharsets.US_ASCII);
        assertTrue(relay.contains("relay: GET /cam") && relay.contains("relay: POST /cam"), relay);
    }

    @Test
    void relayOverTls(@TempDir Path dir) throws Exception
    {
        String password = "changeit";
        Path key = dir.resolve("relay.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", key.toString(),
                "-storepass", password).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(key)) {
            store.load(in, password.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);

        SSLContext saved = SSLContext.getDefault();
        SSLContext.setDefault(context);
        try {
            startRelay("--tls-port", "0", "--keystore", key.toString(), "--storepass", password);
            int port = m_relay.getTlsPort();
            String url = startBridge("rtsps://127.0.0.1:" + port + "/cam", port, "false");
            m_player = new RtspPlayer(url, RtspPlayer.Mode.TCP);
            m_player.play();
            assertTrue(m_player.awaitPackets(50, 5000));
        }
        finally {
            SSLContext.setDefault(saved);
        }
    }

    @Test
    void playerTunnelsOverHttpAndAStrayPostIsRefused() throws Exception
    {
        startRelay();
        String url = startBridge("rtsp://127.0.0.1:" + m_relay.getPort() + "/cam", m_relay.getPort(), "false");
        m_player = new RtspPlayer(url, RtspPlayer.Mode.HTTP);
        m_player.play();
        assertTrue(m_player.awaitPackets(50, 5000));

        // A POST whose cookie matches no GET: closed unanswered, the tunnel keeps playing
        URI uri = URI.create(url);
        try (Socket stray = new Socket(uri.getHost(), uri.getPort())) {
            stray.setSoTimeout(5000);
            stray.getOutputStream().write(("POST /cam HTTP/1.0\r\nx-sessioncookie: nomatch\r\n"
                    + "Content-Type: application/x-rtsp-tunnelled\r\nContent-Length: 32767\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(200);
            stray.getOutputStream().write(Base64.getEncoder().encode(("OPTIONS " + url
                    + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII)));
            assertEquals(-1, stray.getInputStream().read());
        }
        assertTrue(m_player.awaitPackets(50, 5000));
        assertTrue(m_player.request("OPTIONS", url).contains("RTSP/1.0 200"));
    }

    private void startRelay(String... tls) throws Exception
    {
        m_relay = new RelayServer(Stream.concat(Stream.of("--port", "0", "--user", "u", "--password", "p"),
                Stream.of(tls)).toArray(String[]::new));
        m_relay.start();
    }

    // Starts the page with the relay parameters; answers the listen URL the page is shown
    private String startBridge(String url, int port, String useGet) throws Exception
    {
        m_page = new Page(Map.of("url", url, "server_ip", "127.0.0.1", "server_port", String.valueOf(port),
                "auth_user", "u", "auth_password", "p", "use_get", useGet, "movid", "1"));
        m_page.start();
        String call = m_page.awaitCall("showQuickTime(", 10000);
        assertNotNull(call);
        return call.substring("showQuickTime(".length(), call.indexOf(", "));
    }
}

package com.elnotra.applets.bridgeapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.normetro.network.SelfSignedKey;

import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three ways the bridge carries RTSP besides plain TCP: to the relay through the HTTP tunnel
 * (use_get), to the relay over TLS (a url not starting with rtsp://), and from a player that
 * tunnels RTSP over HTTP to the bridge's local port.
 */
class TransportsTest extends BridgeFixture {

    @Test
    void relayThroughTheHttpTunnel() throws Exception
    {
        m_relay = relay();
        String url = startBridge("rtsp://127.0.0.1:" + m_relay.getPort() + "/cam", m_relay.getPort(), "true");
        m_player = new RtspPlayer(url, RtspPlayer.Mode.TCP);
        m_player.play();
        assertTrue(m_player.awaitPackets(50, 5000));
        // The relay heard the tunnel's GET and POST, not plain RTSP
        String relay = printed();
        assertTrue(relay.contains("relay: GET /cam") && relay.contains("relay: POST /cam"), relay);
    }

    @Test
    void relayOverTls(@TempDir Path dir) throws Exception
    {
        Path key = SelfSignedKey.make(dir);
        SSLContext saved = SSLContext.getDefault();
        SSLContext.setDefault(SelfSignedKey.context(key, false));
        try {
            m_relay = relay("--tls-port", "0", "--keystore", key.toString(), "--storepass", SelfSignedKey.PASSWORD);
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
        m_relay = relay();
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

    // Starts the page with the relay parameters; answers the listen URL the page is shown
    private String startBridge(String url, int port, String useGet) throws Exception
    {
        startPage(Map.of("url", url, "server_ip", "127.0.0.1", "server_port", String.valueOf(port),
                "auth_user", "u", "auth_password", "p", "use_get", useGet, "movid", "1"));
        return listenUrl(m_page, 10000);
    }
}

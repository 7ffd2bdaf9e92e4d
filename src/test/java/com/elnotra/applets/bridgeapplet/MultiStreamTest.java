/*
 * Drives the page's manual stream commands against a relay. start_manual takes a stream name, the
 * stream URL, the relay host and port, user, password, a flag and a number that shows up as movieN
 * in showQuickTime. Each test reads the stream's listen URL back through GetRtspURL and plays it.
 * Status and error callbacks are bound per name and checked through the page's recorded calls.
 */
package com.elnotra.applets.bridgeapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.junit.jupiter.api.Test;

import page.Page;

/**
 * Streams the page starts itself with start_manual: several named streams (numdelaystreams) and
 * the delayed single stream (delay_start).
 */
class MultiStreamTest extends BridgeFixture {

    @Test
    void namedStreamsPlayAtOnceAndRestartAfterStop() throws Exception
    {
        m_relay = relay();
        // Two named streams are allowed, so camC later finds none free.
        startPage(Map.of("numdelaystreams", "2"));
        String relayArgs = " rtsp://127.0.0.1:" + m_relay.getPort() + "/cam 127.0.0.1 " + m_relay.getPort() + " u p false ";
        m_page.command("start_manual camA" + relayArgs + "1");
        m_page.command("start_manual camB" + relayArgs + "2");
        m_page.command("SetStatusCallback camA tagA true");
        m_page.command("SetStatusCallback camB tagB true");
        // Only camB gets an error callback; it is checked at the end, when the relay stops.
        m_page.command("SetErrorCallback camB errB true");
        String urlA = shown(m_page, "camA", "movie1");
        String urlB = shown(m_page, "camB", "movie2");
        // Each stream must listen on its own URL.
        assertNotEquals(urlA, urlB);

        try (RtspPlayer playerA = new RtspPlayer(urlA, RtspPlayer.Mode.TCP);
                RtspPlayer playerB = new RtspPlayer(urlB, RtspPlayer.Mode.TCP)) {
            playerA.play();
            playerB.play();
            assertTrue(playerA.awaitPackets(20, 5000));
            assertTrue(playerB.awaitPackets(20, 5000));
            assertNotNull(m_page.awaitCall("AppletStatusUpdate(tagA, Connected)", 5000));
            assertNotNull(m_page.awaitCall("AppletStatusUpdate(tagB, Connected)", 5000));

            // A third name finds no free stream; stopping one stream leaves the other playing
            m_page.command("start_manual camC" + relayArgs + "3");
            // An empty URL means no stream holds that name.
            assertEquals("", m_page.command("GetRtspURL camC"));
            // Stopping an unknown name must not disturb the running streams.
            m_page.command("stop_stream nosuch");
            m_page.command("stop_stream camA");
            assertEquals("", m_page.command("GetRtspURL camA"));
            // playerB still receiving packets after camA stopped shows that stopping one stream
            // leaves the other running.
            assertTrue(playerB.awaitPackets(20, 5000));
        }

        // The slot freed by camA takes the name camA again, this time with movie 4.
        m_page.command("start_manual camA" + relayArgs + "4");
        try (RtspPlayer player = new RtspPlayer(shown(m_page, "camA", "movie4"), RtspPlayer.Mode.TCP)) {
            player.play();
            assertTrue(player.awaitPackets(20, 5000));
        }

        // Stopping the relay while camB still runs must produce an AppletError call with its errB
        // tag within 5 s.
        m_relay.stop();
        assertNotNull(m_page.awaitCall("AppletError(errB, ", 5000));
    }

    @Test
    void delayedStartConnectsOnStartManual() throws Exception
    {
        m_relay = relay();
        // The server the applet parameters name: a delayed start must not connect to it
        try (ServerSocket idle = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String idlePort = "" + idle.getLocalPort();
            startPage(Map.of("delay_start", "true", "url", "rtsp://127.0.0.1:" + idlePort + "/cam",
                    "server_ip", "127.0.0.1", "server_port", idlePort, "threadreadycallback", "true"));
            // Waiting for the thread-ready call ensures the check below runs after the applet has
            // started.
            assertNotNull(m_page.awaitCall("AppletThreadReady(", 5000));
            idle.setSoTimeout(300);
            // accept timing out after 300 ms means no connection was queued, so the delayed start
            // did not connect to the server named in the parameters.
            assertThrows(SocketTimeoutException.class, idle::accept);

            m_page.command("start_manual anyname rtsp://127.0.0.1:" + m_relay.getPort() + "/cam 127.0.0.1 "
                    + m_relay.getPort() + " u p false 5");
            try (RtspPlayer player = new RtspPlayer(shown(m_page, "anyname", "movie5"), RtspPlayer.Mode.TCP)) {
                player.play();
                assertTrue(player.awaitPackets(20, 5000));
            }
        }
    }

    /**
     * The stream's listen URL, once it listens and the page has been told it (showQuickTime).
     */
    private static String shown(Page page, String name, String movie) throws Exception
    {
        // GetRtspURL returns "" until the stream listens, so it is polled every 20 ms for up to 5
        // s; the showQuickTime check below must then pass within another 5 s.
        long end = System.currentTimeMillis() + 5000;
        String url = page.command("GetRtspURL " + name);
        while (url.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            url = page.command("GetRtspURL " + name);
        }
        // Matching both the URL and the movie ties the call to this stream, for example
        // showQuickTime(urlB, movie2) for camB.
        assertNotNull(page.awaitCall("showQuickTime(" + url + ", " + movie + ")", 5000));
        return url;
    }
}

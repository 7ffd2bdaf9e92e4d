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
import relay.RelayServer;

/**
 * Streams the page starts itself with start_manual: several named streams (numdelaystreams) and
 * the delayed single stream (delay_start).
 */
class MultiStreamTest {

    @Test
    void namedStreamsPlayAtOnceAndRestartAfterStop() throws Exception
    {
        RelayServer relay = new RelayServer("--port", "0", "--user", "u", "--password", "p");
        relay.start();
        Page page = new Page(Map.of("numdelaystreams", "2"));
        page.start();
        String relayArgs = " rtsp://127.0.0.1:" + relay.getPort() + "/cam 127.0.0.1 " + relay.getPort() + " u p false ";
        try {
            page.command("start_manual camA" + relayArgs + "1");
            page.command("start_manual camB" + relayArgs + "2");
            page.command("SetStatusCallback camA tagA true");
            page.command("SetStatusCallback camB tagB true");
            page.command("SetErrorCallback camB errB true");
            String urlA = shown(page, "camA", "movie1");
            String urlB = shown(page, "camB", "movie2");
            assertNotEquals(urlA, urlB);

            try (RtspPlayer playerA = new RtspPlayer(urlA, RtspPlayer.Mode.TCP);
                    RtspPlayer playerB = new RtspPlayer(urlB, RtspPlayer.Mode.TCP)) {
                playerA.play();
                playerB.play();
                assertTrue(playerA.awaitPackets(20, 5000));
                assertTrue(playerB.awaitPackets(20, 5000));
                assertNotNull(page.awaitCall("AppletStatusUpdate(tagA, Connected)", 5000));
                assertNotNull(page.awaitCall("AppletStatusUpdate(tagB, Connected)", 5000));

                // A third name finds no free stream; stopping one stream leaves the other playing
                page.command("start_manual camC" + relayArgs + "3");
                assertEquals("", page.command("GetRtspURL camC"));
                page.command("stop_stream nosuch");
                page.command("stop_stream camA");
                assertEquals("", page.command("GetRtspURL camA"));
                assertTrue(playerB.awaitPackets(20, 5000));
            }

            page.command("start_manual camA" + relayArgs + "4");
            try (RtspPlayer player = new RtspPlayer(shown(page, "camA", "movie4"), RtspPlayer.Mode.TCP)) {
                player.play();
                assertTrue(player.awaitPackets(20, 5000));
            }

            relay.stop();
            assertNotNull(page.awaitCall("AppletError(errB, ", 5000));
        }
        finally {
            page.command("stop");
            page.command("destroy");
            relay.stop();
        }
    }

    @Test
    void delayedStartConnectsOnStartManual() throws Exception
    {
        RelayServer relay = new RelayServer("--port", "0", "--user", "u", "--password", "p");
        relay.start();
        // The server the applet parameters name: a delayed start must not connect to it
        ServerSocket idle = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String idlePort = "" + idle.getLocalPort();
        Page page = new Page(Map.of("delay_start", "true", "url", "rtsp://127.0.0.1:" + idlePort + "/cam",
                "server_ip", "127.0.0.1", "server_port", idlePort, "threadreadycallback", "true"));
        page.start();
        try {
            assertNotNull(page.awaitCall("AppletThreadReady(", 5000));
            idle.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, idle::accept);

            page.command("start_manual anyname rtsp://127.0.0.1:" + relay.getPort() + "/cam 127.0.0.1 "
                    + relay.getPort() + " u p false 5");
            try (RtspPlayer player = new RtspPlayer(shown(page, "anyname", "movie5"), RtspPlayer.Mode.TCP)) {
                player.play();
                assertTrue(player.awaitPackets(20, 5000));
            }
        }
        finally {
            page.command("stop");
            page.command("destroy");
            relay.stop();
            idle.close();
        }
    }

    /**
     * The stream's listen URL, once it listens and the page has been told it (showQuickTime).
     */
    private static String shown(Page page, String name, String movie) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        String url = page.command("GetRtspURL " + name);
        while (url.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            url = page.command("GetRtspURL " + name);
        }
        assertNotNull(page.awaitCall("showQuickTime(" + url + ", " + movie + ")", 5000));
        return url;
    }
}

/*
 * Runs the bridge end to end using BridgeFixture's page, relay and player fields. Each check reads
 * what has been printed: await() counts regex matches, and indexOf comparisons prove the order of
 * callbacks. params() points the applet at the relay. start() stores the relay, starts the page
 * and returns the listen URL from the nth showQuickTime call. Tests that raise logger levels, or
 * add handlers, put them back in finally blocks because loggers are global to the JVM.
 */
package com.elnotra.applets.bridgeapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import relay.RelayServer;

/**
 * One stream started from the applet's parameters, as the page and a media player drive it.
 */
class SingleStreamTest extends BridgeFixture {

    /**
     * Groups: 1 is frames per second, 2 is Kbps, 3 is the loss percentage.
     */
    private static final Pattern STATS = Pattern.compile("AppletStatusUpdate\\(s, (\\d+) frames/sec \\((\\d+) Kbps, (\\d+)% loss\\)\\)");

    @Test
    void startThenPlayPauseAndPlayThroughTheBridge() throws Exception
    {
        String url = start(relay(), "u", "p");
        assertEquals("AppletThreadReady(1.0.1)", m_page.awaitCall("AppletThreadReady(", 0));
        Matcher m = Pattern.compile("rtsp://127\\.0\\.0\\.1:(\\d+)/cam").matcher(url);
        assertTrue(m.matches(), url);
        int port = Integer.parseInt(m.group(1));
        // The listen port has to fall in the range 5540 to 6339.
        assertTrue(port >= 5540 && port <= 6339, url);
        assertEquals(url, m_page.command("GetRtspURL"));
        assertEquals("1.0.1", m_page.command("GetVersion"));
        // showQuickTime only once the relay answered DESCRIBE and SETUP
        String printed = printed();
        // Compares positions in one printed snapshot, showing that the relay's SETUP came before
        // the page was told to show the player.
        assertTrue(printed.indexOf("relay: SETUP") < printed.indexOf("page: showQuickTime("), printed);
        assertTrue(printed.indexOf("AppletStatusUpdate(s, Waiting for camera)") < printed.indexOf("page: showQuickTime("), printed);

        m_player = new RtspPlayer(url, RtspPlayer.Mode.TCP);
        assertTrue(m_player.play().contains("interleaved=0-1"));
        assertTrue(m_player.awaitPackets(50, 5000));
        assertEquals(1, await("AppletStatusUpdate\\(s, Connected\\)", 1, 5000));

        // The first stats period: the relay streams 25 frames a second, 3384 bytes (27 Kbit) a frame
        assertEquals(1, await(STATS.pattern(), 1, 7000));
        Matcher stats = STATS.matcher(printed());
        assertTrue(stats.find());
        int fps = Integer.parseInt(stats.group(1));
        assertTrue(fps >= 22 && fps <= 25, stats.group());
        // Each frame is 3384 bytes, or 27072 bits, which is about 27 Kbit. At 25 fps that is 675
        // Kbps, and the check allows 40 either way.
        assertEquals(fps * 27, Integer.parseInt(stats.group(2)), 40, stats.group());
        assertEquals("0", stats.group(3));

        assertTrue(m_player.request("PAUSE", url).contains(" 200 "));
        assertEquals(1, await("relay: PAUSE ", 1, 3000));
        assertNotNull(m_page.awaitCall("AppletStatusUpdate(s, Video paused)", 3000));
        m_player.request("PLAY", url, "Range: npt=0.000-");
        // The count is 2 because the PLAY from play() is counted too. Likewise the Connected
        // status must appear a second time.
        assertEquals(2, await("relay: PLAY ", 2, 3000));
        assertEquals(2, await("AppletStatusUpdate\\(s, Connected\\)", 2, 3000));
        assertTrue(m_player.awaitPackets(50, 5000));

        // Text too long to parse in one pass is skipped, and the session goes on
        m_player.send("OPTIONS " + url + " RTSP/1.0\r\nCSeq: 99\r\nX-Pad: " + "a".repeat(1700) + "\r\n\r\n");
        // The oversized text must not stop the media, and a regular request right after it must
        // still get a 200.
        assertTrue(m_player.awaitPackets(10, 3000));
        assertTrue(m_player.request("OPTIONS", url).contains(" 200 "));
    }

    @Test
    void udpPlayerReceivesPacketsOnItsClientPorts() throws Exception
    {
        String url = start(relay(), "u", "p");
        m_player = new RtspPlayer(url, RtspPlayer.Mode.UDP);
        // A server_port in the SETUP reply shows that the UDP transport was accepted.
        assertTrue(m_player.play().contains("server_port="));
        assertTrue(m_player.awaitPackets(50, 5000));
    }

    @Test
    void lowFrameRateReportsErr1AfterTwoPeriods() throws Exception
    {
        // With the relay at 2 fps, the frame rate reported in the first stats line must be under
        // 5, and that line must be printed before #err1.
        String url = start(relay("--fps", "2"), "u", "p");
        m_player = new RtspPlayer(url, RtspPlayer.Mode.TCP);
        m_player.play();
        assertEquals(1, await("AppletStatusUpdate\\(s, #err1\\)", 1, 13000));
        Matcher stats = STATS.matcher(printed());
        assertTrue(stats.find());
        assertTrue(Integer.parseInt(stats.group(1)) < 5, stats.group());
        assertTrue(printed().indexOf(stats.group()) < printed().indexOf("#err1"));
    }

    @Test
    void wrongCredentialsReport401() throws Exception
    {
        m_relay = relay();
        // The relay is running, so the 401 from the wrong password is the only possible cause of
        // the error.
        startPage(params("u", "wrong"));
        assertEquals("AppletError(e, Unable to connect to camera <br>(error code: 401 Unauthorized))",
                m_page.awaitCall("AppletError(", 5000));
    }

    @Test
    void relayDroppingThePlayingSessionReportsTheFailedReconnect() throws Exception
    {
        String url = start(relay(), "u", "p");
        m_player = new RtspPlayer(url, RtspPlayer.Mode.TCP);
        m_player.play();
        assertTrue(m_player.awaitPackets(20, 5000));
        // Dropped while playing, the bridge reconnects; the relay is gone, so that fails
        m_relay.stop();
        assertEquals("AppletError(e, Unable to connect to camera)", m_page.awaitCall("AppletError(", 5000));
        String printed = printed();
        int reconnecting = printed.indexOf("AppletStatusUpdate(s, Reconnecting...)");
        // Requiring reconnecting > 0 proves the status was printed at all, and not only that it
        // came before Disconnected.
        assertTrue(reconnecting > 0 && reconnecting < printed.indexOf("AppletStatusUpdate(s, Disconnected)"), printed);
        // With n=2, await returns the count it found after 500 ms. Getting 1 shows that no second
        // AppletError followed.
        assertEquals(1, await("AppletError\\(", 2, 500));
    }

    @Test
    void stopEndsSocketsAndThreadAndStartAgainWorks() throws Exception
    {
        // logging=on changes global logger levels, so the old ones are saved here and restored in
        // finally.
        Map<String, Level> levels = new HashMap<String, Level>();
        for (String name : LOGGERS)
            levels.put(name, Logger.getLogger(name).getLevel());
        // publish() runs on the bridge's threads while the test reads the list, so a concurrent
        // list is used.
        List<String> sent = new CopyOnWriteArrayList<String>();
        Handler rtspTrace = new Handler() {
            @Override public void publish(LogRecord record) { sent.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Index 1 is the RTSP logger, so this handler sees the requests the bridge sends to the
        // relay.
        Logger.getLogger(LOGGERS[1]).addHandler(rtspTrace);
        try {
            m_relay = relay();
            // Counts the Bridge threads before starting, so a stop can be checked as returning to
            // this baseline.
            int before = bridgeThreads(0);
            Map<String, String> params = params("u", "p");
            params.put("logging", "on");
            startPage(params);
            for (String name : LOGGERS)
                assertEquals(Level.FINE, Logger.getLogger(name).getLevel(), name);
            String url = showQuickTime(1);
            // The relay's video SETUP joins the session its audio SETUP opened
            assertTrue(sent.stream().anyMatch(m -> m.contains("/trackID=0 RTSP/1.0\r\n") && m.contains("\r\nSession: ")), sent.toString());
            m_player = new RtspPlayer(url, RtspPlayer.Mode.TCP);
            m_player.play();
            assertTrue(m_player.awaitPackets(20, 5000));

            // After stop, the Bridge threads must have ended, the listen port must refuse
            // connections, and the player's reader must have queued its "closed" entry.
            m_page.command("stop");
            assertEquals(before, bridgeThreads(2000));
            int port = URI.create(url).getPort();
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
            assertTrue(m_player.request("OPTIONS", url).startsWith("closed"));
            m_player.close();
            // Nothing is reported while stopping
            assertFalse(printed().contains("Disconnected") || printed().contains("AppletError("), printed());

            // The second start must produce a second AppletThreadReady and a second showQuickTime.
            // showQuickTime(2) returns the URL from that second call.
            m_page.command("start");
            assertEquals(2, await("AppletThreadReady\\(1\\.0\\.1\\)", 2, 5000));
            url = showQuickTime(2);
            m_player = new RtspPlayer(url, RtspPlayer.Mode.TCP);
            m_player.play();
            assertTrue(m_player.awaitPackets(20, 5000));
            m_page.command("stop");
            m_page.command("destroy");
            assertEquals(before, bridgeThreads(2000));
        }
        finally {
            Logger.getLogger(LOGGERS[1]).removeHandler(rtspTrace);
            for (String name : LOGGERS)
                Logger.getLogger(name).setLevel(levels.get(name));
        }
    }

    @Test
    void loggingOnPrintsTheFineTraceOnTheConsole() throws Exception
    {
        // The page as the README runs it: its own java process, whose standard error is the console
        m_relay = relay();
        // A separate JVM with the same classpath and a limited module set runs page.Page, with
        // logging=on and the parameters as name=value arguments.
        List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "--limit-modules",
                "java.se,jdk.crypto.ec", "-cp", System.getProperty("java.class.path"), "page.Page", "logging=on"));
        params("u", "p").forEach((name, value) -> cmd.add(name + "=" + value));
        File console = File.createTempFile("page", ".err");
        // Standard output is thrown away. Standard error goes to the file, which is read again
        // every 50 ms for up to 10 s until the Session.send trace appears.
        Process page = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(console).start();
        try {
            String printed = "";
            for (long end = System.currentTimeMillis() + 10000; !printed.contains("FINE: Session.send")
                    && System.currentTimeMillis() < end; Thread.sleep(50))
                printed = Files.readString(console.toPath());
            assertTrue(printed.contains("FINE: BridgeControl.threadBegin ") && printed.contains("FINE: TCPSocket.connect: ")
                    && printed.contains("FINE: Session.send"), printed);
        }
        finally {
            // Killed in finally so the child process never outlives a failed assertion.
            page.destroyForcibly();
            console.delete();
        }
    }

    /**
     * The names have the "class " + full-name form. Their order matters, because index 1 picks out
     * the RTSP logger.
     */
    private static final String[] LOGGERS = {
        "class com.elnotra.applets.bridgeapplet.AppletLogger", "class com.normetro.rtsp.RTSPLogger",
        "class com.normetro.network.NetLogger", "class com.normetro.http.HTTPLogger", "class com.normetro.core.CoreLogger" };

    /** Answers the live bridge threads, after waiting up to joinMs for each to end. */
    private static int bridgeThreads(long joinMs) throws InterruptedException
    {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().equals("Bridge"))
                continue;
            // The join runs once per thread, so the total wait can be joinMs times the number of
            // Bridge threads. With 0 it only counts.
            if (joinMs > 0)
                t.join(joinMs);
            if (t.isAlive())
                n++;
        }
        return n;
    }

    private Map<String, String> params(String user, String password)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("url", "rtsp://127.0.0.1:" + m_relay.getPort() + "/cam");
        params.put("server_ip", "127.0.0.1");
        params.put("server_port", String.valueOf(m_relay.getPort()));
        params.put("auth_user", user);
        params.put("auth_password", password);
        // A movid of 7 makes the page call showQuickTime(..., movie7), which showQuickTime()
        // matches. "s" and "e" become the first argument of the status and error callbacks.
        params.put("movid", "7");
        params.put("notifystatus", "s");
        params.put("notifyerror", "e");
        params.put("threadreadycallback", "true");
        return params;
    }

    /** Starts the page on the relay; answers the listen URL that showQuickTime gave. */
    private String start(RelayServer relay, String user, String password) throws Exception
    {
        m_relay = relay;
        startPage(params(user, password));
        return showQuickTime(1);
    }

    private String showQuickTime(int n) throws Exception
    {
        assertEquals(n, await("page: showQuickTime\\(rtsp://[^,]*, movie7\\)", n, 5000));
        Matcher m = Pattern.compile("page: showQuickTime\\((rtsp://[^,]*), movie7\\)").matcher(printed());
        // Steps to the nth match. For example, n=2 skips the URL from the first start.
        for (int i = 0; i < n; ++i)
            m.find();
        return m.group(1);
    }

    /** Waits up to ms until regex has matched n times in what was printed; answers the count. */
    private int await(String regex, int n, long ms) throws InterruptedException
    {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + ms;
        int count;
        do {
            // Counts from scratch over the full output on each pass, so the result can be above n.
            // After the timeout it returns whatever count it reached.
            count = 0;
            Matcher m = p.matcher(printed());
            while (m.find())
                count++;
            if (count >= n)
                return count;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return count;
    }
}

package com.elnotra.applets.bridgeapplet;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import page.Page;
import relay.RelayServer;

/**
 * What the end-to-end tests share: the relay, page and player a test starts, stopped after it,
 * and what was printed meanwhile.
 */
abstract class BridgeFixture {

    private PrintStream m_out;
    private final ByteArrayOutputStream m_printed = new ByteArrayOutputStream();
    RelayServer m_relay;
    Page m_page;
    RtspPlayer m_player;

    @BeforeEach
    void captureOutput()
    {
        // The page prints each page call and the relay each request it receives
        m_out = System.out;
        System.setOut(new PrintStream(new TeeStream(m_out, m_printed), true));
    }

    @AfterEach
    void stopAll() throws Exception
    {
        if (m_player != null)
            m_player.close();
        if (m_page != null)
            stop(m_page);
        if (m_relay != null)
            m_relay.stop();
        System.setOut(m_out);
    }

    /** A started relay on a free port, user u and password p, with the options given. */
    static RelayServer relay(String... options) throws Exception
    {
        RelayServer relay = new RelayServer(Stream.concat(Stream.of("--port", "0", "--user", "u", "--password", "p"),
                Stream.of(options)).toArray(String[]::new));
        relay.start();
        return relay;
    }

    void startPage(Map<String, String> params)
    {
        m_page = new Page(params);
        m_page.start();
    }

    static void stop(Page page)
    {
        page.command("stop");
        page.command("destroy");
    }

    /** Waits up to ms for the page's showQuickTime call; answers the listen URL it gave. */
    static String listenUrl(Page page, long ms) throws InterruptedException
    {
        String call = page.awaitCall("showQuickTime(", ms);
        assertNotNull(call);
        return call.substring("showQuickTime(".length(), call.indexOf(", "));
    }

    String printed()
    {
        synchronized (m_printed) {
            return m_printed.toString(StandardCharsets.ISO_8859_1);
        }
    }

    /** Writes to the console and to a buffer the test reads. */
    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream m_console;
        private final ByteArrayOutputStream m_copy;

        TeeStream(PrintStream console, ByteArrayOutputStream copy)
        {
            m_console = console;
            m_copy = copy;
        }

        @Override
        public void write(int b) throws IOException
        {
            m_console.write(b);
            synchronized (m_copy) {
                m_copy.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            m_console.write(b, off, len);
            synchronized (m_copy) {
                m_copy.write(b, off, len);
            }
        }
    }
}

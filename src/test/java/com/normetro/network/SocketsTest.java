/*
 * Tests TCPSocket, UDPSocket, TLSSocket and SSLSocket over loopback. Each test drives its sockets
 * on one com.normetro.core.Thread that is created before the test and quit after it. onThread
 * posts socket calls to that thread, and socket events land in Recorder queues as strings
 * ("connect", "read ...", "disconnect"), which the test thread takes with next, so assertions
 * follow the order in which events arrive. TLS tests share a keytool-made PKCS#12 key created once
 * per class; its SSLContext becomes the JVM default while the class runs, and the old default is
 * restored afterwards.
 */
package com.normetro.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.normetro.core.ThreadListener;
import com.normetro.core.Timer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocketsTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Raw bytes of the PKCS#12 file, which an accepted TLSSocket receives through setCryptoKey.
     */
    private static byte[] s_key;
    private static SSLContext s_context;
    /**
     * The default context in place before this class, kept so restore can put it back.
     */
    private static SSLContext s_default;

    private com.normetro.core.Thread m_thread;

    // A PKCS#12 key made by keytool; its certificate is what the client side trusts here
    @BeforeAll
    static void makeKey(@TempDir Path dir) throws Exception {
        // Must be read before setDefault below replaces it.
        s_default = SSLContext.getDefault();
        Path file = SelfSignedKey.make(dir);
        s_key = Files.readAllBytes(file);
        s_context = SelfSignedKey.context(file, true);

        // These settings are process-wide: the default context trusts the test certificate and
        // stays installed until restore runs after the last test of the class.
        SSLContext.setDefault(s_context);
        System.setProperty("javax.net.ssl.keyStorePassword", SelfSignedKey.PASSWORD);
    }

    @AfterAll
    static void restore() {
        SSLContext.setDefault(s_default);
        System.clearProperty("javax.net.ssl.keyStorePassword");
    }

    @BeforeEach
    void startThread() throws IOException {
        // A fresh thread for each test; its listener does nothing at begin or end.
        m_thread = com.normetro.core.Thread.create(new ThreadListener() {
            public void threadBegin(com.normetro.core.Thread thread) { }
            public void threadEnd(com.normetro.core.Thread thread) { }
            public boolean threadQuit(com.normetro.core.Thread thread) { return true; }
        }, "sockets-test");
    }

    @AfterEach
    void quitThread() {
        m_thread.quit();
    }

    @Test
    void tcpPairExchangesBytesAndSeesThePeersClose() throws Exception {
        Recorder server = new Recorder();
        Recorder client = new Recorder();
        // For each accepted channel the acceptor wraps it in a TCPSocket reporting to server, and
        // attach stores it as server.m_socket so the test can reply on it.
        InetSocketAddress addr = listen((listen, channel) -> server.attach(new TCPSocket(m_thread, server), channel));
        TCPSocket socket = new TCPSocket(m_thread, client);

        // A null local address leaves the local end unbound before connecting.
        onThread(() -> socket.connect(null, addr));
        assertEquals("connect", client.next());
        onThread(() -> send(socket, "hello"));
        assertEquals("read hello", server.next());
        // server.m_socket is set only after the accept, and the "read hello" awaited above comes
        // after that accept.
        onThread(() -> send(server.m_socket, "world"));
        assertEquals("read world", client.next());
        onThread(() -> socket.disconnect());
        assertEquals("disconnect", server.next());
        // Checked only after the server has seen the close, so the disconnect posted to the socket
        // thread has already run. A closed socket shows neither selector nor channel.
        assertEquals(TCPSocket.class.getName() + "[Selector: null, No channel]", socket.toString());
    }

    @Test
    void udpPairExchangesADatagram() throws Exception {
        Recorder receiver = new Recorder();
        UDPSocket from = new UDPSocket(m_thread, new Recorder());
        UDPSocket to = new UDPSocket(m_thread, receiver);
        // Port 0 lets the system pick a free port for each socket, which binds locally with no
        // peer.
        InetSocketAddress any = new InetSocketAddress(LOOPBACK, 0);

        onThread(() -> {
            from.connect(any, null);
            to.connect(any, null);
            // getLocalAddress gives the port chosen at bind time, so it serves as the destination.
            from.sendTo(ascii("ping"), to.getLocalAddress());
        });
        assertEquals("read ping", receiver.next());
        // The source address passed with the read equals the sender's bound address.
        assertEquals(from.getLocalAddress(), receiver.m_source);
    }

    @Test
    void connectToAnUnresolvedHostLeavesNoChannel() throws Exception {
        // createUnresolved does no lookup, and the .invalid top-level domain is reserved and never
        // resolves.
        InetSocketAddress nowhere = InetSocketAddress.createUnresolved("relay.invalid", 554);
        UDPSocket udp = new UDPSocket(m_thread, new Recorder());
        TCPSocket tcp = new TCPSocket(m_thread, new Recorder());
        CompletableFuture<String> after = new CompletableFuture<String>();

        onThread(() -> {
            assertThrows(UnresolvedAddressException.class, () -> udp.connect(null, nowhere));
            assertThrows(UnresolvedAddressException.class, () -> tcp.connect(null, nowhere));
            // An assertThrows failure is an Error, which onThread does not catch, so it would stay
            // on the socket thread. The result therefore goes back through the future, and on
            // failure after.get times out after 10 seconds.
            after.complete(udp.isConnected() + " " + tcp);
        });
        // A failed connect leaves UDP unconnected and TCP in the same no-channel state as a closed
        // socket.
        assertEquals("false " + TCPSocket.class.getName() + "[Selector: null, No channel]", after.get(10, TimeUnit.SECONDS));
    }

    @Test
    void tlsPairExchangesBytesAndCloses() throws Exception {
        Recorder server = new Recorder();
        Recorder client = new Recorder();
        InetSocketAddress addr = listen((listen, channel) -> {
            // Each accepted channel gets a TLSSocket holding the key bytes, so it can act as the
            // TLS server side.
            TLSSocket accepted = new TLSSocket(m_thread, server);
            accepted.setCryptoKey(s_key);
            server.attach(accepted, channel);
        });
        TLSSocket socket = new TLSSocket(m_thread, client);

        onThread(() -> socket.connect(null, addr));
        assertEquals("connect", client.next());
        // Unlike the plain TCP test, the server end reports connect too. Each end has its own
        // queue, so the order between the two asserts does not matter.
        assertEquals("connect", server.next());
        onThread(() -> send(socket, "hello"));
        assertEquals("read hello", server.next());
        onThread(() -> send(server.m_socket, "world"));
        assertEquals("read world", client.next());
        onThread(() -> socket.disconnect());
        assertEquals("disconnect", server.next());
        // Both ends report the close.
        assertEquals("disconnect", client.next());
    }

    @Test
    void sslSocketTalksToAJsseServer() throws Exception {
        // A JSSE server on a system-chosen loopback port with a backlog of 1, serving the test
        // key.
        try (SSLServerSocket listen = (SSLServerSocket) s_context.getServerSocketFactory().createServerSocket(0, 1, LOOPBACK)) {
            // Runs on a common pool thread. It reads exactly 5 bytes, replies "world" and closes
            // the peer through try-with-resources. An IOException comes back as its text, so the
            // assertion on heard shows the failure.
            CompletableFuture<String> heard = CompletableFuture.supplyAsync(() -> {
                try (java.net.Socket peer = listen.accept()) {
                    byte[] hello = new byte[5];
                    new DataInputStream(peer.getInputStream()).readFully(hello);
                    peer.getOutputStream().write("world".getBytes(StandardCharsets.US_ASCII));
                    return new String(hello, StandardCharsets.US_ASCII);
                } catch (IOException ex) {
                    return ex.toString();
                }
            });
            Recorder client = new Recorder();
            // Sent at TCP connect: held until the handshake ends
            client.m_greeting = "hello";
            SSLSocket socket = new SSLSocket(m_thread, client);

            onThread(() -> socket.connect(null, new InetSocketAddress(LOOPBACK, listen.getLocalPort())));
            assertEquals("connect", client.next());
            // The JSSE server's reply, sent only after it has read the 5-byte greeting.
            assertEquals("read world", client.next());
            assertEquals("hello", heard.get(10, TimeUnit.SECONDS));
            // Seen after the JSSE server closes its end of the connection.
            assertEquals("disconnect", client.next());
        }
    }

    //
    // Helpers
    //

    interface Action {
        void run() throws Exception;
    }

    // Sockets are driven from their own thread, as their callers do
    private void onThread(Action action) {
        // A Timer on m_thread with delay 0 runs the action there. Checked exceptions are wrapped
        // in RuntimeException, and onThread returns at once, so tests wait on Recorder queues or
        // futures.
        new Timer(m_thread, timer -> {
            try {
                action.run();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }, false, 0);
    }

    private InetSocketAddress listen(ListenSocketListener acceptor) throws IOException {
        int port;
        // The probe socket finds a free loopback port and is closed again so ListenSocket can open
        // that port.
        try (ServerSocket probe = new ServerSocket(0, 1, LOOPBACK)) {
            port = probe.getLocalPort();
        }
        InetSocketAddress addr = new InetSocketAddress(LOOPBACK, port);
        // The ListenSocket is not kept: for each accepted connection it calls the acceptor with
        // itself and the channel.
        new ListenSocket(m_thread, acceptor).open(addr);
        return addr;
    }

    private static ByteBuffer ascii(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(Socket socket, String text) throws IOException {
        socket.send(ascii(text));
    }

    // Keeps what a socket reports, in order
    static class Recorder implements SocketListener {
        /**
         * Written on the socket thread and read on the test thread; the blocking queue carries
         * values safely between them.
         */
        final BlockingQueue<String> m_events = new LinkedBlockingQueue<String>();
        /**
         * volatile because the socket thread writes these fields and the test thread reads them.
         */
        volatile Socket m_socket;
        volatile InetSocketAddress m_source;
        /**
         * Set on the test thread before the socket is created and connect is posted.
         */
        String m_greeting;

        void attach(Socket socket, SocketChannel channel) {
            m_socket = socket;
            try {
                socket.attach(channel);
            } catch (IOException ex) {
                // A failed attach becomes an event, so the next next() answers it instead of the
                // event the test expects.
                m_events.add("attach " + ex);
            }
        }

        String next() throws InterruptedException {
            // Answers null after 10 seconds without an event, so a missing event fails its
            // assertEquals instead of hanging.
            return m_events.poll(10, TimeUnit.SECONDS);
        }

        public void connectEvent(Socket socket) {
            m_events.add("connect");
            try {
                // The greeting goes out from inside connectEvent, so it is sent as soon as the
                // connection is reported.
                if (m_greeting != null)
                    send(socket, m_greeting);
            } catch (IOException ex) {
                m_events.add("send " + ex);
            }
        }

        public void readEvent(Socket socket, ByteBuffer buffer, InetSocketAddress srcAddr) {
            // TLS 1.3 session tickets come as empty reads
            if (!buffer.hasRemaining())
                return;
            // Set before the event is queued, so a test that has taken this read through next sees
            // the matching source.
            m_source = srcAddr;
            m_events.add("read " + StandardCharsets.US_ASCII.decode(buffer));
        }

        public void disconnectEvent(Socket socket, IOException ex) {
            // The exception is ignored: a peer close and an error are recorded the same way.
            m_events.add("disconnect");
        }
    }
}

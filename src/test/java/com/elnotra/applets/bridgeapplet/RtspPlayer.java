/*
 * Drives a single RTSP session against the bridge from a test and counts the media packets that
 * come back. The constructor connects and starts a reader thread. That thread puts every text
 * reply into a queue, which reply() drains with a ten-second limit, and it counts every
 * interleaved frame. request() matches replies by arrival order, not by CSeq, so only one request
 * may be outstanding at a time. play() runs the standard request sequence, and in UDP mode it adds
 * a datagram thread that feeds the same counter that awaitPackets polls.
 */
package com.elnotra.applets.bridgeapplet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small RTSP media player for the tests: plays the bridge's listen URL over interleaved TCP,
 * over UDP, or tunnelled in HTTP (GET for replies and media, POST for base64 requests), and
 * counts the RTP packets it receives.
 */
final class RtspPlayer implements AutoCloseable {

    /**
     * Media always arrives on m_socket, except in UDP mode. In HTTP mode the GET connection
     * carries replies and interleaved frames, while requests go out on the POST connection.
     */
    enum Mode { TCP, UDP, HTTP }

    /**
     * Incremented by the reader thread and by the UDP thread, and read by the test thread, so it
     * has to be atomic.
     */
    final AtomicInteger m_packets = new AtomicInteger();
    /**
     * Unbounded. After the stream fails, the last entry is a "closed: ..." line, so a request sent
     * after that returns the line at once instead of timing out.
     */
    private final BlockingQueue<String> m_replies = new LinkedBlockingQueue<String>();
    private final Mode m_mode;
    private final String m_url;
    private final Socket m_socket;
    private Socket m_postSocket;
    private DatagramSocket m_udp;
    /**
     * Holds the id from the first reply that carries a Session header. Every later request sends
     * it back.
     */
    private String m_session;
    /**
     * Pre-incremented in request(), so the first request carries CSeq 1.
     */
    private int m_cseq;

    RtspPlayer(String url, Mode mode) throws IOException {
        m_url = url;
        m_mode = mode;
        URI uri = URI.create(url);
        m_socket = new Socket(uri.getHost(), uri.getPort());
        if (mode == Mode.HTTP) {
            // The bridge pairs the GET and the POST by this cookie. A hex nanoTime makes it differ
            // from one player to the next.
            String cookie = Long.toHexString(System.nanoTime());
            write(m_socket, "GET " + uri.getPath() + " HTTP/1.0\r\nx-sessioncookie: " + cookie
                    + "\r\nAccept: application/x-rtsp-tunnelled\r\n\r\n");
            m_postSocket = new Socket(uri.getHost(), uri.getPort());
            // The reader must already be running, because the HTTP answer to the GET reaches
            // reply() only through readLoop's queue.
            new Thread(this::readLoop, "RtspPlayer").start();
            String ok = reply();
            if (!ok.contains(" 200 "))
                throw new IOException("tunnel GET refused: " + ok);
            // The POST body is never finished. Each later request is appended to it as base64
            // text, as request() does.
            write(m_postSocket, "POST " + uri.getPath() + " HTTP/1.0\r\nx-sessioncookie: " + cookie
                    + "\r\nContent-Type: application/x-rtsp-tunnelled\r\nContent-Length: 32767\r\n\r\n");
        } else {
            new Thread(this::readLoop, "RtspPlayer").start();
        }
    }

    /** Sends one request and answers the reply (status line, headers and body). */
    String request(String method, String url, String... headers) throws IOException {
        StringBuilder sb = new StringBuilder(method + " " + url + " RTSP/1.0\r\nCSeq: " + (++m_cseq) + "\r\n");
        if (m_session != null)
            sb.append("Session: ").append(m_session).append("\r\n");
        for (String h : headers)
            sb.append(h).append("\r\n");
        String text = sb.append("\r\n").toString();
        // In HTTP mode only the request goes out over POST. Its reply still comes back on the GET
        // socket through readLoop.
        if (m_mode == Mode.HTTP)
            write(m_postSocket, Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII)));
        else
            write(m_socket, text);
        String reply = reply();
        // The match stops at ';', so "Session: 4a1f;timeout=60" stores "4a1f".
        Matcher m = Pattern.compile("Session: *([^;\r\n]+)").matcher(reply);
        if (m_session == null && m.find())
            m_session = m.group(1).trim();
        return reply;
    }

    /** Sends text as it is, answered by nothing. */
    void send(String text) throws IOException {
        // Nothing is taken from the queue here, so any reply this text draws would be returned by
        // the next request() instead of that request's own reply.
        write(m_socket, text);
    }

    /** OPTIONS, DESCRIBE, SETUP of the first track, PLAY; answers the SETUP reply. */
    String play() throws IOException {
        request("OPTIONS", m_url);
        String sdp = request("DESCRIBE", m_url, "Accept: application/sdp");
        // The search starts at the first "m=" line, so a session-level a=control that comes before
        // the media sections is not taken as the track.
        Matcher m = Pattern.compile("a=control:(\\S+)").matcher(sdp.substring(sdp.indexOf("m=")));
        if (!m.find())
            throw new IOException("no track in " + sdp);
        String transport;
        if (m_mode == Mode.UDP) {
            // Port 0 lets the system pick the port. A pick of 50000 advertises
            // client_port=50000-50001, but only 50000 is read.
            m_udp = new DatagramSocket(0);
            // The timeout makes receive() return every 200 ms, so the loop notices close() without
            // blocking forever.
            m_udp.setSoTimeout(200);
            int port = m_udp.getLocalPort();
            transport = "Transport: RTP/AVP;unicast;client_port=" + port + "-" + (port + 1);
            Thread t = new Thread(() -> {
                byte[] buf = new byte[2048];
                while (!m_udp.isClosed()) {
                    try {
                        m_udp.receive(new DatagramPacket(buf, buf.length));
                        // Every datagram counts, whatever it holds.
                        m_packets.incrementAndGet();
                    } catch (IOException ex) {
                        // timeout or closed
                    }
                }
            });
            // A daemon thread, so a player that is never closed cannot keep the JVM alive.
            t.setDaemon(true);
            t.start();
        } else {
            // Channels 0 and 1 are both counted in readLoop, because it counts every '$' frame
            // whatever its channel.
            transport = "Transport: RTP/AVP/TCP;unicast;interleaved=0-1";
        }
        // The control value is appended to the base URL, for example "/cam" plus "trackID=1" gives
        // ".../cam/trackID=1".
        String setup = request("SETUP", m_url + "/" + m.group(1), transport);
        request("PLAY", m_url, "Range: npt=0.000-");
        return setup;
    }

    /** Waits until at least n more packets than now have arrived; answers whether they did. */
    boolean awaitPackets(int n, long ms) throws InterruptedException {
        // The target is relative to the current count. With 120 packets already counted and n=50,
        // it waits for 170.
        int target = m_packets.get() + n;
        long end = System.currentTimeMillis() + ms;
        while (m_packets.get() < target && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // The count is checked again after the loop, so a packet that arrives just at the deadline
        // still counts.
        return m_packets.get() >= target;
    }

    private String reply() throws IOException {
        try {
            String r = m_replies.poll(10, TimeUnit.SECONDS);
            if (r == null)
                throw new IOException("no reply");
            return r;
        } catch (InterruptedException ex) {
            // Wrapping the interruption lets callers handle a single exception type.
            throw new IOException(ex);
        }
    }

    private static void write(Socket s, String text) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Splits what the bridge sends into interleaved packets (counted) and text replies (queued). */
    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(m_socket.getInputStream());
            while (true) {
                // Frame layout: '$', a channel byte (ignored), a 16-bit big-endian length, then
                // the payload. For example 0x05 0x00 skips 1280 bytes.
                int b = in.readUnsignedByte();
                if (b == '$') {
                    in.readUnsignedByte();
                    in.skipNBytes(in.readUnsignedShort());
                    m_packets.incrementAndGet();
                    continue;
                }
                StringBuilder head = new StringBuilder().append((char) b);
                // The header is read one byte at a time up to the blank line, so it never consumes
                // bytes that belong to a following frame.
                while (!head.toString().endsWith("\r\n\r\n"))
                    head.append((char) in.readUnsignedByte());
                // The match ignores case. A DESCRIBE reply's SDP body is read in full, so play()
                // can search it for the track.
                Matcher m = Pattern.compile("(?i)Content-Length: *(\\d+)").matcher(head);
                if (m.find()) {
                    byte[] body = new byte[Integer.parseInt(m.group(1))];
                    in.readFully(body);
                    head.append(new String(body, StandardCharsets.US_ASCII));
                }
                m_replies.add(head.toString());
            }
        } catch (IOException ex) {
            // Reached at end of stream or when close() shuts the socket. The loop ends, so this is
            // always the final entry.
            m_replies.add("closed: " + ex);
        }
    }

    @Override
    public void close() throws IOException {
        // The UDP socket is closed first so its thread leaves the loop. Closing m_socket ends
        // readLoop through its exception.
        if (m_udp != null)
            m_udp.close();
        if (m_postSocket != null)
            m_postSocket.close();
        m_socket.close();
    }
}

/*
 * Stand-in for the relay (camera) server the bridge connects to: an RTSP server for one camera stream, written from
 * the RTSP (RFC 2326) and HTTP protocols and from what com.normetro.rtsp.ClientSession sends. Plain JDK only.
 *
 * It serves RTSP over plain TCP, over TLS (a PKCS#12 key store it is given) and through the RTSP-over-HTTP tunnel on
 * the plain port (a GET and a POST joined by x-sessioncookie; base64 RTSP in the POST, replies on the GET). Basic auth
 * against the user and password it is started with (OPTIONS goes without). DESCRIBE answers one H264 video track
 * (trackID=0) and one PCMU audio track (trackID=1); SETUP takes interleaved TCP only; PLAY streams synthetic RTP
 * packets interleaved at 25 frames a second (3 video packets a frame, the last with the marker bit, and one audio
 * packet a frame) until PAUSE, TEARDOWN or close. It listens on the loopback address only.
 *
 * Command line:
 *   java -cp <classes> relay.RelayServer --port 5554 --user U --password P
 *        [--tls-port 5555 --keystore f.p12 --storepass pw] [--drop-after SECONDS] [--fps N]
 * --drop-after closes the connection (both tunnel connections) that many seconds after its first PLAY.
 * --fps sets the frame rate streamed (default 25).
 * A port of 0 takes a free port.
 *
 * In-process API:
 *   RelayServer relay = new RelayServer("--port", "0", "--user", "U", "--password", "P"); // the same options
 *   relay.start();            // binds the ports and accepts in background threads (throws on a bind/key failure)
 *   relay.getPort();          // the plain (and tunnel) port; getTlsPort() the TLS one, -1 without TLS
 *   relay.stop();             // closes the ports and every connection, stops streaming
 * Each request received is printed to stdout as "relay: METHOD URI".
 */
package relay;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RelayServer
{
    private static final String SDP =
        "v=0\r\n" +
        "o=- 1 1 IN IP4 127.0.0.1\r\n" +
        "s=Camera\r\n" +
        "c=IN IP4 0.0.0.0\r\n" +
        "t=0 0\r\n" +
        "m=video 0 RTP/AVP 96\r\n" +
        "a=rtpmap:96 H264/90000\r\n" +
        // sprop-parameter-sets: a hand-made baseline SPS (320x240, POC type 2) and PPS, so a player learns the size
        "a=fmtp:96 packetization-mode=1;profile-level-id=42c01e;sprop-parameter-sets=Z0LAHtoFB+Q=,aM48gA==\r\n" +
        "a=framerate:25\r\n" +
        "a=control:trackID=0\r\n" +
        "m=audio 0 RTP/AVP 0\r\n" +
        "a=rtpmap:0 PCMU/8000\r\n" +
        "a=ptime:40\r\n" +
        "a=control:trackID=1\r\n";

    private int    m_port = 5554;
    private int    m_tlsPort = -1;
    private String m_user = "";
    private String m_password = "";
    private String m_keystore;
    private String m_storepass = "";
    private int    m_dropAfter;
    private int    m_fps = 25;

    private ServerSocket m_listen;
    private ServerSocket m_tlsListen;
    private final Set<Socket>           m_sockets = ConcurrentHashMap.newKeySet();
    private final Map<String, Conn>     m_tunnels = new ConcurrentHashMap<String, Conn>();
    private final ScheduledExecutorService m_sched = Executors.newScheduledThreadPool(4);
    private final Random                m_random = new Random();

    public RelayServer(String... args)
    {
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            String v = args[i + 1];
            switch (args[i])
            {
                case "--port":       m_port = Integer.parseInt(v); break;
                case "--tls-port":   m_tlsPort = Integer.parseInt(v); break;
                case "--user":       m_user = v; break;
                case "--password":   m_password = v; break;
                case "--keystore":   m_keystore = v; break;
                case "--storepass":  m_storepass = v; break;
                case "--drop-after": m_dropAfter = Integer.parseInt(v); break;
                case "--fps":        m_fps = Integer.parseInt(v); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        RelayServer relay = new RelayServer(args);
        relay.start();
        System.out.println("relay: listening on port " + relay.getPort() +
                           (relay.m_tlsListen != null ? ", TLS port " + relay.getTlsPort() : ""));
    }

    public void start() throws Exception
    {
        InetAddress lo = InetAddress.getLoopbackAddress();
        m_listen = new ServerSocket(m_port, 50, lo);
        if (m_tlsPort >= 0)
        {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream f = new FileInputStream(m_keystore))
            {
                ks.load(f, m_storepass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, m_storepass.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            m_tlsListen = ctx.getServerSocketFactory().createServerSocket(m_tlsPort, 50, lo);
            acceptLoop(m_tlsListen);
        }
        acceptLoop(m_listen);
    }

    public int getPort()
    {
        return m_listen.getLocalPort();
    }

    public int getTlsPort()
    {
        return m_tlsListen != null ? m_tlsListen.getLocalPort() : -1;
    }

    public void stop()
    {
        close(m_listen);
        close(m_tlsListen);
        for (Socket s : m_sockets)
            close(s);
        m_sched.shutdownNow();
    }

    private void acceptLoop(ServerSocket listen)
    {
        Thread t = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket s = listen.accept();
                    m_sockets.add(s);
                    Thread c = new Thread(new Conn(s), "relay-conn");
                    c.setDaemon(true);
                    c.start();
                }
            }
            catch (IOException ex)
            {
                // closed by stop()
            }
        }, "relay-accept");
        t.start();
    }

    private static void close(java.io.Closeable c)
    {
        try
        {
            if (c != null)
                c.close();
        }
        catch (IOException ex)
        {
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n')
        {
            if (b < 0)
            {
                if (line.size() == 0)
                    return null;
                break;
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).trim();
    }

    // prints "relay: METHOD URI" and answers {METHOD, URI}
    private static String[] printRequest(String line)
    {
        String[] parts = (line + " ").split(" ");
        String[] request = { parts[0], parts.length > 1 ? parts[1] : "" };
        System.out.println("relay: " + request[0] + " " + request[1]);
        return request;
    }

    // header lines up to the empty line, names in lower case
    private static Map<String, String> readHeaders(InputStream in) throws IOException
    {
        Map<String, String> headers = new HashMap<String, String>();
        String line;
        while ((line = readLine(in)) != null && line.length() > 0)
        {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private boolean authorized(String authorization)
    {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
            return false;
        try
        {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(m_user + ":" + m_password);
        }
        catch (IllegalArgumentException ex)
        {
            return false;
        }
    }

    /** Base64 text in, decoded bytes out: each 4-character group is decoded on its own, so padded pieces may follow one another. */
    private static class Base64Input extends InputStream
    {
        private final InputStream m_raw;
        private byte[] m_bytes = new byte[0];
        private int    m_pos;

        Base64Input(InputStream raw)
        {
            m_raw = raw;
        }

        @Override
        public int read() throws IOException
        {
            while (m_pos >= m_bytes.length)
            {
                byte[] quad = new byte[4];
                for (int n = 0; n < 4; )
                {
                    int b = m_raw.read();
                    if (b < 0)
                        return -1;
                    if (!Character.isWhitespace(b))
                        quad[n++] = (byte) b;
                }
                m_bytes = Base64.getDecoder().decode(quad);
                m_pos = 0;
            }
            return m_bytes[m_pos++] & 0xff;
        }
    }

    /** One accepted connection. For a tunnel, the GET's Conn holds the RTSP session and its POST's requests are handled by it. */
    private class Conn implements Runnable
    {
        private final Socket m_socket;
        private OutputStream m_out;
        private boolean      m_authed;
        private String       m_sessionId;
        private int          m_videoChannel = -1;
        private int          m_audioChannel = -1;
        private ScheduledFuture<?> m_stream;
        private boolean      m_dropScheduled;
        private Socket       m_post;
        private int[]        m_seq = new int[2];    // next sequence number, video and audio
        private int          m_frame;

        Conn(Socket socket)
        {
            m_socket = socket;
        }

        @Override
        public void run()
        {
            try
            {
                InputStream in = new BufferedInputStream(m_socket.getInputStream());
                m_out = m_socket.getOutputStream();
                in.mark(8);
                byte[] first = in.readNBytes(5);
                in.reset();
                String start = new String(first, StandardCharsets.ISO_8859_1);
                if (start.startsWith("GET ") || start.startsWith("POST "))
                    tunnel(in);
                else
                    serve(in, this);
            }
            catch (IOException | RuntimeException ex)
            {
                // connection closed or garbled: end it
            }
            finally
            {
                end();
            }
        }

        private synchronized void end()
        {
            stopStream();
            close(m_post);
            close(m_socket);
            m_sockets.remove(m_socket);
        }

        private void tunnel(InputStream in) throws IOException
        {
            String line = readLine(in);
            printRequest(line);
            Map<String, String> headers = readHeaders(in);
            String cookie = headers.get("x-sessioncookie");
            if (!authorized(headers.get("authorization")))
            {
                send(("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"relay\"\r\n" +
                      "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if (cookie == null)
            {
                send("HTTP/1.0 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if (line.startsWith("GET "))
            {
                m_authed = true;
                m_tunnels.put(cookie, this);
                send(("HTTP/1.0 200 OK\r\nContent-Type: application/x-rtsp-tunnelled\r\n" +
                      "Cache-Control: no-cache\r\nPragma: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                try
                {
                    while (in.read() >= 0)
                    {
                        // nothing is expected on the GET connection; wait for its close
                    }
                }
                finally
                {
                    m_tunnels.remove(cookie, this);
                }
            }
            else
            {
                Conn get = m_tunnels.get(cookie);
                if (get == null)
                {
                    send("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                synchronized (get)
                {
                    get.m_post = m_socket;
                }
                serve(new Base64Input(in), get);
            }
        }

        // reads RTSP requests (and skips interleaved '$' frames) until the stream ends; target answers them
        private void serve(InputStream in, Conn target) throws IOException
        {
            while (true)
            {
                int b = in.read();
                if (b < 0)
                    return;
                if (b == '$')
                {
                    in.read();
                    int len = (in.read() << 8) | in.read();
                    if (len < 0)
                        return;
                    in.skipNBytes(len);
                    continue;
                }
                if (b == '\r' || b == '\n')
                    continue;
                String rest = readLine(in);
                if (rest == null)
                    return;
                String line = (char) b + rest;
                Map<String, String> headers = readHeaders(in);
                String length = headers.get("content-length");
                if (length != null)
                    in.readNBytes(Integer.parseInt(length));
                String[] parts = printRequest(line);
                target.handle(parts[0], parts[1], headers);
            }
        }

        private synchronized void handle(String method, String uri, Map<String, String> headers) throws IOException
        {
            String cseq = headers.get("cseq");
            if (!method.equals("OPTIONS") && !m_authed)
            {
                if (!authorized(headers.get("authorization")))
                {
                    reply(401, "Unauthorized", cseq, "WWW-Authenticate: Basic realm=\"relay\"\r\n", null);
                    return;
                }
                m_authed = true;
            }
            String session = m_sessionId != null ? "Session: " + m_sessionId + ";timeout=60\r\n" : "";
            switch (method)
            {
                case "OPTIONS":
                    reply(200, "OK", cseq,
                          "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER, SET_PARAMETER\r\n", null);
                    break;
                case "DESCRIBE":
                    String base = uri.endsWith("/") ? uri : uri + "/";
                    reply(200, "OK", cseq, "Content-Base: " + base + "\r\nContent-Type: application/sdp\r\n", SDP);
                    break;
                case "SETUP":
                    String transport = headers.getOrDefault("transport", "");
                    boolean video = uri.endsWith("trackID=0");
                    if (!video && !uri.endsWith("trackID=1"))
                    {
                        reply(404, "Not Found", cseq, "", null);
                        break;
                    }
                    if (!transport.toUpperCase().startsWith("RTP/AVP/TCP"))
                    {
                        reply(461, "Unsupported Transport", cseq, "", null);
                        break;
                    }
                    int channel = video ? 0 : 2;
                    int at = transport.indexOf("interleaved=");
                    if (at >= 0)
                        channel = Integer.parseInt(transport.substring(at + 12).split("[-;,]")[0].trim());
                    if (video)
                        m_videoChannel = channel;
                    else
                        m_audioChannel = channel;
                    if (m_sessionId == null)
                        m_sessionId = String.format("%08X", m_random.nextInt());
                    reply(200, "OK", cseq, "Transport: RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1) +
                          "\r\nSession: " + m_sessionId + ";timeout=60\r\n", null);
                    break;
                case "PLAY":
                    if (m_sessionId == null)
                    {
                        reply(455, "Method Not Valid in This State", cseq, "", null);
                        break;
                    }
                    reply(200, "OK", cseq, session + "Range: npt=0.000-\r\n", null);
                    if (m_stream == null)
                        m_stream = m_sched.scheduleAtFixedRate(this::sendFrame, 0, 1000 / m_fps, TimeUnit.MILLISECONDS);
                    if (m_dropAfter > 0 && !m_dropScheduled)
                    {
                        m_dropScheduled = true;
                        m_sched.schedule(() -> {
                            System.out.println("relay: dropping the session");
                            end();
                        }, m_dropAfter, TimeUnit.SECONDS);
                    }
                    break;
                case "PAUSE":
                    stopStream();
                    reply(200, "OK", cseq, session, null);
                    break;
                case "TEARDOWN":
                    stopStream();
                    reply(200, "OK", cseq, session, null);
                    m_sessionId = null;
                    m_videoChannel = -1;
                    m_audioChannel = -1;
                    break;
                case "GET_PARAMETER":
                case "SET_PARAMETER":
                    reply(200, "OK", cseq, session, null);
                    break;
                default:
                    reply(501, "Not Implemented", cseq, "", null);
            }
        }

        private void stopStream()
        {
            if (m_stream != null)
                m_stream.cancel(false);
            m_stream = null;
        }

        private void reply(int code, String reason, String cseq, String headers, String body) throws IOException
        {
            StringBuilder sb = new StringBuilder("RTSP/1.0 ").append(code).append(' ').append(reason).append("\r\n");
            if (cseq != null)
                sb.append("CSeq: ").append(cseq).append("\r\n");
            sb.append(headers);
            if (body != null)
                sb.append("Content-Length: ").append(body.length()).append("\r\n");
            sb.append("\r\n");
            if (body != null)
                sb.append(body);
            send(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        }

        private void send(byte[] data) throws IOException
        {
            synchronized (m_out)
            {
                m_out.write(data);
                m_out.flush();
            }
        }

        // one video frame as 3 H264 FU-A packets (marker on the last) and one 40 ms PCMU packet; synthetic bytes
        private void sendFrame()
        {
            try
            {
                if (m_videoChannel >= 0)
                {
                    for (int i = 0; i < 3; i++)
                    {
                        byte[] payload = new byte[1000];
                        payload[0] = (byte) 0x7c;                                       // FU indicator, type 28
                        payload[1] = (byte) ((i == 0 ? 0x80 : 0) | (i == 2 ? 0x40 : 0) | 5);  // FU header, IDR
                        if (i == 0)
                        {
                            payload[2] = (byte) 0x88;   // slice header: first_mb 0, I slice, pps 0, frame_num 0,
                            payload[3] = (byte) 0x84;   // idr_pic_id 0, marking 00, qp_delta 0, no deblocking;
                            payload[4] = (byte) 0xa8;   // the slice data after it is synthetic
                        }
                        sendRtp(m_videoChannel, 96, i == 2, m_frame * (90000 / m_fps), 0x11111111, payload);
                    }
                }
                if (m_audioChannel >= 0)
                {
                    byte[] payload = new byte[320];
                    java.util.Arrays.fill(payload, (byte) 0xff);
                    sendRtp(m_audioChannel, 0, false, m_frame * 320, 0x22222222, payload);
                }
                m_frame++;
            }
            catch (IOException ex)
            {
                throw new IllegalStateException(ex);     // ends the repeating task
            }
        }

        private void sendRtp(int channel, int payloadType, boolean marker, int timestamp, int ssrc, byte[] payload)
        throws IOException
        {
            int len = 12 + payload.length;
            byte[] p = new byte[4 + len];
            p[0] = '$';
            p[1] = (byte) channel;
            p[2] = (byte) (len >> 8);
            p[3] = (byte) len;
            p[4] = (byte) 0x80;                                                         // RTP version 2
            p[5] = (byte) ((marker ? 0x80 : 0) | payloadType);
            int seq = m_seq[payloadType == 96 ? 0 : 1]++;
            p[6] = (byte) (seq >> 8);
            p[7] = (byte) seq;
            for (int i = 0; i < 4; i++)
            {
                p[8 + i]  = (byte) (timestamp >> (24 - 8 * i));
                p[12 + i] = (byte) (ssrc >> (24 - 8 * i));
            }
            System.arraycopy(payload, 0, p, 16, payload.length);
            send(p);
        }
    }
}

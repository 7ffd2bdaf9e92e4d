/*
 * Models one RTSP session over a receive socket and a send socket, which may be the same object,
 * and serves as a base whose protected state and no-op socket callbacks subclasses build on.
 * Static header and message factories shared by all sessions are created once through init, which
 * the constructor calls. Outgoing messages are encoded as UTF-8 text and written only to a
 * connected TCP or TLS send socket. Media UDP socket pairs are bound on consecutive ports taken
 * from a static counter shared across sessions, and endSession closes the sockets and notifies the
 * listener once.
 */
package com.normetro.rtsp;

import com.normetro.network.Socket;
import com.normetro.network.SocketListener;
import com.normetro.network.TCPSocket;
import com.normetro.network.TLSSocket;
import com.normetro.network.UDPSocket;
import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.MessageFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Properties;

public class Session implements SocketListener
{
    /**
     * Creates each factory only while its static field is still null, so later calls from every
     * constructor reuse the first instances.
     */
    protected static void init()
    {
        if (m_headerFactory == null)
            m_headerFactory = RtspFactory.getInstance().createHeaderFactory();
        if (m_messageFactory == null)
            m_messageFactory = RtspFactory.getInstance().createMessageFactory();
    }
    
    /**
     * recvSocket must be non-null, since its local and remote addresses are read here and kept for
     * the log line in endSession; passing the same socket as sendSocket makes endSession
     * disconnect it.
     */
    public Session(com.normetro.core.Thread thread, Socket recvSocket, Socket sendSocket, 
                   RTSPListener listener)
    {
        init();
        
        m_thread = thread;

        m_recvSocket = recvSocket;
        m_sendSocket = sendSocket;

        m_seq = 1;
        m_sessionId = null;
        m_audioSocketPair = null;
        m_videoSocketPair = null;
        m_sessionTimeout = 60;
        
        m_listener = listener;
        m_properties = null;
        m_interleaved = false;
        
        m_localAddr = recvSocket.getLocalAddress();
        m_remoteAddr = recvSocket.getRemoteAddress();
    }
    
    /**
     * Disconnects the signalling socket only when receive and send are one object; separate
     * sockets are just dropped. Afterwards send throws IOException because the send socket is
     * null. The listener is nulled after rtspSessionEnded, so a later call does not notify it
     * again.
     */
    public void endSession()
    {
        // kill socket connections
        if (m_recvSocket == m_sendSocket && m_recvSocket != null)
        {
            RTSPLogger.m_logger.fine("Session.endSession: " +
                "disconnecting local: " + m_localAddr + " remote: " +
                m_remoteAddr);
            
            m_recvSocket.disconnect();
        }
             
        m_recvSocket = null;
        m_sendSocket = null;
        
        if (m_audioSocketPair != null)
        {
            m_audioSocketPair[0].disconnect();
            m_audioSocketPair[1].disconnect();
        }
        
        if (m_videoSocketPair != null)
        {
            m_videoSocketPair[0].disconnect();
            m_videoSocketPair[1].disconnect();
        }
        
        if (m_listener != null)
        {
            m_listener.rtspSessionEnded(this);
            m_listener = null;
        }
        
        m_audioHeaderBuffer = null;
        m_videoHeaderBuffer = null;
    }
    
    public Socket getRecvSocket()
    {
        return m_recvSocket;
    }

    public String getSessionId()
    {
        return m_sessionId;
    }
    
    public void setProperties(Properties properties)
    {
        m_properties = properties;
    }
    
    public Properties getProperties()
    {
        return m_properties;
    }
    
    /**
     * Tries even port p for the first socket and p+1 for the second, both on the wildcard address
     * and connected to remoteAddress, and steps p by 2 after any bind failure. The window is
     * [start, start+100), so with start 10002 the attempts run from 10002/10003 to 10100/10101,
     * fifty in all; if none succeeds an IOException is thrown.
     */
    protected UDPSocket[] createUDPSocketPair(InetSocketAddress remoteAddress)
        throws IOException
    {
        UDPSocket[] socketPair = new UDPSocket[2];
        
        int port = getStartPort();
        while(port < getEndPort())
        {
            try
            {
                if (socketPair[0] == null)
                {
                    socketPair[0] = new UDPSocket(m_thread, this);
                    socketPair[0].connect(new InetSocketAddress("0.0.0.0", port), 
                                          remoteAddress);
                }
                
                socketPair[1] = new UDPSocket(m_thread, this);
                socketPair[1].connect(new InetSocketAddress("0.0.0.0", port+1), 
                                      remoteAddress);
                
                break;
            }
            catch(IOException ex)
            {
                RTSPLogger.m_logger.info("Session.createUDPSocketPair: " +
                            "Cannot bind RTP/RTCP socket: " + port);
                
                // Closing both halves means the next attempt binds a fresh pair on the new even
                // port, keeping the two ports adjacent.
                if (socketPair[0] != null)
                {
                    socketPair[0].disconnect();
                    socketPair[0] = null;
                }
                
                if (socketPair[1] != null)
                {
                    socketPair[1].disconnect();
                    socketPair[1] = null;
                }
                
                port += 2;
            }
        }
        
        if (socketPair[0] == null || socketPair[1] == null)
        {
            RTSPLogger.m_logger.severe("Session.createUDPSocketPair: " +
                          "Cannot create RTP/RTCP socket pair");
            
            throw new IOException("Cannot create socket pair");        
        }

        return socketPair;
    }
    
    /**
     * Advances the counter shared by all sessions by 2, so it always returns an even port and
     * successive calls start at different ports. The first call returns 10002. A result whose
     * 100-port window would pass 65535 wraps the counter to 10000.
     */
    private static int getStartPort()
    {
        // need locking if this method is reentrant
        // allocate even starting port
        m_startPort += 2;
        if (getEndPort() > 65536)
            m_startPort = 10000;
        
        return m_startPort;
    }
    
    private static int getEndPort()
    {
        return m_startPort + 100;
    }
    
    public void readEvent(Socket sock, ByteBuffer readBuffer, 
                          InetSocketAddress srcAddress)
    {
        // not used.  subclass will process these
    }

    public void connectEvent(Socket sock)
    {
        // unused
    }

    public void disconnectEvent(Socket sock, IOException ex)
    {
        // unused
    }
    
    /**
     * Only TCPSocket and TLSSocket are handled; for any other socket type, or one that is not
     * connected, the message is not written and no exception is raised. The encoded text is logged
     * at fine level before its UTF-8 bytes are handed to the socket.
     */
    protected void send(Message message) throws IOException
    {
        if (m_sendSocket == null)
            throw new IOException("Session.send: Socket closed");
            
        if (m_sendSocket instanceof TCPSocket)
        {
            TCPSocket socket = (TCPSocket)m_sendSocket;
            if (socket.isConnected())
            {
                String encoded = message.encode();
            
                StringBuilder builder = new StringBuilder();
                builder.append("\n------------ TCP Send to: ");
                builder.append(socket.getRemoteAddress().getAddress().getHostAddress()).append(":");
                builder.append(socket.getRemoteAddress().getPort()).append(" ------------------\n").append(encoded);

                RTSPLogger.m_logger.fine("Session.send: " + builder.toString());

                ByteBuffer buffer = ByteBuffer.wrap(encoded.getBytes("UTF-8"));
                m_sendSocket.send(buffer);
            }
        }
        else if (m_sendSocket instanceof TLSSocket)
        {
            TLSSocket socket = (TLSSocket)m_sendSocket;
            if (socket.isConnected())
            {
                String encoded = message.encode();
            
                StringBuilder builder = new StringBuilder();
                builder.append("\n------------ TLS Send to: ");
                builder.append(socket.getRemoteAddress().getAddress().getHostAddress()).append(":");
                builder.append(socket.getRemoteAddress().getPort()).append(" ------------------\n").append(encoded);

                RTSPLogger.m_logger.fine("Session.send: " + builder.toString());

                ByteBuffer buffer = ByteBuffer.wrap(encoded.getBytes("UTF-8"));
                m_sendSocket.send(buffer);
            }
        }
    }    
        
    protected static int AUDIO_CHANNEL_ID = 10;
    protected static int VIDEO_CHANNEL_ID = 0;

    protected static HeaderFactory m_headerFactory;
    protected static MessageFactory m_messageFactory;

    /**
     * Static, so every session draws from one port range; it holds the start of the most recent
     * allocation window.
     */
    private static int m_startPort = 10000;
    
    protected Socket m_recvSocket;
    protected Socket m_sendSocket;
    protected com.normetro.core.Thread m_thread;
    protected RTSPListener m_listener;

    protected int m_seq;
    protected String m_sessionId;
    /**
     * Two-element arrays filled by createUDPSocketPair, index 0 on the even port and 1 on the odd
     * one; endSession disconnects both when set.
     */
    protected UDPSocket[] m_audioSocketPair;
    protected UDPSocket[] m_videoSocketPair;
    protected int m_sessionTimeout;

    protected ByteBuffer m_audioHeaderBuffer;
    protected ByteBuffer m_videoHeaderBuffer;

    protected Properties m_properties;
    protected boolean m_interleaved;
    
    // DEBUG
    private SocketAddress m_localAddr;
    /**
     * Both addresses are captured from the receive socket at construction and read only by the
     * disconnect log in endSession.
     */
    private SocketAddress m_remoteAddr;

    public static final String AUDIO_FORMAT_PARAM = "audio_format";
    public static final String VIDEO_FORMAT_PARAM = "video_format";
    public static final String AUDIO_FMTP_PARAM = "audio_fmtp";
    public static final String VIDEO_FMTP_PARAM = "video_fmtp";
    public static final String AUDIO_PTIME_PARAM = "audio_ptime";
    public static final String VIDEO_FRAMERATE_PARAM = "video_framerate";
}

/*
 * Runs the client side of an RTSP exchange: DESCRIBE, SETUP for audio and then video, PLAY, PAUSE,
 * OPTIONS and TEARDOWN, sent either directly or tunnelled over HTTP. In tunnel mode,
 * startClientSession sends an HTTP GET on the send socket, and handleHttpResponse opens a second
 * TCP connection once the GET returns 200. connectEvent then sends the POST and DESCRIBE, and
 * later RTSP requests are base64 encoded onto that POST connection. m_rtspState records which
 * response is awaited, and handleMessage dispatches each 200 reply on it to issue the next
 * request. Any error status, failed send or caught exception ends in release, which resets the
 * state to IDLE, drops the POST socket and ends the base session.
 */
package com.normetro.rtsp;

import com.normetro.http.HttpFactory;
import com.normetro.http.header.HeaderFactory;
import com.normetro.http.message.Message;
import com.normetro.http.message.MessageFactory;
import com.normetro.http.message.Response;
import com.normetro.http.util.Base64;
import com.normetro.mimemessage.SDPMessage;
import com.normetro.mimemessage.sdp.fields.AttributeField;
import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.network.Socket;
import com.normetro.network.TCPSocket;
import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.ExtensionHeader;
import com.normetro.rtsp.header.SessionHeader;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.header.impl.ExtensionHeaderList;
import com.normetro.rtsp.message.Request;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The ClientSession class extends the Session base class and adds support for RTSP and RTSP/HTTP signaling message
 * exchange.
 * <p>
 * When a DESCRIBE is received, it is necessary to find the Content-Base header on the response to get the control URL's.
 */

public class ClientSession extends Session
{
    // create a static copy of a User-Agent header so we don't have to keep adding it
    private static final List<String> USER_AGENT = new ArrayList<String>();

    // static http header factory and message factory instance so we don't have to keep asking for it.
    private static HeaderFactory  m_httpHeaderFactory = null;
    /**
     * Both HTTP factories are static and shared by every session; init fills each one only while
     * it is still null, so only the first constructed ClientSession creates them.
     */
    private static MessageFactory m_httpMessageFactory = null;
    
    /**
     * USER_AGENT holds a single value and goes into the User-Agent header of every RTSP request
     * built in this class; the tunnel GET and POST set a header with the same text directly.
     */
    static
    {
        USER_AGENT.add("iControl Applet 1.0");
    }

    /**
     * Media names matched against the SDP m= field; descriptions of any other media contribute no
     * control URL or properties.
     */
    private static final String VIDEO = "video";
    private static final String AUDIO = "audio";

    /**
     * Set only after a request has been handed to the socket, so it names the response still
     * awaited; release puts it back to IDLE.
     */
    private RtspState  m_rtspState;
    /**
     * When true, every send method except sendTeardown returns without sending, and replies to
     * DESCRIBE, SETUP or PLAY lead to release or TEARDOWN instead of the next step.
     */
    private boolean    m_terminating;
    /**
     * Taken from the DESCRIBE response's Content-Base with one trailing slash removed; it prefixes
     * both control URLs and is the request URI of PLAY, PAUSE, OPTIONS and TEARDOWN.
     */
    private String     m_baseURL;
    /**
     * Base URL plus the audio description's control attribute; non-null means an audio SETUP is
     * sent first.
     */
    private String     m_audioURL;
    /**
     * Base URL plus the video description's control attribute; SETUP for video follows audio, or
     * comes first when there is no audio URL.
     */
    private String     m_videoURL;
    /**
     * Passed to the TCPSocket built for the POST connection.
     */
    private com.normetro.core.Thread m_thread;
    /**
     * In tunnel mode the HTTP GET goes out on this socket; it may be null, which makes sendHTTP
     * throw.
     */
    private Socket     m_sendSocket;
    /**
     * Selects HTTP tunnelling: GET and POST connections with base64-encoded RTSP on the POST side
     * instead of plain RTSP sends.
     */
    private boolean    m_httpPOSTmode;
    /**
     * Second TCP connection used only in tunnel mode; it carries the POST and then every RTSP
     * request, and data read from it is ignored.
     */
    private TCPSocket  m_socketPOST;
    /**
     * Same value goes into the x-sessioncookie header of both GET and POST, pairing the two
     * connections; a new one is made on each startClientSession.
     */
    private String     m_sessionCookie;
    /**
     * URL and credentials are kept from startClientSession because the POST and DESCRIBE are only
     * sent later, from connectEvent.
     */
    private String     m_url;
    private String     m_username;
    private String     m_password;
    /**
     * Target of the POST connection; a null host makes createPOSTconnection release the session.
     */
    private String     m_serverHost;
    private int        m_serverPort;
    /**
     * Set when PLAY is asked for before SETUP finishes; the SETUP reply handler then sends PLAY
     * and clears it.
     */
    private boolean    m_pendingStartPlay;
    /**
     * Holds the status code and reason phrase of the last failing HTTP or RTSP response, for
     * example "454 Session Not Found"; startClientSession clears it.
     */
    private String     m_errorCodeStr;
    
    /**
     * The normal order is IDLE, then GET_PENDING and POST_PENDING in tunnel mode,
     * DESCRIBE_PENDING, AUDIO and/or VIDEO SETUP_PENDING, SETUP_COMPLETE, PLAY_PENDING, PLAYING,
     * and TEARDOWN_PENDING before release.
     */
    private enum RtspState
    {
        IDLE,
        GET_PENDING,
        POST_PENDING,
        DESCRIBE_PENDING,
        AUDIO_SETUP_PENDING,
        VIDEO_SETUP_PENDING,
        SETUP_COMPLETE,
        PLAY_PENDING,
        PLAYING,
        TEARDOWN_PENDING,
    }
    
    /**
     * Each factory is created only while still null, so repeated calls from every constructor do
     * no further work.
     */
    static protected void init() {
        if (m_httpHeaderFactory == null) {
            m_httpHeaderFactory = HttpFactory.getInstance().createHeaderFactory();
        }

        if (m_httpMessageFactory == null) {
            m_httpMessageFactory = HttpFactory.getInstance().createMessageFactory();
        }
    }

    /**
     * Leaves the session IDLE; nothing is sent until startClientSession, and the interleaved flag
     * decides whether SETUP asks for TCP channels or UDP ports.
     */
    public ClientSession(com.normetro.core.Thread thread,
                         Socket recvSocket, 
                         Socket sendSocket,     // may be null
                         RTSPListener listener,
                         boolean interleaved,   // true if TCP interleaved
                         boolean httpPOSTmode,
                         String  serverHost,    // may be null
                         int     serverPort)
    {
        // The base constructor runs first; init then makes the static HTTP factories ready before
        // any sendGET or sendPOST can use them.
        super(thread, recvSocket, sendSocket, listener);
        init();
        m_thread       = thread;
        m_sendSocket   = sendSocket;
        m_rtspState    = RtspState.IDLE;
        // m_interleaved is an inherited field; readEvent and both SETUP builders branch on it.
        m_interleaved  = interleaved;
        m_httpPOSTmode = httpPOSTmode;
        m_socketPOST   = null;
        m_sessionCookie= null;
        m_url          = null;
        m_serverHost   = serverHost;
        m_serverPort   = serverPort;
        m_pendingStartPlay = false;
        m_errorCodeStr = null;
    }

    /**
     * Entry point that starts the exchange; direct mode sends DESCRIBE at once, while tunnel mode
     * stores everything needed later and begins with the GET.
     */
    public void startClientSession(String url, String user, String password)
    {
        m_errorCodeStr = null;
        if (m_httpPOSTmode) {
            // The cookie must exist before sendGET and is reused unchanged by sendPOST from
            // connectEvent.
            m_sessionCookie = generateCookie();
            m_url = url;
            m_username = user;
            m_password = password;
            // DESCRIBE is not sent here; it waits until the GET returns 200 and the POST
            // connection reports connectEvent.
            sendGET(url, user, password, m_sessionCookie);
        }
        else {
            sendDescribe(url, user, password);
        }
    }

    // Generate a token for use in the http tunnelling.
    private String generateCookie()
    {
      // Concatenates the current time in decimal with a random non-negative int in hex; for
      // example 1234 ms and 255 give "1234ff".
      return Long.toString(System.currentTimeMillis()) +
        Integer.toHexString(new SecureRandom().nextInt(Integer.MAX_VALUE));
    }

    /**
     * Ends the session from outside; in every state the work is release, and only SETUP_COMPLETE
     * and PLAYING add a fallback path when release throws.
     */
    @Override
    public void endSession() 
    {
        RTSPLogger.m_logger.severe("ClientSession.endSession. state=" + m_rtspState);
        // Release straight away while a GET, DESCRIBE, SETUP or PLAY reply is still awaited.
        if (m_rtspState == RtspState.GET_PENDING || m_rtspState == RtspState.DESCRIBE_PENDING || 
            m_rtspState == RtspState.AUDIO_SETUP_PENDING || m_rtspState == RtspState.VIDEO_SETUP_PENDING ||
            m_rtspState == RtspState.PLAY_PENDING)
        {
            release();
        }
        else if (m_rtspState == RtspState.SETUP_COMPLETE || m_rtspState == RtspState.PLAYING)
        {
            // If release throws part way, the POST socket is still disconnected here and the base
            // session is ended directly.
            try {
                release();
            } catch (Exception ex) {
                if (m_socketPOST != null) {
                    RTSPLogger.m_logger.fine("ClientSession.release: disconnecting POST socket");
                    m_socketPOST.disconnect();
                    m_socketPOST = null;
                }
                super.endSession();
            }
        } 
        else
            release();
    }
    
    /**
     * True only in tunnel mode while the GET is outstanding, meaning the next reply expected is
     * HTTP rather than RTSP.
     */
    public boolean waiting4HTTPresponse() {
        if (m_httpPOSTmode) {
            if (m_rtspState == RtspState.GET_PENDING)
                return true;
        }
        return false;
    }
    /**
     * Handles the HTTP answer to the tunnel GET; a 200 in GET_PENDING moves on to the POST
     * connection, and any other outcome ends the session.
     */
    public void handleHttpResponse(int responseCode, Message message) {
        if (responseCode == 200) {
            if (m_rtspState == RtspState.GET_PENDING) {
                RTSPLogger.m_logger.severe("ClientSession.handleHttpResponse [GET_PENDING]");
                if (m_terminating) {
                    release();
                    return;
                }
                // Sets POST_PENDING once connecting; the flow continues in connectEvent when the
                // socket connects.
                createPOSTconnection(m_serverHost, m_serverPort);
            }
            else {
                RTSPLogger.m_logger.severe("ClientSession.handleHttpResponse in invalid rtspState: " + m_rtspState);
                endSession();
            }
        }
        else {
            // A non-200 message is cast to Response so its reason phrase can be recorded, e.g. 401
            // gives "401 Unauthorized".
            Response rmsg = (Response) message;
            m_errorCodeStr = Integer.valueOf(responseCode).toString() + " " + rmsg.getReasonPhrase();
            RTSPLogger.m_logger.severe("ClientSession.handleHttpResponse. release() due to " + m_errorCodeStr);
            release();
        }
    }
    
    /**
     * Drives the RTSP state machine from server responses: each 200 reply is matched to the state
     * that names the awaited request, and that request's successor is sent.
     */
    public void  handleMessage(com.normetro.rtsp.message.Message message)
    {
        try
        {
            // Requests arriving from the server get no reply and leave the state unchanged.
            if (message instanceof Request)
            {
                // no support for requests received from server
                return;
            }

            com.normetro.rtsp.message.Response response = (com.normetro.rtsp.message.Response) message;
            int      status   = response.getStatusCode();

            // Any non-200 status ends the session whatever the state, after saving "code reason"
            // in m_errorCodeStr.
            if (status != 200)
            {
                RTSPLogger.m_logger.severe("ClientSession.handleMessage: RTSP error: [" + response.getStatusCode() + ", " + response.getReasonPhrase() + "]");
                m_errorCodeStr = Integer.valueOf(response.getStatusCode()).toString() + " " + response.getReasonPhrase();
                release();
                return;
            }
            else if (m_rtspState == RtspState.DESCRIBE_PENDING)
            {
                if (m_terminating)
                {
                    release();
                    return;
                }

                // The control URLs are relative to Content-Base; a missing header makes this
                // lookup fail into the catch block, which releases.
                ExtensionHeaderList cbl   = (ExtensionHeaderList) response.getHeader("Content-Base");
                ExtensionHeader     cb    = (ExtensionHeader) cbl.getFirst();
                m_baseURL = cb.getValue().trim();
                if (m_baseURL.endsWith("/"))
                    m_baseURL = m_baseURL.substring(0,m_baseURL.length()-1);

                // A fresh Properties object per DESCRIBE, so values from an earlier description do
                // not carry over.
                m_properties = new Properties();
                
                SDPMessage                     sdp      = (SDPMessage) response.getMIMEContent();
                List<SDPMessage.MediaDescription> mediaList = sdp.getMediaDescriptions();
                
                // Each SDP media description is scanned twice: first its m= fields to learn the
                // media type, then its a= attributes, which are filed under that type.
                for (SDPMessage.MediaDescription md : mediaList)
                {
                    String                   media = null;
                    
                    // The loop stops at the first m= field naming video or audio; if none does,
                    // media keeps the last value seen and its attributes match neither branch.
                    List<SDPField> sdpMediaFields = md.getFields("m");
                    for (SDPField sd : sdpMediaFields)
                    {
                        MediaDescriptionField mdf   = (MediaDescriptionField) sd;
                        media = mdf.getMedia();
                        if (media.equals(VIDEO) || media.equals(AUDIO))
                            break;
                    }
                    
                    // Attributes are read in SDP order; a repeated attribute of the same kind
                    // overwrites the earlier value or URL.
                    List<SDPField> sdpAttrFields = md.getFields("a");
                    for (SDPField sd : sdpAttrFields)
                    {
                        AttributeField                af   = (AttributeField) sd;
                        String                        name = af.getAttributeField();
                        // A control attribute becomes an absolute SETUP URL by joining it to the
                        // base URL with one slash.
                        if (name.equals("control"))
                        {
                            if (media.equals(VIDEO))
                                m_videoURL = m_baseURL + "/" + af.getParsedAttributeValue().encode();
                            else if (media.equals(AUDIO))
                                m_audioURL = m_baseURL + "/" + af.getParsedAttributeValue().encode();
                        }
                        else if (name.equals("fmtp")){
                            // The encoded fmtp value is stored under a key prefixed with the media
                            // type, e.g. "video_fmtp".
                            if (media.equals(VIDEO))
                                m_properties.put("video_fmtp", af.getParsedAttributeValue().encode());
                            else if (media.equals(AUDIO))
                                m_properties.put("audio_fmtp", af.getParsedAttributeValue().encode());
                        }
                        else if (name.equals("ptime")){
                            // ptime is kept only for audio and framerate only for video; other
                            // pairings are dropped.
                            if (media.equals(AUDIO))
                                m_properties.put("audio_ptime", af.getParsedAttributeValue().encode());
                        }
                        else if (name.equals("framerate")){
                            if (media.equals(VIDEO))
                                m_properties.put("video_framerate", af.getParsedAttributeValue().encode());
                        }
                        else if (name.equals("rtpmap")){
                            // rtpmap values become "video_format" or "audio_format".
                            if (media.equals(VIDEO))
                                m_properties.put("video_format", af.getParsedAttributeValue().encode());
                            else if (media.equals(AUDIO))
                                m_properties.put("audio_format", af.getParsedAttributeValue().encode());
                        }
                    }
                }
                
                // once the Describe is complete, issue the first Setup

                if (m_audioURL != null)
                    sendAudioSetup();
                else if (m_videoURL != null)
                    sendVideoSetup();
                else
                {
                    // No description carried a usable control attribute, so there is nothing to
                    // SETUP and the session ends.
                    RTSPLogger.m_logger.severe("ClientSession.handleMessage [DESCRIBE]: No media descriptions in SDP");
                    release();
                }
                
                // notify client        
                if (m_listener != null)
                    m_listener.rtspSessionDescriptionAvailable(this);
                // SETUP has been sent, so the next response is handled in a SETUP_PENDING state.
                return;
            }
            else if (m_rtspState == RtspState.AUDIO_SETUP_PENDING)
            {
                // The video SETUP joins the session the audio SETUP opened
                SessionHeader s = (SessionHeader) response.getHeader("Session");
                // The timeout is stored with the id so both reflect the same Session header.
                m_sessionId = s.getSessionId();
                m_sessionTimeout = s.getTimeout();

                // A pending termination turns the audio SETUP reply into a TEARDOWN, using the
                // session id just stored.
                if (m_terminating)
                    sendTeardown();
                else if (m_videoURL != null)
                    sendVideoSetup();
                else
                {
                    // Audio-only stream: setup is complete after the single SETUP, and a deferred
                    // PLAY is sent now.
                    m_rtspState = RtspState.SETUP_COMPLETE;
                    m_listener.rtspSessionSetupCompleted(this);
                    // The flag is cleared after sendPlay, which has already moved the state to
                    // PLAY_PENDING.
                    if (m_pendingStartPlay) {
                        sendPlay();
                        m_pendingStartPlay = false;
                    }
                }
                return;
            }
            else if (m_rtspState == RtspState.VIDEO_SETUP_PENDING)
            {
                // Video SETUP is the last SETUP, so success always leads to SETUP_COMPLETE and a
                // possible deferred PLAY.
                if (m_terminating)
                    sendTeardown();
                else {
                    SessionHeader s = (SessionHeader) response.getHeader("Session");
                    m_sessionId     = s.getSessionId();
                    m_sessionTimeout= s.getTimeout();

                    m_rtspState = RtspState.SETUP_COMPLETE;
                    m_listener.rtspSessionSetupCompleted(this);
                    if (m_pendingStartPlay) {
                        sendPlay();
                        m_pendingStartPlay = false;
                    }
                }
                return;
            }
            else if (m_rtspState == RtspState.PLAY_PENDING)
            {
                // Successful PLAY with a Session header moves to PLAYING and tells the listener
                // streaming has begun.
                if (m_terminating)
                    sendTeardown();
                else {
                    SessionHeader s = (SessionHeader) response.getHeader("Session");
                    // A 200 without a Session header is treated as not being the PLAY reply; the
                    // state stays PLAY_PENDING.
                    if (s != null)
                    {
                        m_sessionId = s.getSessionId();
                        m_sessionTimeout = s.getTimeout();

                        m_rtspState = RtspState.PLAYING;
                        m_listener.rtspSessionStarted(this);
                    }
                    else {
                        RTSPLogger.m_logger.severe("ClientSession.handleMessage: Warning! ignored 200 OK msg. Not a response to PLAY");
                    }
                }
                return;
            }
            else if (m_rtspState == RtspState.TEARDOWN_PENDING)
            {
                // Any 200 to the TEARDOWN finishes the session.
                release();
                return;
            }
            // In SETUP_COMPLETE or PLAYING, 200 replies such as those to PAUSE or OPTIONS need no
            // action; in other states they are only logged.
            if (m_rtspState != RtspState.PLAYING && m_rtspState != RtspState.SETUP_COMPLETE) {
                RTSPLogger.m_logger.severe("ClientSession.handleMessage: rx message in invalid state: " + m_rtspState);
            }
            return;
        }
        catch (Exception ex)
        {
            // Any failure while parsing or replying, such as a missing header, ends the session
            // rather than leaving it half advanced.
            ex.printStackTrace();
            RTSPLogger.m_logger.severe("ClientSession.handleMessage: " + ex); 
            release();
        }
    }
    
    /**
     * Routes received media data to the listener, identifying the stream by which socket the data
     * came in on.
     */
    @Override
    public void readEvent(Socket socket, ByteBuffer buffer, InetSocketAddress srcAddr)
    {
        // The POST connection is send-only in tunnel mode, so anything read on it is dropped.
        if (m_socketPOST == socket) {
            RTSPLogger.m_logger.severe("ClientSession.readEvent: rx data in POST connection. Data Ignored"); 
        }
        else {
            // forward  data to listener based on socket 
    
            if (m_listener != null)
            {
                // In interleaved mode the channel cannot be told from the socket, so the data goes
                // out as INTERLEAVED with no protocol channel.
                if (m_interleaved)
                    m_listener.rtspData(this, RTSPListener.RTPChannel.INTERLEAVED, null, buffer);
                else if (m_audioSocketPair != null && socket == m_audioSocketPair[0])
                    m_listener.rtspData(this, RTSPListener.RTPChannel.AUDIO, RTSPListener.ProtocolChannel.RTP, buffer);
                else if (m_audioSocketPair != null && socket == m_audioSocketPair[1])
                    m_listener.rtspData(this, RTSPListener.RTPChannel.AUDIO, RTSPListener.ProtocolChannel.RTCP, buffer);
                else if (socket == m_videoSocketPair[0])
                    m_listener.rtspData(this, RTSPListener.RTPChannel.VIDEO, RTSPListener.ProtocolChannel.RTP, buffer);
                else if (socket == m_videoSocketPair[1])
                    m_listener.rtspData(this, RTSPListener.RTPChannel.VIDEO, RTSPListener.ProtocolChannel.RTCP, buffer);
            }
        }
    }
    
    // called when the POST connection to the server is established.
    @Override
    public void connectEvent(Socket socket) 
    {
        // A connect is only expected while POST_PENDING; in any other state the session ends.
        if (m_rtspState != RtspState.POST_PENDING)
        {
            RTSPLogger.m_logger.severe("ClientSession.connectEvent: wrong rtspState: " + m_rtspState); 
            release();
            return;
        }
        
        RTSPLogger.m_logger.fine("ClientSession.connectEvent: POST connected, sending POST message"); 
        // Credentials travel on the POST; the DESCRIBE below passes none because in tunnel mode
        // sendDescribe omits the Authorization header anyway.
        sendPOST(m_url, m_username, m_password, m_sessionCookie);
        
        // issue the DESCRIBE without waiting for a response to the POST.

        sendDescribe(m_url, null, null); 
    }

    /**
     * Any disconnect reported to this session, not only one on the POST socket, releases it.
     */
    @Override
    public void disconnectEvent(Socket socket, IOException ex)
    {
        RTSPLogger.m_logger.severe("ClientSession.disconnectEvent: POST connection terminated"); 
        release();
    }

    /**
     * Builds the audio SETUP, asking either for TCP interleaved channels or for a local UDP port
     * pair, then waits in AUDIO_SETUP_PENDING.
     */
    private void sendAudioSetup()
    {
        // No new SETUP once termination has begun.
        if (m_terminating)
            return;
        try
        {
            Request setup = new Request();
            setup.setMethod("SETUP");
            setup.setRequestURI(new URIImpl(m_audioURL));

            setup.addHeader(m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH));
            // CSeq takes the current m_seq and then increments it, so each request gets the next
            // sequence number.
            setup.addHeader(m_headerFactory.createCSeqHeader(m_seq++));

            if (m_interleaved)
            {
                TransportHeader th = m_headerFactory.createTransportHeader(
                "RTP",
                "AVP",
                "TCP", "unicast", -1, -1, -1, -1);
                // RTP uses AUDIO_CHANNEL_ID and RTCP the next id, written as "n-(n+1)";
                // ValidChannelID accepts the same two ids.
                th.setParameter("interleaved", AUDIO_CHANNEL_ID + "-" + (AUDIO_CHANNEL_ID + 1));
                setup.addHeader(th);
            }
            else
            {
                // The new pair is stored so readEvent can tell audio RTP from RTCP; the Transport
                // header announces the first socket's port and the next one, e.g. 5000 and 5001.
                m_audioSocketPair = createUDPSocketPair(null);
                int port = m_audioSocketPair[0].getLocalAddress().getPort();

                setup.addHeader(m_headerFactory.createTransportHeader("RTP",
                "AVP",
                null, "unicast", port, port + 1,
                      -1, -1));
            }

            setup.addHeader(m_headerFactory.createUserAgentHeader(USER_AGENT));
            
            // sendmessage chooses the direct send or the base64 POST path by tunnel mode.
            sendmessage(setup, true);

            // The state only advances once the send returns; if it throws, the catch block
            // releases instead.
            m_rtspState = RtspState.AUDIO_SETUP_PENDING;
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            RTSPLogger.m_logger.severe("ClientSession.sendAudioSetup: " + ex); 
            release();
        }
    }
    
    /**
     * Same as the audio SETUP but for video, adding the Session header when an audio SETUP already
     * returned a session id.
     */
    private void sendVideoSetup()
    {
        if (m_terminating)
            return;
        try
        {
            Request setup = new Request();
            setup.setMethod("SETUP");
            setup.setRequestURI(new URIImpl(m_videoURL));

            setup.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
            // With no audio SETUP before it, m_sessionId may be null and the request goes out
            // without a Session header.
            if (m_sessionId != null)
                setup.addHeader(m_headerFactory.createSessionHeader(m_sessionId, -1));

            if (m_interleaved)
            {
                TransportHeader th = m_headerFactory.createTransportHeader(
                    "RTP",
                    "AVP",
                    "TCP", "unicast", -1, -1, -1, -1);
                th.setParameter("interleaved", VIDEO_CHANNEL_ID + "-" + (VIDEO_CHANNEL_ID + 1));
                setup.addHeader(th);
            }
            else
            {
                m_videoSocketPair = createUDPSocketPair(null);
                int port = m_videoSocketPair[0].getLocalAddress().getPort();

                setup.addHeader(m_headerFactory.createTransportHeader("RTP",
                "AVP",
                null, "unicast", port, port + 1,
                      -1, -1));
            }

            setup.addHeader(m_headerFactory.createUserAgentHeader(USER_AGENT));
            
            sendmessage(setup, true);

            m_rtspState = RtspState.VIDEO_SETUP_PENDING;
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            RTSPLogger.m_logger.severe("ClientSession.sendVideoSetup: " + ex); 
            release();
        }
    }
    
    /**
     * Sends DESCRIBE asking for an SDP body; its reply supplies Content-Base and the media control
     * URLs.
     */
    private void sendDescribe(String url, String user, String password)
    {
        if (m_terminating)
            return;
        try
        {
            Request describe = new Request();
            describe.setMethod("DESCRIBE");
            describe.setRequestURI(new URIImpl(url));

            describe.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
            describe.addHeader(m_headerFactory.createAcceptHeader("application","sdp"));
            // In tunnel mode authentication is carried by the HTTP GET and POST, so DESCRIBE has
            // no Authorization header.
            if (!m_httpPOSTmode)
                describe.addHeader(m_headerFactory.createAuthorizationHeader(user,password));
            describe.addHeader(m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH));
            describe.addHeader(m_headerFactory.createUserAgentHeader(USER_AGENT));
            
            sendmessage(describe, true);

            // Set only after a successful send; handleMessage reads the SDP reply in this state.
            m_rtspState = RtspState.DESCRIBE_PENDING;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            RTSPLogger.m_logger.severe("ClientSession.sendDescribe: " + ex); 
            release();
        }
    }

    /**
     * Opens the tunnel by sending an HTTP GET for the stream path, with the session cookie and
     * optional Basic credentials, on the send socket.
     */
    private void sendGET(String url, String user, String password, String sessionCookie)
    {
        if (m_terminating)
            return;
        try
        {
            // GET /sample_100kbit.mov HTTP/1.0
            // strip "rtsp://host:port" from url to produce "/sample_100kbit.mov".
            
            int ind = url.indexOf("://");   // remove "rtsp://" portion.
            if (ind != -1) {
                url = url.substring(ind+3);
                ind = url.indexOf("/");
                if (ind != -1)
                    url = url.substring(ind);
            }
            
            com.normetro.http.message.Request get = new com.normetro.http.message.Request();
            get.setMethod("GET");
            get.setRequestURI(new com.normetro.http.address.URIImpl(url));
            // Both tunnel requests use HTTP/1.0.
            get.setHTTPVersion("HTTP/1.0");
            get.addHeader(m_httpHeaderFactory.createHeader("User-Agent", "iControl Applet 1.0"));
            get.addHeader(m_httpHeaderFactory.createHeader("x-sessioncookie", sessionCookie));
            get.addHeader(m_httpHeaderFactory.createAcceptHeader("application","x-rtsp-tunnelled"));
            get.addHeader(m_httpHeaderFactory.createHeader("Pragma","no-cache"));
            get.addHeader(m_httpHeaderFactory.createHeader("Cache-Control","no-cache"));
            
            // Basic credentials are added only when the user name is non-empty and the password
            // non-null; both are trimmed and joined as "user:password" before base64.
            if (user != null && password != null && user.length()>0) {
            	String toencode = user.trim() + ":" + password.trim();
            	// getBytes with no argument uses the platform default charset for the credential
            	// bytes.
            	get.addHeader(m_httpHeaderFactory.createHeader("Authorization","Basic " + Base64.encodeBytes(toencode.getBytes())));
            }
            
            // The reply is later handled by handleHttpResponse, which checks for GET_PENDING.
            sendHTTP(m_sendSocket, get);

            // Reached only when the send did not throw; waiting4HTTPresponse reports true in this
            // state.
            m_rtspState = RtspState.GET_PENDING;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            RTSPLogger.m_logger.severe("ClientSession.sendGET: " + ex); 
            release();
        }
    }

    /**
     * Builds the tunnel POST with the same path, cookie and optional credentials as the GET, and
     * sends it on the newly connected POST socket.
     */
    private void sendPOST(String url, String user, String password, String sessionCookie)
    {
        if (m_terminating)
            return;
        try
        {
            // POST /sample_100kbit.mov HTTP/1.0
            // strip "rtsp://host:port" from url to produce "/sample_100kbit.mov".
            
            int ind = url.indexOf("://");   // remove "rtsp://" portion.
            if (ind != -1) {
                url = url.substring(ind+3);
                ind = url.indexOf("/");
                if (ind != -1)
                    url = url.substring(ind);
            }
            
            com.normetro.http.message.Request post = new com.normetro.http.message.Request();
            post.setMethod("POST");
            post.setRequestURI(new com.normetro.http.address.URIImpl(url));
            post.setHTTPVersion("HTTP/1.0");
            post.addHeader(m_httpHeaderFactory.createHeader("User-Agent", "iControl Applet 1.0"));
            post.addHeader(m_httpHeaderFactory.createHeader("x-sessioncookie", sessionCookie));
            post.addHeader(m_httpHeaderFactory.createHeader("Content-Type","application/x-rtsp-tunnelled"));
            post.addHeader(m_httpHeaderFactory.createHeader("Pragma","no-cache"));
            post.addHeader(m_httpHeaderFactory.createHeader("Cache-Control","no-cache"));
            post.addHeader(m_httpHeaderFactory.createHeader("Expires","Mon, 06 Jan 1990 00:00:02 GMT"));
            if (user != null && password != null && user.length()>0) {
                String toencode = user.trim() + ":" + password.trim();
                post.addHeader(m_httpHeaderFactory.createHeader("Authorization", "Basic " + Base64.encodeBytes(toencode.getBytes())));
            }
            // The Content-Length value is fixed and does not depend on what is later written to
            // the POST connection.
            post.addHeader(m_httpHeaderFactory.createHeader("Content-Length", "32767"));
            
            // send using the POST socket.
            sendHTTP(m_socketPOST, post);

            m_rtspState = RtspState.POST_PENDING;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            RTSPLogger.m_logger.severe("ClientSession.sendPOST: " + ex); 
            release();
        }
    }

    /**
     * this method can be externally invoked to attempt an RTSP PLAY. If setup is not yet complete, the PLAY is
     * sent once it is.
     */
    public void startPlay()
    {
    	// startPlay either sends PLAY now, defers it until SETUP completes, or refuses it,
    	// according to the current state.
    	if (m_rtspState == RtspState.PLAY_PENDING || m_rtspState == RtspState.TEARDOWN_PENDING) {
            m_pendingStartPlay = false;                 // do not wait.
            RTSPLogger.m_logger.severe("ClientSession.startPlay() error. state=" + m_rtspState);
    	}
    	else if (m_rtspState == RtspState.PLAYING) {
            // already playing.
    	}
    	else if (m_rtspState == RtspState.AUDIO_SETUP_PENDING || m_rtspState == RtspState.VIDEO_SETUP_PENDING) {
            // sendPlay runs from the SETUP reply handler once SETUP_COMPLETE is reached.
            m_pendingStartPlay = true;                  // wait for post setup.
            RTSPLogger.m_logger.severe("ClientSession.startPlay() waiting for setup complete. state=" + m_rtspState);
    	}
	    else if (m_rtspState == RtspState.SETUP_COMPLETE) {
	    	// send play now.
	    	RTSPLogger.m_logger.severe("ClientSession.startPlay()");
	    	// SETUP has finished, so PLAY can go now with the stored session id.
	    	sendPlay();
	    }
	    else {
	    	// currently not in setup_complete. wait for state to become that.
            m_pendingStartPlay = true;
            // This covers IDLE and the GET, POST and DESCRIBE states; the flag is only acted on by
            // the SETUP reply handlers.
            RTSPLogger.m_logger.severe("ClientSession.startPlay() waiting for setup complete. state=" + m_rtspState);
	    }
    }
    
    /**
     * Sends PLAY for the whole presentation at the base URL and waits in PLAY_PENDING.
     */
    private void sendPlay()
    {
        if (m_terminating)
            return;
        try
        {
            Request play = new Request();
            play.setMethod("PLAY");
            play.setRequestURI(new URIImpl(m_baseURL));

            play.addHeader(m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH));
            play.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
            play.addHeader(m_headerFactory.createUserAgentHeader(USER_AGENT));
            // The session id comes from the SETUP replies.
            play.addHeader(m_headerFactory.createSessionHeader(m_sessionId, -1));
            // Asks for playback from normal play time zero with no end.
            play.addHeader("Range","npt=0.000000-");
            
            sendmessage(play, true);

            m_rtspState = RtspState.PLAY_PENDING;
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            RTSPLogger.m_logger.severe("ClientSession.sendPlay: " + ex); 
            release();
        }
    }
    
    /**
     * Only the method name of the given request is read; OPTIONS, PAUSE and PLAY are built here,
     * and any other method sends nothing.
     */
    public void sendCommand(Request request)
    {
        if (m_terminating)
            return;
        try
        {
            String method = request.getMethod();
            
            if (method.equals("OPTIONS"))
            {
                sendOptions();
            }
            else if (method.equals("PAUSE"))
            {
                Request pause = new Request();
                pause.setMethod("PAUSE");
                pause.setRequestURI(new URIImpl(m_baseURL));

                pause.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
                pause.addHeader(m_headerFactory.createSessionHeader(m_sessionId, -1));
                pause.addHeader(m_headerFactory.createUserAgentHeader(USER_AGENT));

                sendmessage(pause, true);
    
                // State drops back to SETUP_COMPLETE as soon as PAUSE is sent, without waiting for
                // its reply, so a later PLAY command is sent at once.
                m_rtspState = RtspState.SETUP_COMPLETE;
            }
            else if (method.equals("PLAY")) {
                // PLAY goes through startPlay so it is deferred or refused according to state.
                startPlay();
            }
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            RTSPLogger.m_logger.severe("ClientSession.sendCommand: " + ex); 
            release();
        }
    }

    /**
     * Sends OPTIONS at the base URL within the current session; no state change, and its 200 reply
     * is absorbed by handleMessage.
     */
    private void sendOptions()
    {
        if (m_terminating)
            return;

        try
        {
            Request options = new Request();
            options.setMethod("OPTIONS");
            options.setRequestURI(new URIImpl(m_baseURL));

            options.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
            options.addHeader(m_headerFactory.createSessionHeader(m_sessionId, -1));
            options.addHeader(m_headerFactory.createUserAgentHeader(USER_AGENT));

            sendmessage(options, true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            RTSPLogger.m_logger.severe("ClientSession.sendOptions: " + ex); 
            release();
        }
    }
    
    /**
     * No m_terminating check here because this is the request sent while terminating;
     * TEARDOWN_PENDING makes its reply release the session.
     */
    private  void sendTeardown()
    {
        try
        {
            Request teardown = new Request();
            teardown.setMethod("TEARDOWN");
            teardown.setRequestURI(new URIImpl(m_baseURL));

            teardown.addHeader(m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH));
            teardown.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
            teardown.addHeader(m_headerFactory.createUserAgentHeader(USER_AGENT));
            teardown.addHeader(m_headerFactory.createSessionHeader(m_sessionId, -1));

            sendmessage(teardown, true);

            m_rtspState = RtspState.TEARDOWN_PENDING;
        }
        catch (Exception ex)
        {
            RTSPLogger.m_logger.severe("ClientSession.sendTeardown caught: " + ex); 
            release();
        }
    }

    /**
     * Common end for every error and termination path: state to IDLE, POST socket disconnected and
     * cleared, then the base session ended.
     */
    private void release()
    {
        m_rtspState = RtspState.IDLE;
        // Logging sits in its own try so an address lookup failure cannot stop the disconnect
        // below.
        if (m_socketPOST != null) {
            try {
                if (m_socketPOST.isConnected()) {
                    RTSPLogger.m_logger.fine("ClientSession.release: disconnecting POST socket. local: " + m_socketPOST.getLocalAddress() + 
                                             " remote: " + m_socketPOST.getRemoteAddress());
                }
                else
                    RTSPLogger.m_logger.fine("ClientSession.release: disconnecting POST socket");
            } catch(Exception ex) {}
            m_socketPOST.disconnect();
            m_socketPOST = null;
        }
        // Runs even when there is no POST socket, so direct-mode sessions are ended too.
        super.endSession();
    }

    /**
     * Starts the second TCP connection for the tunnel; success is reported later through
     * connectEvent.
     */
    private void createPOSTconnection(String serverHost, int serverPort)
    {
        if (m_terminating)
            return;
        
        if (serverHost == null)
        {
            RTSPLogger.m_logger.severe("ClientSession.createPOSTconnection: null server host");
            release();
            return;
        }

        try
        {
            m_socketPOST = new TCPSocket(m_thread,this);
            // No local address is given; connection completion arrives as connectEvent on this
            // session, which the socket was built with.
            m_socketPOST.connect(null, new InetSocketAddress(serverHost, serverPort));
            RTSPLogger.m_logger.fine("ClientSession.createPOSTconnection connecting to: " + m_socketPOST.getRemoteAddress()); 
            // Set once connect has been started without throwing, so connectEvent accepts the
            // connection.
            m_rtspState = RtspState.POST_PENDING;
        }
        catch (Exception ex)
        {
            RTSPLogger.m_logger.severe("ClientSession.createPOSTconnection: caught exception: " + ex); 
            release();
        }
    }
    
    /**
     * Send an RTSP message, over the POST socket when in HTTP tunnelling mode.
     * 
     * @param message send this message.
     * @param encodebase64 base64 encode the message before sending it over the POST socket.
     * 
     */
    private void sendmessage(com.normetro.rtsp.message.Message message, boolean encodebase64)
    throws IOException
    {
        // Outside tunnel mode the base class sends the RTSP message directly.
        if (!m_httpPOSTmode) {
            super.send(message);
            return;
        }
        
        // In tunnel mode every RTSP request needs the POST connection; without it the caller's
        // catch block releases.
        if (m_socketPOST == null)
            throw new IOException("ClientSession.send: null POST send Socket"); 

        // m_socketPOST is declared as a TCPSocket, so this test holds whenever it is non-null.
        if (m_socketPOST instanceof TCPSocket)
        {
            TCPSocket socket = m_socketPOST;

            if (socket.isConnected())
            {
                ByteBuffer buffer = null;
                String encoded = message.encode();
            
                StringBuilder   builder = new StringBuilder();
                builder.append("\n------------ TCP Send to: ");
                builder.append(socket.getRemoteAddress().getAddress().getHostAddress()).append(":");
                builder.append(socket.getRemoteAddress().getPort()).append(" ------------------\n").append(encoded);
                RTSPLogger.m_logger.fine("Session.Tx: len=" + encoded.length() + " " + builder.toString());
                
                if (encodebase64) {
                    // The RTSP text is base64 encoded as a whole and written as UTF-8 bytes on the
                    // POST connection.
                    String base64encoded = Base64.encodeBytes(encoded.getBytes(), 8);
                    buffer = ByteBuffer.wrap(base64encoded.getBytes("UTF-8")); // convert to byte array in UTF-8 format.
                    m_socketPOST.send(buffer);
                }
                else {
                    buffer = ByteBuffer.wrap(encoded.getBytes("UTF-8")); // convert to byte array in UTF-8 format.
                    m_socketPOST.send(buffer);
                }
            }
        }
        else
        {
            RTSPLogger.m_logger.severe("ClientSession.send: TLS socket not yet supported");
            release();
        }
    }
    
   /**
    * Accepts exactly four channel ids: the video and audio base ids and the id after each,
    * matching the interleaved pairs asked for in SETUP.
    */
   public boolean ValidChannelID(byte channelID)
   {
        boolean validID = false;

        if ( (channelID == ClientSession.VIDEO_CHANNEL_ID)   ||
             (channelID == ClientSession.VIDEO_CHANNEL_ID+1) ||
             (channelID == ClientSession.AUDIO_CHANNEL_ID)   ||
             (channelID == ClientSession.AUDIO_CHANNEL_ID+1) )
        {
            validID = true;
        }
        
       return validID;  
   }
   
   /**
    * Returns null unless a failing HTTP or RTSP status has been recorded since the last
    * startClientSession.
    */
   public String GetErrorCode()
   {
       return(m_errorCodeStr);
   }

    /**
     * Writes an HTTP request as UTF-8 text on a connected TCP socket; a null socket throws
     * IOException so the caller's catch releases the session.
     */
    private void sendHTTP(Socket txsocket, Message message)
    throws IOException
    {
        if (txsocket == null) {
            throw new IOException("ClientSession.sendHTTP: null socket "); 
        }

        if (txsocket instanceof TCPSocket)
        {
            TCPSocket socket = (TCPSocket) txsocket;

            if (socket.isConnected())
            {
                String encoded = message.encode();
            
                StringBuilder   builder = new StringBuilder();
                builder.append("\n------------ TCP Send to: ");
                builder.append(socket.getRemoteAddress().getAddress().getHostAddress()).append(":");
                // keep credentials out of the log
                builder.append(socket.getRemoteAddress().getPort()).append(" ------------------\n")
                       .append(encoded.replaceAll("(?im)^(Authorization:).*$", "$1 <redacted>"));
    
                // The logged copy has any Authorization header value replaced, while the bytes
                // sent keep it intact.
                RTSPLogger.m_logger.fine("Session.sendHTTP:" + builder.toString());
                // since encoded is a String, the results are undefined if there are Unicode characters in the String. we have to specify which charset.
                ByteBuffer buffer = ByteBuffer.wrap(encoded.getBytes("UTF-8")); // convert to byte array in UTF-8 format.
                // The original encoded text, credentials included, is what goes on the wire.
                txsocket.send(buffer);
            }
        }
        else {
            RTSPLogger.m_logger.severe("ClientSession.sendHTTP: TLS socket not yet supported");
            release();
        }
    }

}

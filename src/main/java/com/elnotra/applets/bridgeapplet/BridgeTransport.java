/*
 * Relays an RTSP stream between a media player on the loopback interface and a remote relay
 * server, acting as RTSP client toward the relay and as RTSP server toward the player. start, or
 * start_manual through a timer, opens a local listen socket and an outgoing TCP or SSL socket;
 * connectEvent wraps the outgoing socket in a ClientSession, and once its SETUP completes the
 * local listen URL goes to ReadyCallback so the player can connect. Incoming sockets are sniffed
 * in readEvent and become a ServerSession, either plain RTSP or an HTTP GET/POST tunnel carrying
 * base64 RTSP. Player commands are forwarded to the client session and data reported through
 * rtspData to the player-side session. timerEvent drives stats reporting, stall reconnects and the
 * call-setup timeout, and m_thread is handed to every socket, timer and session created here.
 */
package com.elnotra.applets.bridgeapplet;

import com.normetro.core.Timer;
import com.normetro.core.TimerListener;
import com.normetro.http.message.Response;
import com.normetro.http.util.Base64;
import com.normetro.network.ListenSocket;
import com.normetro.network.ListenSocketListener;
import com.normetro.network.SSLSocket;
import com.normetro.network.Socket;
import com.normetro.network.SocketListener;
import com.normetro.network.TCPSocket;
import com.normetro.rtsp.ClientSession;
import com.normetro.rtsp.MessageParser;
import com.normetro.rtsp.RTSPListener;
import com.normetro.rtsp.ServerSession;
import com.normetro.rtsp.Session;
import com.normetro.rtsp.message.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * BridgeTransport bridges the local RTSP media player and the Relay Server.<br>
 */
public class BridgeTransport implements ListenSocketListener, SocketListener, RTSPListener, TimerListener {

    // ~~~~~ Class Variables ~~~~~
    private com.normetro.core.Thread m_thread;
    /**
     * Receives StatusCallback, ErrorCallback and ReadyCallback notifications; status and error
     * calls are gated by m_bStatusCallback and m_bErrorCallback, while ReadyCallback is not gated.
     */
    private BridgeTransportListener m_bridgeUser;
    private String m_appName;
    private String m_version;
    /**
     * Accepts the media player's connections; it is null before start, after stop and after a
     * failed listen, which is what getListenURL and the deferred-start timer test.
     */
    private ListenSocket m_listenSocket;
    /**
     * Always the loopback address, so the listen port is reachable only from the local machine.
     */
    private final String m_listenAddress;
    /**
     * Chosen by startLocalListen within 5540 to 6339 and embedded in the URL handed to
     * ReadyCallback.
     */
    private int m_listenPort;

    /**
     * True selects HTTP tunnel mode; it also bypasses the forward proxy, which is only used when
     * this is false.
     */
    private boolean m_useget;
    private String m_user;
    private String m_password;

    private String m_rtspURL;
    /** m_rtspPath stays null until a url is given */
    private String m_rtspPath;

    /**
     * Relay server endpoint; with a forward proxy in TCP or SSL mode the socket goes to the proxy
     * instead and this endpoint is registered with the proxy as the real destination.
     */
    private String m_serverHost;
    private int m_serverPort;

    private boolean debug = false;
    /**
     * Optional forward proxy; null means connecting straight to the relay server.
     */
    private FwdProxyControl m_fwdProxyControl;
    /**
     * RTSP session toward the relay over the outgoing socket; created in connectEvent and cleared
     * in rtspSessionEnded.
     */
    private ClientSession m_clientRTSPSession;
    /**
     * RTSP session toward the local media player, created when an unclaimed socket sends OPTIONS
     * or DESCRIBE, or when a tunnel POST is matched to its GET.
     */
    private ServerSession m_serverRTSPSession;
    /**
     * HTTP tunnel halves paired by cookie in handleServerHTTP; the player-side ServerSession reads
     * from the POST socket and is also given the GET socket.
     */
    private HttpSession m_httpServerGETSession;
    private HttpSession m_httpServerPOSTSession;
    /**
     * Armed with STATS_TIMER when the client session starts and handled in timerEvent, where each
     * firing closes one stats period; any RTSP session ending resets and drops it.
     */
    private Timer m_statsTimer;
    /**
     * Start of the current stats period; the elapsed time since it turns the frame and byte
     * counters into rates.
     */
    private Date m_lastStatsTime;
    /**
     * Per-period receive counters cleared by resetStats; m_numCorruptedData counts jumpToData
     * calls and the others track handleRTSP calls, bytes seen, peak pending bytes and forwarded
     * frames.
     */
    private int m_peakClientRxBufferSize;
    private int m_numMediaPktRx;
    private int m_numHandleRTSPcalled;
    private int m_totalHandleRTSPRxBytes;
    private int m_numCorruptedData;

    /**
     * Sum of whole interleaved frames passed to the client session this period, 4-byte headers
     * included; timerEvent turns it into Kbps.
     */
    private int m_totalRxMediaBytes;
    /**
     * Deferred-start timer; its firing only starts a connection when start_manual has set
     * m_bManualStartActivated.
     */
    private Timer m_startTimer;
    boolean m_bManualStartActivated;
    /**
     * Toggled by SetStatusCallback and SetErrorCallback and cleared by stop; both stay false until
     * the owner enables them.
     */
    private boolean m_bStatusCallback;
    private boolean m_bErrorCallback;
    /**
     * Set when the client session reports started and cleared when it ends or a new connection
     * attempt begins; it decides which message DisconnectErrorCallback and the setup timeout
     * choose.
     */
    private boolean m_bClientConnected;
    /**
     * Set when the player-side session starts and cleared when it ends; the setup timeout checks
     * it alongside m_bClientConnected.
     */
    private boolean m_bServerConnected;
    /**
     * True after the player sends PAUSE, which suspends stats work so a paused stream is not
     * judged stalled; only tracked while status callbacks are on.
     */
    private boolean m_bPaused;
    /**
     * Checks after MAX_CALLSETUP_TIME that both sessions came up following a connection attempt.
     */
    private Timer m_MaxCallSetupWaitTimer;
    /**
     * Remaining reconnect attempts: starts at MAX_RECONNECTS, restored on every client session
     * start, and zeroed by stop so a teardown takes the non-reconnect paths.
     */
    private int m_nReconnectTries;
    /**
     * True only across endSession calls in the reconnect paths; DisconnectErrorCallback and
     * rtspSessionEnded check it to stay silent about that deliberate teardown.
     */
    private boolean m_bReconnecting;
    /**
     * Consecutive stats periods below MIN_FRAMERATE.
     */
    private int m_lowFrameRateErrorCount;
    /**
     * Consecutive stats periods with no packets after the stream had already flowed.
     */
    private int m_zeroPktErrorCount;
    /**
     * Spaces stall reconnects at least MIN_RECONNECT_TIME apart; set at construction, on each
     * client session start and on each stall reconnect.
     */
    private Date m_lastReconnectTime;
    /**
     * Reconnect() calls since the last start_manual, capped at MAX_RECONNECTS.
     */
    private int m_totalReconnects;
    /**
     * In min-error mode, limits ReadyCallback to one call per start or start_manual.
     */
    private boolean m_bReadyCallbackDone;
    /**
     * Set by start when sMinErrCallback equals "true" in any letter case; it keeps player-side
     * sessions from being ended, silences most disconnect error callbacks and limits ReadyCallback
     * to once, and once set it stays set for this object.
     */
    private boolean m_bMinErrCallbackMode;
    
    /**
     * Text of an incomplete RTSP message from an earlier read, prepended to the next read's bytes
     * by decodeRTSPMessage; null when nothing is pending.
     */
    private String partialData;

    // ~~~~~ Constants ~~~~~
    private final int STATS_TIMER = 5000; // ms
    /**
     * Time allowed for both sessions to come up after a connection attempt.
     */
    private final int MAX_CALLSETUP_TIME = 50000; // ms
    /**
     * Minimum spacing between stall-triggered reconnects.
     */
    private final int MIN_RECONNECT_TIME = 60000; // ms
    /**
     * Serves both as the per-session reconnect budget and as the cap on Reconnect() calls.
     */
    private final int MAX_RECONNECTS = 3;
    /**
     * A stats period below this many frames per second counts as low-rate.
     */
    private final int MIN_FRAMERATE = 5;
    /**
     * Divided by STATS_TIMER this gives 3, the number of zero-packet periods tolerated before a
     * stall reconnect is considered.
     */
    private final int ZEROPKT2RECONNECT_DURATION = 15000; // ms
    /**
     * Width of the listen-port range that starts at 5540, giving ports 5540 to 6339.
     */
    private final int MAX_LISTEN_PORTS = 800;

    // ~~~~~ Constructor & Lifecycle Management (creation etc.) ~~~~~
    public BridgeTransport(com.normetro.core.Thread thread, BridgeTransportListener bridgeUser, String appName, String version) {
        // Only stores references and initial state; no socket or timer exists until start or
        // start_manual.
        m_thread = thread;
        m_bridgeUser = bridgeUser;
        m_appName = appName;
        this.m_version = version;

        m_listenSocket = null;

        // just bind to localhost so that the local media player can connect to it
        m_listenAddress = "127.0.0.1";
        m_listenPort = 0;

        m_fwdProxyControl = null;

        m_httpServerGETSession = null;
        m_httpServerPOSTSession = null;
        m_clientRTSPSession = null;
        m_serverRTSPSession = null;

        m_rtspURL = null;

        m_statsTimer = null;
        m_startTimer = null;
        m_bManualStartActivated = false;
        m_bStatusCallback = false;
        m_bErrorCallback = false;
        m_bClientConnected = false;
        m_bServerConnected = false;
        m_bPaused = false;
        m_bReconnecting = false;
        m_MaxCallSetupWaitTimer = null;
        // Starts with the full budget so a relay disconnect before the first session start still
        // gets reconnect attempts.
        m_nReconnectTries = MAX_RECONNECTS;

        m_lowFrameRateErrorCount = 0;
        m_zeroPktErrorCount = 0;
        // Counting from construction means the first stall reconnect can come no sooner than
        // MIN_RECONNECT_TIME after the object was made.
        m_lastReconnectTime = new Date();
        m_totalReconnects = 0;
        m_bReadyCallbackDone = false;
        m_bMinErrCallbackMode = false;
        
        partialData = null;
    }

    /**
     * Opens the local listening socket and, unless delayStart is set, connects to the Relay Server.
     */
    public void start(String url, String serverHost, int serverPort, String user, String password, boolean useget, boolean delayStart,
    		          FwdProxyControl fwdProxyControl, String sMinErrCallback) {
        // Stores all connection parameters and opens the listen port; with delayStart false it
        // connects at once, otherwise it arms a start timer that stays inert until start_manual,
        // plus the setup timeout so a start_manual that never arrives is still checked.
        if (!delayStart) {
            AppletLogger.m_logger.fine("BridgeTransport.start: " + serverHost + ":" + serverPort + " url:" + url + " useget=" + useget);
        } else {
            AppletLogger.m_logger.fine("BridgeTransport.start in delay callback mode");
        }

        m_rtspURL = url;

        // The path is only updated for a non-null URL, so a null URL keeps any earlier path.
        if (url != null) {
            m_rtspPath = getPath(url);
        }
        m_user = user;
        m_password = password;
        m_useget = useget;

        // This is the bridge server this applet will talk to
        m_serverHost = serverHost;
        m_serverPort = serverPort;

        // Connection flags are cleared on each start so state from an earlier run cannot pick the
        // wrong error message or skip ReadyCallback.
        m_bClientConnected = false;
        m_bServerConnected = false;
        m_bPaused = false;
        m_bReadyCallbackDone = false;
        
        // Proxy can be null, or a running Proxy Service
        m_fwdProxyControl = fwdProxyControl;  
        
        if ((sMinErrCallback != null) && (sMinErrCallback.equalsIgnoreCase("true"))) {
        	AppletLogger.m_logger.fine("BridgeTransport.start in Min Error CallbackMode");
        	m_bMinErrCallbackMode = true;
        }

        // If no port can be bound, nothing is connected and no timer is armed; the failure is only
        // logged.
        if (startLocalListen() == true) {
            if (!delayStart) {
                startClientSession();
            } else {
                AppletLogger.m_logger.fine("BridgeTransport.start: delay startClientSession() until start_manual");
                m_startTimer = new Timer(m_thread, this, true, 100);
                m_bManualStartActivated = false;
                m_MaxCallSetupWaitTimer = new Timer(m_thread, this, false, MAX_CALLSETUP_TIME); // kick off check call connection setup time
            }
        }
    }

    /**
     * Stores the connection parameters and schedules the client connection on a timer.
     */
    public void start_manual(String url, String serverHost, int serverPort, String user, String password, boolean useget) {
        // Unlike start it opens no socket itself; the deferred-start branch of timerEvent reopens
        // the listen port if stop closed it and then calls startClientSession. The earlier start
        // timer is reset before being replaced, and m_totalReconnects returns to 0, restoring the
        // full stall-reconnect allowance.
        AppletLogger.m_logger.fine("BridgeTransport.start_manual: " + serverHost + ":" + serverPort + " url:" + url + " useget=" + useget);

        m_rtspURL = url;

        if (url != null) {
            m_rtspPath = getPath(url);
        }
        m_user = user;
        m_password = password;
        m_useget = useget;

        // This is the bridge server this applet will talk to
        m_serverHost = serverHost;
        m_serverPort = serverPort;

        // instead of calling startClientSession we simply
        // schedule a timer to kick off the connection setup process
        m_bManualStartActivated = true;
        m_bClientConnected = false;
        m_bServerConnected = false;
        m_bPaused = false;
        m_bReadyCallbackDone = false;

        if (m_startTimer != null) {
            m_startTimer.reset();
        }
        m_startTimer = new Timer(m_thread, this, false, 100);
        m_totalReconnects = 0;
    }

    /**
     * Tries one random port first, then scans upward from 5540, keeping the first port that binds.
     * Math.random() lies in [0,1), so 5540 + (int)(r * 800) lies in 5540..6339; r = 0.5 gives
     * 5940. If every port fails it closes the last socket, leaves m_listenSocket null and returns
     * false. Called from start, the deferred-start timer and the player-side reconnect in
     * disconnectEvent.
     */
    private boolean startLocalListen() {
        boolean bFoundPort = false;

        m_listenPort = 5540 + Double.valueOf(Math.random() * MAX_LISTEN_PORTS).intValue();

        try {
            m_listenSocket = new ListenSocket(m_thread, this);
            m_listenSocket.open(new InetSocketAddress(m_listenAddress, m_listenPort));
            bFoundPort = true;
        } catch (java.io.IOException ex) {
            AppletLogger.m_logger.info("BridgeTransport.startLocalListen: Port " + m_listenPort + " is in use.");
        }

        // if we can't find random port, try between 5540 and 6339
        if (!bFoundPort) {
            m_listenPort = 5540;
            while (m_listenPort < 5540 + MAX_LISTEN_PORTS) {
                try {
                    m_listenSocket = new ListenSocket(m_thread, this);
                    m_listenSocket.open(new InetSocketAddress(m_listenAddress, m_listenPort));
                    bFoundPort = true;
                    break;
                } catch (java.io.IOException ex) {
                    AppletLogger.m_logger.info("BridgeTransport.startLocalListen: Port " + m_listenPort + " is in use.");
                    m_listenPort++;
                }
            }
        }

        if (!bFoundPort) {
            AppletLogger.m_logger.severe("BridgeTransport.startLocalListen: Listen failed.");

            // free the listen socket so its port is not left in use
            if (m_listenSocket != null) {
                m_listenSocket.close();
                m_listenSocket = null;
            }
            return false;
         }

        AppletLogger.m_logger.fine("BridgeTransport.start: Listening at: " + m_listenAddress + ":" + m_listenPort);
        AppletLogger.m_logger.severe("iControl Applet version: ************************** VERSION: " + m_version + "************************** " + m_appName);

        return true;
    }

    /**
     * given rtsp url, extract the path part
     * 
     * @param rtspurl
     * @return
     */
    String getPath(String rtspurl) {
        // if there is protocol spec, skip past it
        int ind = rtspurl.indexOf("://");
        if (ind != -1) {
            rtspurl = rtspurl.substring(ind + 3);

            ind = rtspurl.indexOf("/");
            if (ind != -1) {
                rtspurl = rtspurl.substring(ind);
            } else {
                rtspurl = "/";
            }
        }

        // if there is "?" then trim it
        ind = rtspurl.indexOf("?");
        if (ind != -1) {
            rtspurl = rtspurl.substring(0, ind);
        }

        return rtspurl;
    }

    /**
     * Cleans up and frees local port.<br>
     */
    public void stop() {
        // Tears down the listen socket, the client session, the player-side RTSP and HTTP
        // sessions, then all three timers. Zeroing m_nReconnectTries first makes any disconnect
        // raised during teardown take the non-reconnect path, and clearing the callback flags
        // silences status and error reports. In min-error mode the player-side sessions are
        // dropped without endSession.
        AppletLogger.m_logger.fine("BridgeTransport.stop");
        AppletLogger.m_logger.severe("BridgeTransport. ************************** VERSION: " + m_version + "************************** " + m_appName);

        m_bStatusCallback = false;
        m_bErrorCallback = false;
        m_nReconnectTries = 0;

        if (m_listenSocket != null) {
            m_listenSocket.close();
            m_listenSocket = null;
        }

        if (m_clientRTSPSession != null) {
            m_clientRTSPSession.endSession();
            m_clientRTSPSession = null;
        }

        if (m_serverRTSPSession != null) {
        	if (!m_bMinErrCallbackMode) {
                m_serverRTSPSession.endSession();
        	}
            m_serverRTSPSession = null;
        }

        if (m_httpServerGETSession != null) {
        	if (!m_bMinErrCallbackMode) {
                m_httpServerGETSession.endSession();
        	}
            m_httpServerGETSession = null;
        }

        if (m_httpServerPOSTSession != null) {
        	if (!m_bMinErrCallbackMode) {
                m_httpServerPOSTSession.endSession();
        	}
            m_httpServerPOSTSession = null;
        }

        if (m_statsTimer != null) {
            m_statsTimer.reset();
            m_statsTimer = null;
        }

        if (m_startTimer != null) {
            m_startTimer.reset();
            m_startTimer = null;
        }

        // reset the call setup timer as well so it does not fire after stop
        if (m_MaxCallSetupWaitTimer != null) {
            m_MaxCallSetupWaitTimer.reset();
            m_MaxCallSetupWaitTimer = null;
        }
    }

    /**
     * Returns this software's listening endpoint for the client
     */
    public String getListenURL() {
        // Replaces the relay URL's scheme, host and port with the loopback listen endpoint while
        // keeping its path, which is what the player is told to open; returns an empty string when
        // not listening.
        if (m_listenSocket != null) {
            return "rtsp://" + m_listenAddress + ":" + m_listenPort + m_rtspPath;
        }
        return "";
    }

    // ~~~~~ Callback related ~~~~~
    private void statusCallback(String iStatusMessage) {
        // Forwards to the owner only while status callbacks are enabled, so the disconnect and
        // stats paths need not test the flag themselves.
        if (m_bStatusCallback) {
            m_bridgeUser.StatusCallback(iStatusMessage);
        }
    }

    /**
     * Enables or disables the Status Callback.
     */
    public void SetStatusCallback(boolean onflag) {
        m_bStatusCallback = onflag;
    }

    /**
     * Enables or disables the Error Callback.
     */
    public void SetErrorCallback(boolean onflag) {
        m_bErrorCallback = onflag;
    }

    // ~~~~~ Listen Socket handling ~~~~~
    @Override
    public void acceptEvent(ListenSocket socket, SocketChannel newSocketChannel) {
        // Only attaches the accepted player connection to a TCPSocket reporting to this object; no
        // session exists yet, and the first data in readEvent decides between plain RTSP and the
        // HTTP tunnel. The logged port is the player's remote port.
        try {
            // Attach the accepted channel to a new TCPSocket
            TCPSocket mediaPlayerSocket = new TCPSocket(m_thread, this);
            mediaPlayerSocket.attach(newSocketChannel);
            
            AppletLogger.m_logger.severe("BridgeTransport.acceptEvent on local socket port: " + newSocketChannel.socket().getPort() + " streamID:" + m_appName);

        } catch (IOException ex) {
            AppletLogger.m_logger.severe("BridgeTransport.acceptEvent: caught" + ex);
        }
    }

    /**
     * Dispatches by socket identity: the relay socket goes to the client path, a socket owned by
     * the player-side session goes to handleRTSP, and any other socket is sniffed by its first
     * bytes. The order matters because an unclaimed socket is treated as a new connection and may
     * create a session.
     */
    @Override
    public void readEvent(Socket socket, ByteBuffer buffer, InetSocketAddress srcAddr) {
    	
        try { 
        	
            if (m_clientRTSPSession != null && m_clientRTSPSession.getRecvSocket() == socket) { 
            	
            	// While the client session reports it is waiting for an HTTP response, the bytes
            	// are parsed as HTTP rather than RTSP.
            	if ( m_clientRTSPSession.waiting4HTTPresponse()) {
                    handleHttpGETresponse(socket, srcAddr, buffer);  
                } else {
                    handleRTSP(socket, srcAddr, buffer, false, false); 
                }
            	return;
            }
            
            // this can be either RTSP when running in TCP or SSL mode or http GET/POST from Relay Server when runing in http tunnel mode
            if (m_serverRTSPSession != null && m_serverRTSPSession.getRecvSocket() == socket) {
                // The tunnel's POST socket carries base64-encoded RTSP, so only reads from that
                // socket are decoded.
                if (m_httpServerPOSTSession != null && m_httpServerPOSTSession.getSocket() == socket) {
                    handleRTSP(socket, srcAddr, buffer, false, true); // base64
                } else {
                    handleRTSP(socket, srcAddr, buffer, false, false); // RTSP ver 1.0
                }
                return;
            }

            // An unclaimed socket needs at least 16 bytes before it is sniffed; a shorter read is
            // left unhandled. The 16 bytes come from the start of the backing array; GET or POST
            // opens the HTTP tunnel, OPTIONS or DESCRIBE a plain RTSP server session.
            if (buffer.limit() - buffer.position() >= 16 ) {
                String mycommand = new String(buffer.array(), 0, 16); // let me check the protocol starting from this { "GET " or "POST" or "OPTIONS" or RTSP
                if ( mycommand.startsWith("GET") || mycommand.startsWith("POST") ) {
                	handleServerHTTP(socket, buffer, srcAddr, true);
                    return;
                } 
                
                if ( mycommand.startsWith("OPTIONS") || mycommand.startsWith("DESCRIBE") ) {
                	handleRTSP(socket, srcAddr, buffer, true, false);
                    return;
                }
                
                AppletLogger.m_logger.severe("BridgeTransport.readEvent: Unknown protocol starts with: " + mycommand);
                
		        // Unrecognised data disconnects the socket, except in min-error mode, where it is
		        // disconnected only if it is the client session's receive socket.
		        if (!m_bMinErrCallbackMode) {
	                AppletLogger.m_logger.severe("BridgeTransport.readEvent: Unknown protocol error disconnect client socket");
	        		socket.disconnect();
		        } else {
		        	if (m_clientRTSPSession != null && m_clientRTSPSession.getRecvSocket() == socket) {
		                AppletLogger.m_logger.severe("BridgeTransport.readEvent: Unknown protocol error disconnect client socket");
		        		socket.disconnect();
		        	}
		        }
            } 
            
        } catch (Exception ex) {
            AppletLogger.m_logger.severe("BridgeTransport.readEvent: caught" + ex);
        }

    }

    // ~~~~~ Socket Events handling ~~~~~
    @Override
    public void connectEvent(Socket socket) {
        // Runs when the outgoing socket to the relay or proxy connects. In TCP or SSL mode with a
        // forward proxy, the local port is registered with the proxy together with the real relay
        // endpoint and the session is given the proxy's address; otherwise the relay endpoint is
        // used. The new ClientSession is then started with the URL and credentials.
        try {
            AppletLogger.m_logger.fine("BridgeTransport.connectEvent: Client socket connected. stream:" + m_appName);

            String serverHost=null;
            int serverPort=0;
            
            try {
            	
            	serverHost=m_serverHost;
                serverPort=m_serverPort;
                
            	if (m_fwdProxyControl != null && !m_useget) {
            		m_fwdProxyControl.registerClientPort(socket.getLocalAddress().getPort(), m_serverHost, m_serverPort);
            		serverHost = m_fwdProxyControl.getListenAddr();
            		serverPort = m_fwdProxyControl.getListenPort();
                } 
            	
                if (m_useget) {
                    // IN HTTP-mode, we are connecting to the server port while in TCP or SSL mode we are connecting to the proxy
                    m_clientRTSPSession = new ClientSession(m_thread, socket, socket, this, true, true, serverHost, serverPort);
                    AppletLogger.m_logger.severe("BridgeTransport.connectEvent: new RTSP Client created in HTTP mode. stream:" + m_appName);
                } else {
                    m_clientRTSPSession = new ClientSession(m_thread, socket, socket, this, true, false, serverHost, serverPort);
                    AppletLogger.m_logger.severe("BridgeTransport.connectEvent: new RTSP Client created in TCP mode. stream:" + m_appName);
                }
            } catch (Exception e) {
            	AppletLogger.m_logger.severe("BridgeTransport.connectEvent:  stream:" + m_appName + " caught exception e:" + e);
            }
            
            m_clientRTSPSession.startClientSession(m_rtspURL, m_user, m_password);

            // Status goes straight to m_bridgeUser here, gated by the same flag statusCallback
            // checks.
            if (m_bStatusCallback) {
                m_bridgeUser.StatusCallback("Waiting for camera");
            }
        } catch (Exception ex) {
            AppletLogger.m_logger.severe("BridgeTransport.connectEvent stream:" + m_appName + " caught exception: " + ex);
        }
    }
    
    /**
     * Parses text RTSP from the buffer position, reading at most 1600 bytes per call and
     * prepending any partialData. Buffer arithmetic counts one char per byte, and the position
     * advances only by new bytes, not by prepended ones. Complete messages go to the client
     * session for the relay socket, otherwise to a new or existing server session; an incomplete
     * tail is kept in partialData. A socket owned by neither session outside a new connection
     * raises IOException, which handleRTSP turns into a teardown.
     */
    private void decodeRTSPMessage(Socket socket, InetSocketAddress srcAddr, ByteBuffer buffer, boolean newConnection, boolean base64) throws Exception {
    	
        String data=null; 
        
    	// for storing partial RTSP message
        int len = Math.min(1600, buffer.limit() - buffer.position()); // maximum packet size
        
        int prePendLen = 0;
        
        if (partialData != null) {
            data = partialData + new String(buffer.array(), buffer.position(), len);
            prePendLen = partialData.length();
            AppletLogger.m_logger.fine("BridgeTransport.handleRTSP pre-pend partial data:" + partialData);
        } else {
            data = new String(buffer.array(), buffer.position(), len);
        }
        // Cleared before parsing so pending text is used once; it is set again below only for a
        // new incomplete message.
        partialData = null;

        String msg = null; // support http tunnel mode
        if (base64) {
            StringBuilder builder = new StringBuilder();
            builder.append("BridgeTransport.handleRTSP:\n"
                    + "------------ Received Base64 Encoded data from: ").append(srcAddr.getAddress().getHostAddress()).append(":");
            AppletLogger.m_logger.fine(builder.toString());
            // In tunnel mode the whole read is base64 text and is decoded before parsing.
            String decodedStr = new String (Base64.decode(data));
            msg = decodedStr;
            AppletLogger.m_logger.fine("BridgeTransport.handleRTSP \n" + "------------ Base64 Decoded ------------------\n" + decodedStr);
        } else {
            msg = data;
        }

        MessageParser p = new MessageParser();
        List<Message> lm = null;
        try {
            lm = p.parseStream(msg);
        } catch (ParseException ex) {
        	AppletLogger.m_logger.severe("Unable to parse RTSP msg, assume corrupted data. Jump");
        	jumpToData(buffer);
        	return;
        }
        
        if (p.getCharsConsumed() > 0) {
        	
            int consumed = 0;
            if (base64) {
                // Decoded base64 cannot be mapped back to source positions, so all of the read
                // text is taken as used.
                consumed = data.length(); // for base64 mode, assume we always have to consume all the received data
            } else {
                consumed = p.getCharsConsumed();
                StringBuilder builder = new StringBuilder();
                builder.append("\n------------ Received from: ").append(srcAddr.getAddress().getHostAddress()).append(":");
                builder.append(srcAddr.getPort()).append(" ------------------\n").append(msg.substring(0, consumed));
                AppletLogger.m_logger.fine("BridgeTransport.handleRTSP: " + builder.toString());
            }
            // Prepended chars came from an earlier buffer, so they are subtracted: with 40 chars
            // pending, 100 new bytes and 120 chars consumed, the position moves 80 bytes.
            buffer.position(buffer.position() + consumed - prePendLen);

            if (lm != null) {
            	AppletLogger.m_logger.fine("BridgeTransport.handleRTSP: Got messages: " + lm.size() + ", consumed: " + consumed);
                for (Message message : lm) {
                    // Try the client session first. If this is none, try the server session.
                    // If both are none and this is a new connection, create a new server session.
                    // Otherwise throw exception.
                    if (m_clientRTSPSession != null && m_clientRTSPSession.getRecvSocket() == socket) {
                        m_clientRTSPSession.handleMessage(message);
                    } else if (newConnection) {
                        // this could be RTSP server connection
                        m_serverRTSPSession = new ServerSession(m_thread, socket, socket, this, false);
                        m_serverRTSPSession.handleMessage(message, srcAddr);
                    } else if (m_serverRTSPSession != null && m_serverRTSPSession.getRecvSocket() == socket) {
                        m_serverRTSPSession.handleMessage(message, srcAddr);
                    } else {
                        // kill session.
                        AppletLogger.m_logger.severe("BridgeTransport.handleRTSP: Err! no existing session to handle packet");
                        throw new IOException("handleRTSP: no existing session to handle packet err!");
                    }
                }
            } else {
                AppletLogger.m_logger.fine("BridgeTransport.handleRTSP: lm == null. not valid message:" + msg);
            }
        } else {
            // incomplete message
            if (buffer.remaining() > 1600) {
                // more than a packet of unparseable text, skip ahead to the next media data
                jumpToData(buffer);
                return;
            }
            
            // Otherwise all new bytes are consumed and the whole text, earlier pending text
            // included, is kept: 300 new bytes with nothing pending move the position 300 and
            // leave 300 chars in partialData.
            if (data != null && data.length() > 0) {
            	buffer.position(buffer.position() + data.length() - prePendLen); // all new bytes consumed if partial data
            	partialData = data;
                AppletLogger.m_logger.info("BridgeTransport.handleRTSP: save partialdata len:" + partialData.length() + " data:" + partialData);
            }
        }
    }
    
    /**
     * Chooses one error message from connection state, only while error callbacks are enabled and
     * no reconnect teardown is running. Before the client session has started, a code containing
     * "406" gives the privacy-mode message, any other code is shown in the text and no code gives
     * a generic one. After the client connected but before the player side did, the message is
     * suppressed in min-error mode; once both are up a generic termination message is sent.
     */
    private void DisconnectErrorCallback(String sSpecialErrStr) {
    	
        AppletLogger.m_logger.severe("calling DisconnectErrorCallback"
            + " stream:" + m_appName
            + " bClientConnected:" + m_bClientConnected
            + " bServerConnected:" + m_bServerConnected
            + " bReconnecting:" + m_bReconnecting);

        if (m_bErrorCallback && !m_bReconnecting) {
            // an error code containing 406 means the camera is in privacy mode
            if (!m_bClientConnected) {
                // client mode not connected yet
                if (sSpecialErrStr != null) {
                    if (sSpecialErrStr.indexOf("406") != -1) {
                        m_bridgeUser.ErrorCallback("Camera is in privacy mode.<br>Try again after privacy is turned off.");
                    } else {
                        m_bridgeUser.ErrorCallback("Unable to connect to camera <br>" + "(error code: " + sSpecialErrStr + ")");
                    }
                } else {
                    m_bridgeUser.ErrorCallback("Unable to connect to camera");
                }
            } else if (m_bClientConnected && !m_bServerConnected) {
                // client connect OK, server mode not even started
                if (!m_bMinErrCallbackMode) {
                    m_bridgeUser.ErrorCallback("Session terminated by remote system while waiting for QuickTime player. Try again later.");
                } else {
                	// media player errors are ignored in this mode
                	AppletLogger.m_logger.severe("DisconnectErrorCallback ignored error callback while server is not connected. @@@@@");
                }
            } else {
                m_bridgeUser.ErrorCallback("Session terminated by remote system. Try again later.");
            }
        }
    }
    
    /**
     * Identifies the closed socket in this order: tunnel GET, tunnel POST, player-side RTSP, relay
     * client, else an unclaimed socket. A relay loss with budget left ends the client session
     * under m_bReconnecting and connects again; otherwise the owner gets "Disconnected" and,
     * outside min-error mode, an error callback. sSpecialErrStr is filled only for the relay
     * socket, so other branches report without an error code.
     */
    @Override
    public void disconnectEvent(Socket socket, IOException ioexception) {
    	String sSpecialErrStr = null;
        try {
            AppletLogger.m_logger.fine("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^\n\n");

            if (m_httpServerGETSession != null && m_httpServerGETSession.getSocket() == socket) {
                AppletLogger.m_logger.fine("BridgeTransport.disconnectEvent: HTTPServer GET socket disconnected. " + ioexception + " stream:"
                        + m_appName);
                if (!m_bMinErrCallbackMode) {
                    m_httpServerGETSession.endSession();
                }
                m_httpServerGETSession = null;
            } else if (m_httpServerPOSTSession != null && m_httpServerPOSTSession.getSocket() == socket) {
                AppletLogger.m_logger.fine("BridgeTransport.disconnectEvent: HTTPServer POST socket disconnected. " + ioexception + " stream:"
                        + m_appName);
                if (!m_bMinErrCallbackMode) {
                    m_httpServerPOSTSession.endSession();
                }
                m_httpServerPOSTSession = null;
                // Losing the POST half also ends the player-side RTSP session outside min-error
                // mode, since that session reads from the POST socket.
                if (m_serverRTSPSession != null && !m_bMinErrCallbackMode) {
                    m_serverRTSPSession.endSession();
                }
            } else if (m_serverRTSPSession != null && m_serverRTSPSession.getRecvSocket() == socket) {
                AppletLogger.m_logger.fine("BridgeTransport.disconnectEvent: Server socket disconnected ^^^^^^^^^^^^^^ " + ioexception + " stream:"
                        + m_appName);
                if (!m_bMinErrCallbackMode) {
                	m_serverRTSPSession.endSession();
                }
                // Only a player-side loss during a reconnect, with budget left and a connected
                // client, reopens the listen port so the player can connect again; failing to
                // reopen reports like a normal disconnect.
                if (m_bReconnecting && (m_nReconnectTries > 0) && m_clientRTSPSession != null && m_bClientConnected) {
                    m_nReconnectTries--;
                    AppletLogger.m_logger.fine("BridgeTransport.disconnectEvent: restarting Server Session\n");
                    if (startLocalListen() == false) {
                        AppletLogger.m_logger.severe("BridgeTransport.disconnectEvent: Trying to restart Server Listen, but failed");
                        statusCallback("Disconnected");
                        if (!m_bMinErrCallbackMode) {
                            DisconnectErrorCallback(sSpecialErrStr);
                        }
                     }
                } else {
                    statusCallback("Disconnected");
                    if (!m_bMinErrCallbackMode) {
                        DisconnectErrorCallback(sSpecialErrStr);
                    }
                }
            } else if (m_clientRTSPSession != null && m_clientRTSPSession.getRecvSocket() == socket) {
                AppletLogger.m_logger.fine("BridgeTransport.disconnectEvent: Client socket disconnected ^^^^^^^^^^^^^^^^^^^^^ " + ioexception
                        + " stream:" + m_appName);
                
                // Read before endSession so the relay's error code is still available for the
                // error callback.
                sSpecialErrStr = m_clientRTSPSession.GetErrorCode();

                if (m_nReconnectTries > 0) {
                    m_nReconnectTries--;
                    // The flag held around endSession keeps rtspSessionEnded and
                    // DisconnectErrorCallback from reporting this intended teardown;
                    // startClientSession then opens a fresh relay socket and connectEvent builds
                    // the new session.
                    m_bReconnecting = true;
                    m_clientRTSPSession.endSession();
                    m_bReconnecting = false;
                    AppletLogger.m_logger.fine("BridgeTransport.disconnectEvent: Reconnecting... stream:" + m_appName + "\n");
                    startClientSession();
                    statusCallback("Reconnecting...");
                } else {
                    m_clientRTSPSession.endSession();
                    statusCallback("Disconnected");
                    if (!m_bMinErrCallbackMode) {
                        DisconnectErrorCallback(sSpecialErrStr);
                    }
                }
            } else {
                AppletLogger.m_logger.fine("BridgeTransport.disconnectEvent: Client socket disconnected before successful handshake. "
                        + ioexception + " stream:" + m_appName);
                statusCallback("Disconnected");
                if (!m_bMinErrCallbackMode) {
                    DisconnectErrorCallback(sSpecialErrStr);
                }
            }
        } catch (Exception ex) {
            AppletLogger.m_logger.severe("BridgeTransport.disconnectEvent for stream:" + m_appName + "caught exception: " + ex);
            ex.printStackTrace();
        }
    }

    // ~~~~~ Message handling ~~~~~
    private void handleHttpGETresponse(Socket socket, InetSocketAddress srcAddr,
            ByteBuffer buffer) {
        // Parses HTTP arriving on the relay socket and hands each Response's status code and
        // message to the client session, ignoring other message types; parse errors are only
        // logged.
        String msg = new String(buffer.array(), buffer.position(),
                buffer.limit() - buffer.position());

        StringBuilder builder = new StringBuilder();
        builder.append("\n------------ Received from: ").append(srcAddr.getAddress().getHostAddress()).append(":");
        builder.append(srcAddr.getPort()).append(" ------------------\n");
        builder.append(msg);
        AppletLogger.m_logger.fine("BridgeTransport.handleHttpGETresponse: " + builder.toString());

        com.normetro.http.MessageParser hp = new com.normetro.http.MessageParser();

        try {
            List<com.normetro.http.message.Message> lm;
            lm = hp.parseStream(msg, true);
            buffer.position(hp.getCharsConsumed());
            if (lm != null) {
                if (m_clientRTSPSession != null && m_clientRTSPSession.getRecvSocket() == socket) {
                    AppletLogger.m_logger.fine("BridgeTransport.handleHttpGETresponse: Got messages: " + lm.size() + ", consumed: "
                            + hp.getCharsConsumed());
                    for (com.normetro.http.message.Message message : lm) {
                        if (message instanceof com.normetro.http.message.Response) {
                            Response rmsg = (Response) message;
                            m_clientRTSPSession.handleHttpResponse(rmsg.getStatusCode(), message);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppletLogger.m_logger.severe("BridgeTransport.handleHttpGETresponse: " + ex);
        }
    }

    /**
     * Pairs the two HTTP tunnel connections from the player, examining only the first message of a
     * read. A GET on a new connection opens the GET session; a POST must come after it with the
     * same cookie, and then becomes the POST session and the reading side of a new ServerSession
     * that is also given the GET socket. Bytes after the POST headers go to handleRTSP as base64.
     * A POST without a GET, a cookie mismatch or another method throws and is logged.
     */
    private void handleServerHTTP(Socket socket, ByteBuffer buffer,
            InetSocketAddress srcAddr, boolean newConnection) {
        String msg = new String(buffer.array(), buffer.position(),
                buffer.limit() - buffer.position());

        StringBuilder builder = new StringBuilder();
        builder.append("\n------------ Received from: ").append(srcAddr.getAddress().getHostAddress()).append(":");
        builder.append(srcAddr.getPort()).append(" ------------------\n");
        builder.append(msg);
        AppletLogger.m_logger.fine("BridgeTransport.handleServerHTTP: " + builder.toString());

        com.normetro.http.MessageParser hp = new com.normetro.http.MessageParser();

        try {
            List<com.normetro.http.message.Message> lm;
            Iterator messageIterator;

            lm = hp.parseStream(msg, true);
            buffer.position(hp.getCharsConsumed());
            if (lm != null) {
                AppletLogger.m_logger.fine("BridgeTransport.handleServerHTTP: Got messages: " + lm.size() + ", consumed: "
                        + hp.getCharsConsumed());
                messageIterator = lm.iterator();
                if (messageIterator.hasNext()) {
                    com.normetro.http.message.Message message = (com.normetro.http.message.Message) messageIterator.next();
                    if (message instanceof com.normetro.http.message.Request) {
                        com.normetro.http.message.Request r = (com.normetro.http.message.Request) message;
                        if (r.getMethod().equals("GET")) {
                            if (newConnection) {
                                m_httpServerGETSession = new HttpSession(m_thread, socket);
                            }
                            m_httpServerGETSession.handleMessage(message);
                        } else if (r.getMethod().equals("POST")) {
                            if (newConnection) {
                                if (m_httpServerGETSession == null) {
                                    AppletLogger.m_logger.severe("BridgeTransport.handleServerHTTP: GET connection not established.");
                                    throw new IOException("HTTP GET connection not established.");

                                }
                                HttpSession postSession = new HttpSession(m_thread, socket);
                                postSession.handleMessage(message);
                                if (!postSession.getCookie().equals(m_httpServerGETSession.getCookie())) {
                                    AppletLogger.m_logger.severe("BridgeTransport.handleServerHTTP: GET connection not established.");
                                    throw new IOException("HTTP GET connection not established.");
                                } else {
                                    m_httpServerPOSTSession = postSession;
                                    // OK. A new RTSP session coming from the server.
                                    m_serverRTSPSession = new ServerSession(m_thread, socket, m_httpServerGETSession.getSocket(), this, false);
                                    handleRTSP(socket, srcAddr, buffer, false, true); // base64
                                }
                            }
                        } else {
                            AppletLogger.m_logger.severe("BridgeTransport.handleServerHTTP: Unknown method: " + r.getMethod());
                            throw new IOException("Unknown method");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppletLogger.m_logger.severe("BridgeTransport.handleServerHTTP: " + ex);
            // Both HTTP sessions are cleaned up only for an existing connection; for a new one the
            // error is just logged.
            if (!newConnection) {
                ex.printStackTrace();
                // terminate the existing HTTP sessions
                if (m_httpServerGETSession != null) {
                	if (!m_bMinErrCallbackMode) {
                		m_httpServerGETSession.endSession();
                	}
	                m_httpServerGETSession = null;
                }
                if (m_httpServerPOSTSession != null) {
                	if (!m_bMinErrCallbackMode) {
                		m_httpServerPOSTSession.endSession();
                	}
                	m_httpServerPOSTSession = null;
                }
            }
        }
    }

    /**
     * Delegates channel checks to the client session; with no client session every channel is
     * invalid, so interleaved frames are then skipped as corrupt.
     */
    private boolean ValidChannelID(byte channelID) {
        if (m_clientRTSPSession != null) {
            return m_clientRTSPSession.ValidChannelID(channelID);
        } else {
            return false; 
        }
    }

    /**
     * Resynchronises after corrupt input: counts the event, skips ahead, then scans for the next
     * '$' and leaves the position on it, returning true; otherwise the position ends at the limit
     * and it returns false. Normally the skip is one byte, passing over the current byte; with
     * more than 20000 bytes remaining it skips all but the last 1600, so 25000 remaining jumps
     * 23400 and only the tail is scanned.
     */
    private boolean jumpToData(ByteBuffer buffer) {
    	
    	m_numCorruptedData++;
    	int jumpLen = 1; 
    	
    	if (buffer.remaining() > 20000) { 
    		jumpLen = buffer.remaining() - 1600;
            AppletLogger.m_logger.info("BridgeTransport.jumpToData: jumped " + jumpLen + " since bufsize=" + buffer.remaining());
    	}
    	
        int newpos = buffer.position() + jumpLen;
        
        if (newpos >= buffer.limit()) {
            // searched to end of buffer & could not find valid data
            buffer.position(buffer.limit());
            return false;
        }
        
        byte next = -1;
        
        buffer.position(newpos);
        
        // scan buffer for the next '$'
        while (buffer.hasRemaining() && 36 != next) {
            next = buffer.get();
        }
        
        // Steps back one so the '$' sits at the position for the next frame check in handleRTSP.
        if (36 == next) {
            buffer.position(buffer.position() - 1);
            return true; // success
        } else {
            return false; // unable to find dollar sign
        }
    }
    
    /**
     * Demultiplexes a read that may mix RTSP text with interleaved binary frames. While more than
     * 4 bytes remain, a '$' starts a frame of one channel byte and a 16-bit big-endian length,
     * e.g. 0x05 0xDC gives 1500; any other byte sends the text to decodeRTSPMessage. Valid
     * complete frames go to the client session, while an incomplete frame stays in the buffer and
     * ends the call. An exception on an established socket ends the player-side session outside
     * min-error mode and disconnects the socket.
     */
    private void handleRTSP(Socket socket, InetSocketAddress srcAddr, ByteBuffer buffer, boolean newConnection, boolean base64) {
    	
        int b1, b2, length;

        try {
        	
        	// Feeds the per-period buffer statistics that resetStats clears.
        	m_numHandleRTSPcalled++;
        	m_totalHandleRTSPRxBytes += buffer.remaining();
        	if (buffer.remaining() > m_peakClientRxBufferSize) {
        		m_peakClientRxBufferSize = buffer.remaining();
        	}
        	
        	// maxLoops drops once per iteration, not per jump, so a jump continues the loop only
        	// in the first four iterations and ends the call from the fifth on. jumpSearchStartPos
        	// marks where corruption began so the distance skipped can be logged.
        	final int MAX_JUMP_LOOPS = 5;
        	int maxLoops = MAX_JUMP_LOOPS;
        	long jumpSearchStartPos = -1;
        	
            while (buffer.remaining() > 4) {
            	maxLoops--;
            	
                // More than 30000 pending bytes is treated as a backlog and skipped with
                // jumpToData.
                if (buffer.remaining() > 30000) {
                	AppletLogger.m_logger.severe("BridgeTransport.handleRTSP: buffer becoming full. Jump ahead. remaining=" + buffer.remaining());
                	if (jumpSearchStartPos < 0) {
                		jumpSearchStartPos = buffer.position();
                	}
                	if (jumpToData(buffer) && maxLoops > 0) {
                		continue;
                	}
                	return;
                }
                
                int position = buffer.position();
                int next = buffer.get(position); 
                
                // if this is a media packet ('$')
                if (next == 36) { 
                	
                    b1 = buffer.get(position + 2) & 0xff; // offset 2 and 3 is length 
                    b2 = buffer.get(position + 3) & 0xff;                     
                    length = (b1 << 8) + b2;
                    
                    // A frame needs a payload of 1 to 1600 bytes and a channel the client session
                    // accepts; anything else is handled as corruption.
                    if (length > 1600 || length <=0 || !ValidChannelID(buffer.get(position + 1))) {
                    	// search for valid message within the buffer, start at next position
                    	AppletLogger.m_logger.severe("BridgeTransport.handleRTSP: invalid media @ pos:" + position + "/" + buffer.limit() + " chanID: " + buffer.get(position + 1));
                    	
                    	if (jumpSearchStartPos < 0) {
                    		jumpSearchStartPos = position;
                    	}
                    	if (jumpToData(buffer) && maxLoops > 0) {
                    		continue;
                    	}
                    	return;
                        
                    } else { 
                        // media packet
                        
                    	if (buffer.limit() - position >= (length + 4)) {
                    		
                        	if (jumpSearchStartPos >= 0) {
                        		AppletLogger.m_logger.severe("BridgeTransport.handleRTSP: Found valid data after jumping " + (position - jumpSearchStartPos) + " bytes at pos:" + position);
                        		jumpSearchStartPos = -1;
                        	}
                        	
                        	// The limit is narrowed to exactly this frame, header included, so the
                        	// client session's readEvent sees one frame; the limit is then
                        	// restored and the position moved past it. A 1500-byte payload at
                        	// position 100 sets the limit to 1604.
                        	int limit = buffer.limit();
                            buffer.limit(position + length + 4);

                            // Without a client session the frame is still skipped but not counted
                            // or forwarded.
                            if (m_clientRTSPSession != null) {
                                m_numMediaPktRx++;
                                m_totalRxMediaBytes += (length + 4);

                                m_clientRTSPSession.readEvent(socket, buffer, srcAddr);
                            }
                            buffer.limit(limit);
                            buffer.position(position + length + 4);

                        } else {
                            // if there is not enough data for the full packet, wait for the intact packet  
                        	
                        	if (buffer.position() == 0 && buffer.limit() == buffer.capacity()) {
                        		// full
                                AppletLogger.m_logger.info("BridgeTransport.handleRTSP: corrupted buffer. jumpToData");
                        		// A buffer filled from position 0 up to capacity cannot take the
                        		// rest of the frame, so it is resynchronised instead of waiting.
                        		jumpToData(buffer);
                        	}
                            return;
                        }
                    }
                } else { 
                    // text packet
                    decodeRTSPMessage(socket, srcAddr, buffer, newConnection, base64);
                }
            }
        } catch (Exception ex) {
            AppletLogger.m_logger.severe("BridgeTransport.handleRTSP caught: " + ex);
            
            if (!newConnection) {
                ex.printStackTrace();
                if (m_serverRTSPSession != null && !m_bMinErrCallbackMode) {
                    m_serverRTSPSession.endSession();
                }
                if (!m_bMinErrCallbackMode) {
                    AppletLogger.m_logger.severe("BridgeTransport.handleRTSP error disconnect client socket");
                    socket.disconnect(); 
                } else {
                	if (m_clientRTSPSession != null && m_clientRTSPSession.getRecvSocket() == socket) {
                        AppletLogger.m_logger.severe("BridgeTransport.handleRTSP error disconnect client socket");
                		socket.disconnect();
                	}
                }
            }
        }
    }

    // ~~~~~ RTSPListener implementation ~~~~~
    @Override
    public void rtspSessionStarted(Session session) {
        // When the relay session starts, stats reset, the stats timer is recreated, the reconnect
        // budget and error counters are restored, and the stall-reconnect clock restarts. When the
        // player-side session starts, the relay session is told to play, so media flows only once
        // both sides exist.
        AppletLogger.m_logger.fine("BridgeTransport.rtspSessionStarted: " + session.getSessionId());
        if (session == m_clientRTSPSession) {
            m_bClientConnected = true;
            resetStats();
            if (m_statsTimer != null) {
                m_statsTimer.reset();
            }
            m_statsTimer = new Timer(m_thread, this, true, STATS_TIMER);
            m_nReconnectTries = MAX_RECONNECTS;
            m_lowFrameRateErrorCount = 0;
            m_zeroPktErrorCount = 0;
            if (m_bStatusCallback) {
                m_bridgeUser.StatusCallback("Connected");
            }
            m_lastReconnectTime = new Date();
        } else if (session == m_serverRTSPSession) {
            m_bServerConnected = true;
            m_bPaused = false;
            if (m_clientRTSPSession != null) {
                m_clientRTSPSession.startPlay();
            }
        }
    }

    /**
     * Any ending stops the stats timer. If the relay session ended, the player side is ended too
     * outside min-error mode, and the owner gets "Disconnected" and an error message unless a
     * reconnect is running. If the player side ended, both tunnel sessions are dropped and
     * m_bServerConnected is cleared, leaving the relay session running.
     */
    @Override
    public void rtspSessionEnded(Session session) {
        if (m_statsTimer != null) {
            m_statsTimer.reset();
            m_statsTimer = null;
        }
        if (session == m_clientRTSPSession) {
 	        // Read before the field is cleared so the error code reaches DisconnectErrorCallback.
 	        String sSpecialErrStr= m_clientRTSPSession.GetErrorCode();
        	
        	AppletLogger.m_logger.fine("BridgeTransport.rtsp Client SessionEnded: " + session.getSessionId());
            m_clientRTSPSession = null;
            if (m_serverRTSPSession != null && !m_bMinErrCallbackMode) {
                AppletLogger.m_logger.severe("BridgeTransport.rtspSessionEnded:Terminating Associated Server Session since client session was disconnected by remote");
                m_serverRTSPSession.endSession();
            }
            if (m_bStatusCallback && !m_bReconnecting) {
                m_bridgeUser.StatusCallback("Disconnected");
            }

            DisconnectErrorCallback(sSpecialErrStr);

            // Cleared after the callback because DisconnectErrorCallback picks its message from
            // m_bClientConnected.
            m_bClientConnected = false;
        } else if (session == m_serverRTSPSession) {
            AppletLogger.m_logger.fine("BridgeTransport.rtsp Server SessionEnded: " + session.getSessionId());
            m_serverRTSPSession = null;
            if (m_httpServerGETSession != null) {
            	if (!m_bMinErrCallbackMode) {
            		m_httpServerGETSession.endSession();
            	}
	            m_httpServerGETSession = null;
            }
            if (m_httpServerPOSTSession != null) {
            	if (!m_bMinErrCallbackMode) {
            		m_httpServerPOSTSession.endSession();
	            }
            	m_httpServerPOSTSession = null;
            }
            
            m_bServerConnected = false;
        }
    }

    /**
     * Data reported by a session is passed to the player-side session; with no player connected it
     * is dropped.
     */
    @Override
    public void rtspData(Session session, RTPChannel channel, ProtocolChannel protocol, ByteBuffer buffer) {
        if (m_serverRTSPSession != null) {
            m_serverRTSPSession.sourceData(channel, protocol, buffer);
        }
    }

    /**
     * Copies stream properties from the relay session to a player-side session that already exists
     * when they become available.
     */
    @Override
    public void rtspSessionDescriptionAvailable(Session session) {

        if (session == m_clientRTSPSession) {
            if (m_serverRTSPSession != null) {
                m_serverRTSPSession.setProperties(session.getProperties());
            }
        }
    }

    /**
     * Covers the other order of arrival: a player-side session that needs the description gets the
     * relay session's properties if that session exists.
     */
    @Override
    public void rtspSessionDescriptionNeeded(Session session) {
        if (session == m_serverRTSPSession) {
            if (m_clientRTSPSession != null) {
                session.setProperties(m_clientRTSPSession.getProperties());
            }
        }
    }

    /**
     * Player commands are forwarded unchanged to the relay session; PAUSE and PLAY also report
     * status and set m_bPaused, but only while status callbacks are enabled.
     */
    @Override
    public void rtspSessionCommandReceived(Session session, com.normetro.rtsp.message.Request request) {
        if (session == m_serverRTSPSession) {
            if (m_clientRTSPSession != null) {
                if (m_bStatusCallback) {
                    String method = request.getMethod();
                    if (method.equals("PAUSE")) {
                        m_bridgeUser.StatusCallback("Video paused");
                        m_bPaused = true;
                    } else if (method.equals("PLAY")) {
                        m_bridgeUser.StatusCallback("Connected");
                        m_bPaused = false;
                    }
                }
                m_clientRTSPSession.sendCommand(request);
            }
        }

    }

    /** When SETUP is completed, this is where we launch the ReadyCallback to indicate
     * the readiness of the client session. */
    @Override
    public void rtspSessionSetupCompleted(Session session) {
        // Normally ReadyCallback follows every completed SETUP of a relay session; in min-error
        // mode only the first one after start or start_manual.
        if (session == m_clientRTSPSession) {
        	if (!m_bMinErrCallbackMode) {
                m_bridgeUser.ReadyCallback(getListenURL());
        	} else {
        		if (!m_bReadyCallbackDone) {
        	        m_bridgeUser.ReadyCallback(getListenURL());
        	        m_bReadyCallbackDone = true;
        		}
        	}
        }
    }

    // ~~~~~ Log Statistics, Timers, etc. ~~~~~

    private TCPSocket startClientSession() {
        TCPSocket serverSocket;

        try {
            if (m_rtspURL.startsWith("rtsp://")) {
                serverSocket = new TCPSocket(m_thread, this);
                AppletLogger.m_logger.fine("\nBridgeTransport.startClientSession: Connecting TCP for RTSP client");
            } else {
                serverSocket = new SSLSocket(m_thread, this);
                AppletLogger.m_logger.fine("\nBridgeTransport.startClientSession: Connecting SSL to Relay Server");
                
                if (m_useget) {
                	// warn if HTTP is passed while SSL is selected
                    AppletLogger.m_logger.fine("BridgeTransport.startClientSession: Warning! useget=true while in SSL mode");
                }
            }
            
            String serverHost=m_serverHost;
            int    serverPort=m_serverPort;
            
            if (m_fwdProxyControl != null && !m_useget) {
                // connect through the forward proxy
                serverHost = m_fwdProxyControl.getListenAddr();
                serverPort = m_fwdProxyControl.getListenPort();
            } 
            
        	serverSocket.connect(null, new InetSocketAddress(serverHost, serverPort));
            
            AppletLogger.m_logger.fine("BridgeTransport.startClientSession: Connecting to: " + serverSocket.getRemoteAddress());    
            
            // kick off check call connection setup time
            if (m_MaxCallSetupWaitTimer != null) {
                m_MaxCallSetupWaitTimer.reset();
            }
            m_MaxCallSetupWaitTimer = new Timer(m_thread, this, false, MAX_CALLSETUP_TIME);

            // also reset stats timer 
            if (m_statsTimer != null) {
            	m_statsTimer.reset();
            }
            m_bReconnecting = false;
            m_bClientConnected = false;

            return serverSocket;
        } catch (IOException ex) {
            AppletLogger.m_logger.severe("BridgeTransport.startClientSession: Connect failed.");
            return null;
        }
    }

    /**
     * Starts a new stats period, also resetting the player-side session's counters.
     */
    private void resetStats() {
        m_peakClientRxBufferSize = 0;
        m_numHandleRTSPcalled = 0;
        m_totalHandleRTSPRxBytes = 0;
        m_numMediaPktRx = 0;
        m_totalRxMediaBytes = 0;
        m_numCorruptedData = 0;
        m_lastStatsTime = new Date();
        if (m_serverRTSPSession != null) {
            m_serverRTSPSession.resetStats();
        }
    }
    
    /**
     * Called from timerEvent on a stall. After MAX_RECONNECTS calls since start_manual it gives up
     * with an error message; otherwise, if the per-session budget allows, it ends the relay
     * session silently and connects again. A session that starts restores the per-session budget
     * but not m_totalReconnects.
     */
    private void Reconnect() {
        if (m_totalReconnects >= MAX_RECONNECTS) {
            AppletLogger.m_logger.fine("BridgeTransport.Reconnect: reached MAX Total Reconnect retries. Stop trying.");
            if (m_bErrorCallback) {
                m_bridgeUser.ErrorCallback("Unable to play video. This may be due to a poor network connection to your camera, PC or home router. Adjust your video bandwidth.");
            }
            return;
        }
        if (m_nReconnectTries > 0) {
            m_nReconnectTries--;
            AppletLogger.m_logger.fine("BridgeTransport.Reconnect: end existing client session & Reconnecting..." + m_appName + "\n\n");
            m_bReconnecting = true;
            m_clientRTSPSession.endSession();
            m_bReconnecting = false;
            m_bClientConnected = false;
            m_totalReconnects++;
            startClientSession();
            if (m_bStatusCallback) {
                m_bridgeUser.StatusCallback("Reconnecting...");
            }
        }
    }

    /**
     * Handles three independent timers, checked in turn: stats, deferred start and setup timeout.
     */
    @Override
    public void timerEvent(Timer timer) {
        // stats print timer
        if (timer == m_statsTimer && m_bClientConnected && !m_bPaused) {
            long elapsedTime = new Date().getTime() - m_lastStatsTime.getTime();

            // Reported as is when there is no player-side session.
            String sStatus = "0 frames/sec (0 Kbps)";

            if ((m_lastStatsTime != null) && (elapsedTime > 0)) {
                // do not send multiple stats updates if there is no valid stats
                if (m_serverRTSPSession != null) {

                	// count stats periods without received packets
                	
                	if (m_serverRTSPSession.m_nRxPkts == 0 && m_serverRTSPSession.m_totalRxPkts > 50)  {                
                		
                		if (m_zeroPktErrorCount++ >= (ZEROPKT2RECONNECT_DURATION/STATS_TIMER)) {
                			
                		m_zeroPktErrorCount = 0;
                		
                        // no packets for too long, let me reconnect
                        Date curTime = new Date();
                        
                        if ((curTime.getTime() - m_lastReconnectTime.getTime()) >= MIN_RECONNECT_TIME) {
                        	
                            m_lastReconnectTime = curTime;  // so we guarantee 60 seconds between reconnects
                            Reconnect();
                            resetStats();
                            return;
                        }
                		}
                	}

                    // Frames per second are frames times 1000 over elapsed ms: 60 frames in 5000
                    // ms give 12; frames that round down to 0 fps report 1.
                    long fps = m_serverRTSPSession.m_nRxFrames * 1000 / elapsedTime;
                    if ((fps == 0) && (m_serverRTSPSession.m_nRxFrames > 0)) {
                        // Hack: sometimes, frames > 0 but fps = 0
                        fps = 1;
                    }
                    // Bytes times 8 over ms equals kilobits per second: 250000 bytes in 5000 ms
                    // give 400.
                    long kbps = m_totalRxMediaBytes * 8L / elapsedTime;
                    long lost = 0;
                    if (m_serverRTSPSession.m_nRxPkts > 0) {
                        // Loss is dropped packets as a percent of received ones, set to 99 above
                        // 100 and raised to 1 when drops round to 0, so 3 of 500 gives 1; any
                        // received packet also clears the zero-packet count.
                        lost = m_serverRTSPSession.m_nRxPktDropped * 100 / m_serverRTSPSession.m_nRxPkts;

                        // sanity check
                        if (lost > 100) {
                            lost = 99;
                        }

                        if ((m_serverRTSPSession.m_nRxPktDropped > 0) && (lost == 0)) {
                            lost = 1;
                        }
                        m_zeroPktErrorCount = 0;
                    }

                    boolean bChannelError = false;

                    if (fps < MIN_FRAMERATE) {
                        bChannelError = true;
                    }

                    // Each low-rate period counts up; the 2nd, 4th, 6th in a row report "#err1"
                    // and the others the figures, so a lasting low rate alternates between the
                    // two, and a good period resets the count.
                    if (bChannelError) {
                        m_lowFrameRateErrorCount++;
                        if ((m_lowFrameRateErrorCount >= 2) && ((m_lowFrameRateErrorCount & 1) == 0)) {
                            // video has problem, set it to error status
                            sStatus = "#err1";
                        } else {
                            sStatus = fps + " frames/sec (" + kbps + " Kbps, " + lost + "% loss)";
                        }
                    } else {
                        // reset lowFrameRateErrorCount
                        m_lowFrameRateErrorCount = 0;
                        sStatus = fps + " frames/sec (" + kbps + " Kbps, " + lost + "% loss)";
                    }
                }

                AppletLogger.m_logger.severe(">>>>> " + m_appName +" >>>>> " + sStatus);
                statusCallback(sStatus);
            }

            // Every stats firing starts a new period, whether or not a stall reconnect was
            // attempted.
            resetStats();
        }

        // Timer fired for deferred start,
        if (timer == m_startTimer && m_bManualStartActivated) {
            // The deferred start acts only after start_manual; it reopens the listen socket if
            // stop closed it and gives up if no port can be bound.
            m_startTimer.reset();
            
            if (m_listenSocket == null) {
                if (startLocalListen() == false) {
                    return;
                }
            }
            startClientSession();
        }

        // On timeout an error is reported only if a side is still down: an unconnected relay side
        // blames the camera, otherwise the media player.
        if (timer == m_MaxCallSetupWaitTimer) {
            if ( (m_bClientConnected==false) || (m_bServerConnected==false)) {
                AppletLogger.m_logger.severe("BridgeTransport.CallSetupTimeOut Error!"
                        + " client:" + m_bClientConnected
                        + " server:" + m_bServerConnected 
                        + " stream:" + m_appName);

                if (m_bErrorCallback) {
                    if (m_bClientConnected == false) {
                        m_bridgeUser.ErrorCallback("Timeout waiting for camera to respond");
                    } else {
                        m_bridgeUser.ErrorCallback("Timeout waiting for QuickTime to start");
                    }
                }
            }
        }
    }

}

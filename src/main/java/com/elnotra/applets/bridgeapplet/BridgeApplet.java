/*
 * Applet that holds one or more BridgeControl stream controls and serves public methods that
 * address them by stream name. init reads applet parameters to set logging levels, then builds
 * either one control under a random hex name or numdelaystreams controls named stream1, stream2
 * and so on. start looks for a system proxy and, if it finds one, starts a FwdProxyControl and
 * waits for it. It then starts every control. start_manual binds a new name to the next unclaimed
 * control in m_controlList through m_controlMap, and later calls look the control up there,
 * waiting up to MAX_WAIT_TIME for it to be mapped and ready. destroy resets all state so that init
 * can build the controls again.
 */
package com.elnotra.applets.bridgeapplet;

import com.normetro.core.CoreLogger;
import com.normetro.http.HTTPLogger;
import com.normetro.network.NetLogger;
import com.normetro.rtsp.RTSPLogger;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;

public class BridgeApplet extends JApplet {

    /**
     * Resets every field first so that a repeat init after destroy starts clean. numdelaystreams
     * chooses the mode. When it is absent or 0, one control is built and start maps it under a
     * random name. When it is 1 to MAX_STREAMS, that many controls are built and left unmapped
     * until start_manual binds them. When it is negative or above MAX_STREAMS, no controls are
     * built. A non-numeric value makes Integer.parseInt throw out of init.
     */
    @Override
    public void init()
    {
        m_curStreamName = null;
        m_bSingleStreamMode = false;
        m_numDelayStreams = 0;
        m_curStreamIndex = 0;
        m_controlMap.clear();
        m_controlList.clear();
        m_fwdProxyCtrl = null;

        boolean bDelayStart = false;

        String sMultistream = getParameter("numdelaystreams");
        if (sMultistream != null)
            m_numDelayStreams = Integer.parseInt(sMultistream);

        AppletLogger.m_logger.severe("BridgeApplet.init()... Java Version=" + System.getProperty("java.version")
                + " Applet Version=" + VERSION);
        Level logLevel = DEFAULT_LOGLEVEL;
        String sLogging = getParameter("logging");
        // Any value other than on, in any letter case, turns logging off; without the parameter
        // DEFAULT_LOGLEVEL applies.
        if (sLogging != null)
            logLevel = sLogging.equalsIgnoreCase("on") ? Level.FINE : Level.OFF;

        AppletLogger.m_logger.setLevel(logLevel);
        RTSPLogger.m_logger.setLevel(logLevel);
        NetLogger.m_logger.setLevel(logLevel);
        HTTPLogger.m_logger.setLevel(logLevel);
        CoreLogger.m_logger.setLevel(logLevel);
        
        if (logLevel == Level.OFF)
            Logger.getLogger("httpclient.wire").setLevel(Level.OFF);
        else 
            Logger.getLogger("httpclient.wire").setLevel(Level.SEVERE);

        Logger.getLogger("java.awt").setLevel(Level.SEVERE);
        Logger.getLogger("sun.awt").setLevel(Level.SEVERE);
        Logger.getLogger("javax.swing").setLevel(Level.SEVERE);


        if (m_numDelayStreams == 0)
        {
            // Example: Math.random() of 0.5 gives 1073741823 (0x3FFFFFFF), and masking with 0xFFFF
            // leaves ffff. toHexString drops leading zeros, so the name is one to four lowercase
            // hex digits.
            m_curStreamName = Integer.toHexString(Double.valueOf(Math.random()*Integer.MAX_VALUE).intValue() & 0xFFFF );

            String delay_start_str = getParameter("delay_start");
            if (delay_start_str != null)
                bDelayStart = Boolean.parseBoolean(delay_start_str);

            BridgeControl control = new BridgeControl(this, m_curStreamName, VERSION);
            m_controlList.add(control);
            control.init(bDelayStart);
            // Selects the branch in start that puts this single control into m_controlMap under
            // m_curStreamName.
            m_bSingleStreamMode = true;
        }
        else if (m_numDelayStreams <= MAX_STREAMS)
        {
            // Multi-stream controls always get bDelayStart true, whereas in single mode the
            // delay_start parameter decides.
            bDelayStart = true;
            for (int i=0; i<m_numDelayStreams; ++i)
            {
                String sStreamName = "stream" + (i + 1);
                BridgeControl control = new BridgeControl(this, sStreamName, VERSION);
                m_controlList.add(control);
                control.init(bDelayStart);
            }
        }
    }

    /**
     * Proxy detection runs on every start, because stop discards the forwarding proxy control. If
     * that control does not report ready within about 1000 ms, polled every 100 ms, start returns
     * before any stream control is started or mapped, so later lookups by name time out.
     */
    @Override
    public void start()
    {
        AppletLogger.m_logger.severe("BridgeApplet.start()...: numStreams=" + m_numDelayStreams);

        detect_proxy_settings();
        if (m_fwdProxyCtrl != null)
        {
            m_fwdProxyCtrl.start();
            
            //Wait until the forwarding proxy is ready before starting the bridge controls
            long startTime = (new Date()).getTime();
            while(!m_fwdProxyCtrl.IsReady())
            {
                if ((new Date()).getTime() - startTime > 1000)
                {
                    AppletLogger.m_logger.severe("BridgeApplet.start(): timeout waiting for thread to start");
                    return;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception ex) {}
            }
        }

        // Each control receives the proxy control, or null when no proxy was found.
        for (BridgeControl e : m_controlList)
            e.start(m_fwdProxyCtrl);
  
        // The single control is mapped only after it has been started, but it becomes ready later
        // on its own thread, which is why lookups also check IsReady.
        if (m_bSingleStreamMode)
        {
            if (m_curStreamName != null && m_controlList.size() > 0)
                m_controlMap.put(m_curStreamName, m_controlList.get(0));
            else 
                AppletLogger.m_logger.severe("BridgeApplet.start(): null Stream Name");
        }
    }

    /**
     * Stops the proxy control before the stream controls and sets it to null so the next start
     * detects the proxy afresh. Controls stay in m_controlList and keep their name bindings, so a
     * later start can run them again.
     */
    @Override
    public void stop()
    {
        AppletLogger.m_logger.severe("BridgeApplet.stop()");
        if (m_fwdProxyCtrl != null)
        {
            m_fwdProxyCtrl.stop();
            m_fwdProxyCtrl = null;
        }

        for (BridgeControl e : m_controlList)
            e.stop();
    }

    /**
     * Destroys each control, then clears both collections and all counters. Every name binding is
     * lost, and only a new init rebuilds controls.
     */
    @Override
    public void destroy()
    {
        AppletLogger.m_logger.severe("BridgeApplet.destroy()");

        for (BridgeControl e : m_controlList)
            e.destroy();

        m_curStreamName = null;
        m_bSingleStreamMode = false;
        m_numDelayStreams = 0;
        m_curStreamIndex = 0;
        m_controlMap.clear();
        m_controlList.clear();
    }

    /**
     * Uses the random single-stream name. In multi-stream mode m_curStreamName is null, so this
     * form returns an empty string there.
     */
    public String GetRtspURL()
    {
        return GetRtspURL(m_curStreamName);
    }

    /**
     * Returns the control's listen URL, or an empty string in three cases: a null name, a wait of
     * more than MAX_WAIT_TIME (3000 ms) for the name to be mapped and ready, or any exception. The
     * map is read without the applet's lock, which ConcurrentHashMap permits while start_manual
     * binds names.
     */
    public String GetRtspURL(String appName)
    {
        try {
            if (appName == null)
                throw new Exception("null appName");

            AppletLogger.m_logger.fine("BridgeApplet.GetRtspURL appname=" + appName);

            BridgeControl control = m_controlMap.get(appName);
            if (control == null || control.IsReady() == false)
            {
                AppletLogger.m_logger.fine("BridgeApplet.GetRtspURL: Wait for applet to initialize");

                if (WaitUntilReady(appName, MAX_WAIT_TIME) == false)
                    return "";	//failed

                // Read again because the control may have been mapped only during the wait.
                control = m_controlMap.get(appName);
            }

            return control.GetRtspURL();	
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            AppletLogger.m_logger.fine("BridgeApplet.GetRtspURL: Caught exception" + ex);
            return "";
        }
    }

    /**
     * Binds appName to a control on first use and passes the stream settings to it. Example with
     * numdelaystreams=2: a claims stream1 and the index becomes 1, then b claims stream2 and the
     * index becomes 2. A repeat call for a reuses stream1, while a third new name throws All
     * streams in use, which the catch below logs. synchronized keeps the index claim and the map
     * put together, also against stop_stream.
     */
    public synchronized void start_manual(String appName, String url, String server_ip, String server_port, 
            String auth_user, String auth_password, String use_get, String movid)
    {
        try {
            if (appName == null)
                throw new Exception("null appName");

            AppletLogger.m_logger.severe("BridgeApplet.start_manual: name=" + appName + " curStreamIndex=" + m_curStreamIndex);

            boolean bNewStream = false;
            BridgeControl control = m_controlMap.get(appName);
            if (control == null)
            {
                // The index grows with each name bound and stop_stream does not release controls,
                // so at most m_controlList.size() names can ever be bound.
                if (m_curStreamIndex >= m_controlList.size())
                    throw new Exception("All streams in use");

                control = m_controlList.get(m_curStreamIndex++);
                if (control == null)
                    throw new Exception("All streams in use");

                bNewStream = true;
            }

            // Spins without sleeping until ready or MAX_WAIT_TIME elapses. On timeout the name
            // stays unmapped and a newly claimed index is given back.
            if (control.IsReady() == false)
            {
                AppletLogger.m_logger.severe("BridgeApplet.start_manual: Wait for applet to initialize " + appName);
                Date startTime = new Date();
                boolean ready = false;	
                while (ready == false)
                {
                    Date curTime = new Date();
                    if (curTime.getTime() - startTime.getTime() > MAX_WAIT_TIME)
                    {
                        AppletLogger.m_logger.fine("BridgeApplet.start_manual: Err! Wait Timeout for init() " + appName);
                        if (bNewStream)
                            m_curStreamIndex--;
                        return;
                    }

                    if (control.IsReady())
                        ready = true;
                }
            }

            if (bNewStream)
                m_controlMap.put(appName, control);

            // Runs for new and existing bindings alike, so a repeat call with the same name hands
            // new settings to the same control.
            control.start_manual(url, server_ip, server_port, auth_user, auth_password, use_get, movid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            AppletLogger.m_logger.fine("BridgeApplet.start_manual: Caught exception" + ex);
        }
    }

    /**
     * Stops only the named control's stream. The name keeps its control in m_controlMap, so a
     * later start_manual with that name reuses it. An unknown name is logged and ignored.
     */
    public synchronized void stop_stream(String appName)
    {
        try {
            if (appName == null)
                throw new Exception("null appName");

            AppletLogger.m_logger.severe("BridgeApplet.stop_stream " + appName);

            BridgeControl control = m_controlMap.get(appName);
            if (control == null)
            {
                AppletLogger.m_logger.severe("BridgeApplet.stop_stream " + appName + " error, unable to find stream");
                return;
            }
                
            control.stop_stream();
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();

            AppletLogger.m_logger.fine("BridgeApplet.stop_manual: Caught exception" + ex);
        }
    }

    /**
     * Polls m_controlMap in a tight loop without sleeping. It returns true once appName maps to a
     * ready control and false once more than waitduration ms have passed. The control is looked up
     * on every pass because another thread may bind the name meanwhile.
     */
    private boolean WaitUntilReady(String appName, int waitduration)
    {
        Date startTime = new Date();
        boolean ready = false;	
        BridgeControl control = null;
        while (ready == false)
        {
            Date curTime = new Date();
            if (curTime.getTime() - startTime.getTime() > waitduration)
            {
                AppletLogger.m_logger.fine("BridgeApplet.WaitUntilReady: Err! Wait Timeout");
                return false;
            }

            control = m_controlMap.get(appName);

            if (control != null && control.IsReady())
                ready = true;
        }

        return true;
    }

    /**
     * Requires a non-empty tag. It waits up to MAX_WAIT_TIME for the named stream and returns
     * silently on timeout. Unlike start_manual it is not synchronized and relies on the concurrent
     * map.
     */
    public void SetStatusCallback(String appName, String tag, boolean onflag)
    {
        try {
            if (appName == null || tag == null || tag.isEmpty())
                throw new Exception("null appName or tag");

            AppletLogger.m_logger.severe("BridgeApplet.setstatuscallback " + appName + " tag=" + tag + " on/off=" + onflag);

            if (WaitUntilReady(appName, MAX_WAIT_TIME) == false)
                return;

            BridgeControl control = m_controlMap.get(appName);
            if (control == null)
                throw new Exception("Unable to find stream");

            control.SetStatusCallback(tag, onflag);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            AppletLogger.m_logger.fine("BridgeApplet.setstatuscallback: Caught exception" + ex);
        }
    }

    /**
     * Same checks and wait as SetStatusCallback, applied to the error callback tag.
     */
    public void SetErrorCallback(String appName, String tag, boolean onflag)
    {
        try {
            if (appName == null || tag == null || tag.isEmpty())
                throw new Exception("null appName or tag");

            AppletLogger.m_logger.severe("BridgeApplet.SetErrorCallback " + appName + " tag=" + tag + " on/off=" + onflag);

            if (WaitUntilReady(appName, MAX_WAIT_TIME) == false)
                return;

            BridgeControl control = m_controlMap.get(appName);
            if (control == null)
                throw new Exception("Unable to find stream");

            control.SetErrorCallback(tag, onflag);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            AppletLogger.m_logger.fine("BridgeApplet.SetErrorCallback: Caught exception" + ex);
        }
    }

    public String GetVersion()
    {
        return VERSION;
    }

    /**
     * Asks the default ProxySelector which proxies apply to a fixed https URI and keeps the first
     * one with a non-null address; DIRECT entries such as Proxy.NO_PROXY have a null address and
     * are only logged. Any exception, including a failed cast of a non-InetSocketAddress, is
     * printed and ends the scan, keeping whatever proxy was already found. A FwdProxyControl on
     * PROXY_LOCAL_PORT_START is created only when a proxy was kept.
     */
    private void detect_proxy_settings()
    {
        AppletLogger.m_logger.fine("Entering detect_proxy_settings...");
        String url = "https://www.bridge-host.example";

        Proxy InternetProxy = null;

        try {
            ProxySelector selector = ProxySelector.getDefault();
            if (selector != null)
            {
                List<Proxy> listProxies = ProxySelector.getDefault().select(new URI(url));
                Iterator<Proxy> iter = listProxies.iterator();
                while (iter.hasNext()) 
                {
                    Proxy proxy = iter.next();
                    AppletLogger.m_logger.fine("Internet proxy type : " + proxy.type());

                    InetSocketAddress addr = (InetSocketAddress)proxy.address();
                    if (addr == null) 
                    {
                        AppletLogger.m_logger.fine("No Internet Proxy Found");
                    }
                    else 
                    {
                        AppletLogger.m_logger.fine("Internet Found proxy : " + addr.getHostName() + ":" + addr.getPort());

                        if (InternetProxy == null)	//store first good proxy 
                            InternetProxy = proxy;
                    }
                }
            }
            else
                AppletLogger.m_logger.fine("No Internet Proxy Found. Null proxySelector.");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (InternetProxy != null && InternetProxy != Proxy.NO_PROXY)
            m_fwdProxyCtrl = new FwdProxyControl(this, PROXY_LOCAL_PORT_START, InternetProxy);
    }

    /**
     * Applies when the logging parameter is absent.
     */
    private static final Level DEFAULT_LOGLEVEL = Level.OFF;
    private static final long serialVersionUID = 1L;
    /**
     * Upper bound on numdelaystreams; larger counts build no controls.
     */
    private static final int MAX_STREAMS = 10;
    /**
     * Milliseconds that GetRtspURL, start_manual and both callback setters wait for a stream to be
     * mapped and ready.
     */
    private static final int MAX_WAIT_TIME = 3000;
    private static final int PROXY_LOCAL_PORT_START = 5900;

    /**
     * Parsed numdelaystreams; 0 selects single-stream mode.
     */
    private int m_numDelayStreams = 0;
    /**
     * Index in m_controlList of the next control start_manual may claim. It moves back only when a
     * fresh claim times out.
     */
    private int m_curStreamIndex = 0;
    /**
     * Random name of the single control; null in multi-stream mode.
     */
    private String m_curStreamName = null;
    private boolean m_bSingleStreamMode = false;
    /**
     * Name-to-control bindings. GetRtspURL, WaitUntilReady and the callback setters read them
     * without the applet's lock.
     */
    private ConcurrentHashMap<String, BridgeControl> m_controlMap = new ConcurrentHashMap<String, BridgeControl>();	
    /**
     * Every control built by init, in creation order; stream1 sits at index 0.
     */
    private ArrayList<BridgeControl> m_controlList = new ArrayList<BridgeControl>();
    /**
     * Set only by detect_proxy_settings when a proxy is found, and cleared by stop.
     */
    private FwdProxyControl m_fwdProxyCtrl = null;

    private static final String VERSION = "1.0.1";
}

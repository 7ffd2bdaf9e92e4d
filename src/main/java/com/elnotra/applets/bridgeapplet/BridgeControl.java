/*
 * Drives one stream. start creates a com.normetro.core.Thread with this object as its listener.
 * threadBegin, given that thread, builds a BridgeTransport from the applet's parameters, turns on
 * the callbacks whose tags were supplied and sets the ready flag only at the end. BridgeApplet
 * calls such as start_manual, stop_stream and the callback setters act on that transport. The
 * transport's BridgeTransportListener callbacks are forwarded to JavaScript functions in the
 * browser window through JSObject. stop stops the transport, quits the thread and waits until
 * threadEnd clears m_thread.
 */
package com.elnotra.applets.bridgeapplet;

import com.normetro.core.ThreadListener;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class BridgeControl implements ThreadListener, BridgeTransportListener{

	public BridgeControl(JApplet applet, String appname, String version) 
	{
		m_applet = applet;
		m_appname = appname;
		m_version = version;
		m_thread = null;
		m_transport = null;
		m_bridgeReady = false;
		m_movid = "";	//movie####
		m_statusCallbackTag = "";
		m_errorCallbackTag = "";
		m_fwdProxyControl = null;
	}
	
	/**
	 * Only records the delay flag. threadBegin passes it to BridgeTransport.start, so init has to
	 * run before start.
	 */
	public void init(boolean bDelayStart)
	{
		AppletLogger.m_logger.fine("BridgeControl.init delayCallback=" + bDelayStart
                    + " name=" + m_appname);

		m_bDelayStart = bDelayStart;
	}
	
	/**
	 * Stores the proxy control, which may be null, for threadBegin to hand to the transport. The
	 * thread is created only when none exists, so a second start while running keeps the existing
	 * thread and transport.
	 */
	public void start(FwdProxyControl fwdProxyctl)
	{
            try {
                AppletLogger.m_logger.fine("BridgeControl.start " + m_appname);
                m_fwdProxyControl = fwdProxyctl;
                
                if (m_thread == null)
                    m_thread = com.normetro.core.Thread.create(this, "Bridge");
                else
                    AppletLogger.m_logger.fine("BridgeControl.start: Wait to creat thread, null url parm");

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                AppletLogger.m_logger.severe("BridgeControl.start: " + ex);
            }
	}
	
	public void stop()
	{
                AppletLogger.m_logger.fine("BridgeControl.stop " + m_appname);

		// Read once into a local because threadEnd sets the field to null from the worker thread.
		com.normetro.core.Thread thread = m_thread;
		if (m_transport != null)
		{
                    // Between the thread's events: the transport is not thread-safe, and threadEnd
                    // drops it under the same lock
                    synchronized (thread) {
                        // Checked again inside the lock because threadEnd may have stopped and
                        // dropped the transport after the outer check.
                        if (m_transport != null)
                            m_transport.stop();
                        m_transport = null;
                    }
		}

		if (thread != null)
		{
                    thread.quit();
                    // Polls every 100 ms with no time limit until threadEnd clears m_thread; an
                    // interrupt is logged and the wait continues.
                    while (m_thread != null)	//make sure thread had been quit
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                            AppletLogger.m_logger.severe("BridgeControl.stop: " + e);
                        }
                    }
		}
	}
	
	public void destroy()
	{
                AppletLogger.m_logger.fine("BridgeControl.destroy " + m_appname);
	}
	
	//////////////////
	//Interface implementations - ThreadListener
	//////////////////
	@Override
	public void threadBegin(com.normetro.core.Thread thread) throws Exception
	{
		// A non-numeric server_port makes Integer.parseInt throw before m_bridgeReady is set, so
		// this control never reports ready and BridgeApplet's waits end in timeouts. A missing
		// server_port means port 0, and a missing use_get means false.
		AppletLogger.m_logger.fine("BridgeControl.threadBegin " + m_appname);
		m_transport = new BridgeTransport(thread, this, m_appname, m_version);
		
		String sServerIP = m_applet.getParameter("server_ip");
		String sServer_port = m_applet.getParameter("server_port");
		int server_port = 0;
		if (sServer_port != null)
                    server_port = Integer.parseInt(sServer_port);
		
		boolean use_get = false;
		String sUseGet = m_applet.getParameter("use_get");
		if (sUseGet != null)
                    use_get = Boolean.parseBoolean(sUseGet);
		
		if (bLocal_test)
                    m_transport.start("rtsp://192.168.2.50/img/media.sav", "192.168.2.50", 4301, "root", 
					"password", true, false, m_fwdProxyControl, "false");
		else
                    m_transport.start(m_applet.getParameter("url"), sServerIP, 
					server_port, m_applet.getParameter("auth_user"), 
					m_applet.getParameter("auth_password"), use_get, 
					m_bDelayStart, m_fwdProxyControl, m_applet.getParameter("osxsafari"));
		
		// A missing movid becomes an empty string, which later forms the movie name passed to
		// showQuickTime.
		m_movid = m_applet.getParameter("movid");
		if (m_movid == null)
                    m_movid = "";
		
		if (bLocal_test)
		{
                    m_transport.SetStatusCallback(false);
                    m_transport.SetErrorCallback(false);
		}
		else
		{
                    // Each callback is enabled only when its tag parameter is present and
                    // non-empty. The tag is kept and sent as the first argument of the matching
                    // JavaScript call.
                    m_statusCallbackTag = m_applet.getParameter("notifystatus");
                    if (m_statusCallbackTag != null && m_statusCallbackTag.length() > 0)
                        m_transport.SetStatusCallback(true);		

                    m_errorCallbackTag = m_applet.getParameter("notifyerror");
                    if (m_errorCallbackTag != null && m_errorCallbackTag.length() > 0)
                        m_transport.SetErrorCallback(true);		
	
                    // Boolean.parseBoolean accepts true in any letter case; any other value skips
                    // the AppletThreadReady call.
                    String sAppInitCallback = m_applet.getParameter("threadreadycallback");
                    if (sAppInitCallback != null && Boolean.parseBoolean(sAppInitCallback))
                        DoThreadReadyCallback();
		}				
		
		// Set last so that IsReady turns true only after the transport is started and its
		// callbacks are configured. volatile makes this write from the worker thread visible to
		// applet callers.
		m_bridgeReady = true;

                AppletLogger.m_logger.fine("BridgeControl.threadBegin Ready " + m_appname);
	}
	
	@Override
	public void threadEnd(com.normetro.core.Thread thread) 
	{
		// Stops the transport under the thread's lock, the same lock that stop and stop_stream
		// take. m_thread is cleared only afterwards, so stop's wait loop ends after the transport
		// is gone.
		AppletLogger.m_logger.fine("BridgeControl.threadEnd " + m_appname);

		synchronized (thread) {
			if (m_transport != null)
			{
				m_transport.stop();
				m_transport = null;
			}
		}
		
		m_thread = null;	//tells stop() that thread is done
	}

	@Override
	public boolean threadQuit(com.normetro.core.Thread thread) 
	{
            AppletLogger.m_logger.fine("BridgeControl.threadQuit " + m_appname);
            return true;	//ok to quit
	}
	
	//////////////////
	//Interface implementations - BridgeTransportListener
	//////////////////
	//called when the transport is ready to accept incoming streams
	private synchronized void DoShowQuickTimeCallback()
	{
		// Calls showQuickTime in the browser window with the transport's listen URL and movie plus
		// movid. For example, movid 7 gives movie7, and an empty movid gives just movie. Any
		// failure, including a missing window, is only logged.
		String jscallback = "showQuickTime";
		try
		{
			JSObject win = JSObject.getWindow(m_applet);
			Object[] args = {m_transport.getListenURL(), "movie"+m_movid};
			
			AppletLogger.m_logger.severe("BridgeControl.JavaScriptCallback: calling " + jscallback
						+ "(" + m_transport.getListenURL() + "," + "movie" + m_movid + ") for " + m_appname);

			win.call(jscallback, args);
		}
		catch (Exception ex)
		{
			AppletLogger.m_logger.severe("BridgeControl.DoShowQuickTimeCallback: Cannot invoke [" 
					+ jscallback + "] JavaScript: " + ex);
		}
	}


	private void DoThreadReadyCallback()
	{
		String jscallback = "AppletThreadReady";
		try
		{
			JSObject win = JSObject.getWindow(m_applet);
			// Passes only the version string to AppletThreadReady.
			Object[] args = {m_version};
			win.call(jscallback, args);
		}
		catch (Exception ex)
		{
			AppletLogger.m_logger.severe("BridgeControl.StatusCallback: Cannot invoke [" 
					+ jscallback + "] JavaScript: " + ex);
		}
	}
	
	@Override
	public void ReadyCallback(String listenURL) 
	{
		// The listenURL argument is ignored; DoShowQuickTimeCallback reads the URL from
		// m_transport instead.
		DoShowQuickTimeCallback();
	}

	@Override
	public synchronized void StatusCallback(String status) 
	{
		// Sends the stored status tag with the status text to AppletStatusUpdate. The tag is empty
		// after stop_stream until SetStatusCallback sets a new one.
		String jscallback = "AppletStatusUpdate";
		try
		{
			JSObject win = JSObject.getWindow(m_applet);
			Object[] args = {m_statusCallbackTag, status};
			
			win.call(jscallback, args);
		}
		catch (Exception ex)
		{
			AppletLogger.m_logger.severe("BridgeControl.StatusCallback: Cannot invoke [" 
					+ jscallback + "] JavaScript: " + ex);
		}
	}

	@Override
	public synchronized void ErrorCallback(String error) 
	{
		// Sends the stored error tag with the error text to AppletError; like the status tag, it
		// is emptied by stop_stream.
		String jscallback = "AppletError";
		try
		{
			JSObject win = JSObject.getWindow(m_applet);
			Object[] args = {m_errorCallbackTag, error};
			win.call(jscallback, args);
		}
		catch (Exception ex)
		{
			AppletLogger.m_logger.severe("BridgeControl.ErrorCallback: Cannot invoke [" 
					+ jscallback + "] JavaScript: " + ex);
		}
	}
	
	public String GetRtspURL()
	{
		// Empty string while no transport exists, that is before threadBegin and after stop or
		// threadEnd.
		if (m_transport == null)
		{
                    AppletLogger.m_logger.severe("BridgeControl.GetRtspURL null m_transport");
                    return "";
		}

		return m_transport.getListenURL();
	}

	public boolean IsReady()
	{
            // Never reset to false once threadBegin finishes, even after stop.
            return m_bridgeReady;
	}
	
	/**
	 * Clears the per-stream movid and tags, then stops the transport under the thread's lock. The
	 * transport object is kept, so start_manual can use it again.
	 */
	public void stop_stream()
	{
                m_movid = "";
                m_statusCallbackTag = "";
                m_errorCallbackTag = "";
                synchronized (m_thread) {
                    m_transport.stop();
                }
	}

        /**
         * Only logs and ignores the call when url or server_ip is null or no transport exists yet.
         * A missing server_port becomes 0 and a missing use_get becomes false. A non-numeric port
         * throws NumberFormatException, which BridgeApplet.start_manual catches. movid is stored
         * for the next showQuickTime call.
         */
        public void start_manual(String url, String server_ip, String server_port, String auth_user,
                        String auth_password, String use_get, String movid)
        {
            AppletLogger.m_logger.fine("BridgeControl.start_manual " + m_appname);
            
            if (url == null || server_ip == null)
                AppletLogger.m_logger.fine("BridgeControl.start_manual: Error! invalid params");
            else if (m_transport == null)
                AppletLogger.m_logger.severe("BridgeControl.start_manual: Error! null m_transport");
            else
            {
                m_movid = movid;
                if (m_movid == null)
                    m_movid = "";

                int port = 0;
                boolean bUseGet = false;

                if (server_port != null)
                    port = Integer.parseInt(server_port);

                if (use_get != null)
                    bUseGet = Boolean.parseBoolean(use_get);
                
                m_transport.start_manual(url, server_ip, port, auth_user, auth_password, bUseGet);
            }
        }

        /**
         * The tag is replaced only when a transport exists; otherwise the call is logged and
         * dropped.
         */
        public void SetStatusCallback(String tag, boolean onflag)
        {
            if (m_transport != null)
            {
                m_statusCallbackTag = tag;
                m_transport.SetStatusCallback(onflag);
            }
            else
                AppletLogger.m_logger.severe("BridgeControl.SetStatusCallback null transport");
        }

        public void SetErrorCallback(String tag, boolean onflag)
        {
            if (m_transport != null)
            {
                m_errorCallbackTag = tag;
                m_transport.SetErrorCallback(onflag);
            }
            else
                AppletLogger.m_logger.severe("BridgeControl.SetErrorCallback null transport");
        }
        
	private boolean bLocal_test = false;
	
	private JApplet m_applet;
	/**
	 * volatile so that stop's wait loop sees threadEnd setting it to null.
	 */
	private volatile com.normetro.core.Thread m_thread;	
	private String m_version;				
	private BridgeTransport m_transport;
	private volatile boolean m_bridgeReady;
	private boolean m_bDelayStart;
	private String m_movid;
	private String m_appname;
	private String m_statusCallbackTag;
	private String m_errorCallbackTag;
	/**
	 * Proxy control given to the most recent start, possibly null; read by threadBegin.
	 */
	private FwdProxyControl m_fwdProxyControl;
}

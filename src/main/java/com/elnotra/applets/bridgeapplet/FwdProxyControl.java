package com.elnotra.applets.bridgeapplet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class FwdProxyControl
implements Runnable, FwdProxyListener{

	public FwdProxyControl(JApplet				applet, 
						   int				    listenPort,
						   Proxy		  	    proxy)
	{
		m_applet = applet;
		m_listenPort = listenPort;
		m_Proxy = proxy;
		m_serverAddr = null;
		m_serverPort = 0;
		m_thread=null;
		m_Ready = false;
		m_Done = false;
		m_listenSocket = null;
		m_lock = new ReentrantLock();
		m_authState= AuthState.UNAUTH;
		m_appletCookie = null;
	}

	/**
	 * m_Done is reset before the thread starts so an earlier stop() does not end the new loop at
	 * once.
	 */
	public void start()
	{
		try {
			AppletLogger.m_logger.fine("FwdProxyControl.start");
			if(m_thread ==null){
				m_Done = false;
				m_thread=new Thread(this, "FwdProxyControl");
				m_thread.start();
			}else{
				AppletLogger.m_logger.fine("FwdProxyControl.start: Wait to creat thread, null url parm");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppletLogger.m_logger.severe("FwdProxyControl.start: " + ex);
		}
	}

	/**
	 * run() clears m_Ready only after stopping every FwdProxy, and the client-port map is cleared
	 * afterwards, so registrations must be repeated after a restart.
	 */
	public void stop()
	{
		AppletLogger.m_logger.fine("FwdProxyControl.stop");
		m_Done=true;
		if(m_thread != null){
			//wait for thread to stop
			while(m_Ready){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					AppletLogger.m_logger.severe("FwdProxyControl.stop: " + e);
				}
				continue;
			}
			m_thread=null;
			m_client2serverMap.clear();
		}
	}
	@Override
	public void run()
	{
		m_Ready = true;
		int bridgeID=0;
		boolean bFoundPort=false;
		int i=0;

		try
		{
			// With m_listenPort 9000, tries 9000 through 9019; getListenPort() reports the one
			// that bound.
			while(i<20)
			{
				try{
					m_listenSocket = new ServerSocket();
					m_listenSocket.bind(new InetSocketAddress(m_listenAddress, m_listenPort+i));
					bFoundPort = true;
					break;
				}
				catch( IOException ex)
				{
					// Closes the ServerSocket that failed to bind before a new one is made for the
					// next port.
					if(m_listenSocket != null){m_listenSocket.close();}
					++i;
				}
			}
			if( bFoundPort == false)
			{
				AppletLogger.m_logger.fine("FwdProxyControl.run() error. Failed to open listen port. starting port="+ m_listenPort);
				m_Ready = false;
				return;
			}
			AppletLogger.m_logger.fine("FwdProxyControl.run(). Listen on " +
					   m_listenSocket.getInetAddress().getHostAddress() + ":"
					   + m_listenSocket.getLocalPort() + " rxBufferSize=" + m_listenSocket.getReceiveBufferSize());

			// Expected as username:password split at the first colon, so "u:p:q" gives user u and
			// password p:q; pos greater than 0 requires a non-empty username.
			m_appletCookie=m_applet.getParameter("appletCookie");
			if( m_appletCookie !=null)
			{
				int pos = m_appletCookie.indexOf(":");
				if( pos > 0)
				{
					m_proxyUsername = m_appletCookie.substring(0, pos);
					m_proxyPassword = m_appletCookie.substring(pos+1);
					AppletLogger.m_logger.fine("FwdProxyControl using stored proxy credential");
				}else{
					AppletLogger.m_logger.fine("FwdProxyControl INVALD stored proxy credential");
				}
			}

			// A 20 ms accept timeout lets the loop recheck m_Done.
			m_listenSocket.setSoTimeout(20);
			m_listenSocket.setReuseAddress(true);

			while(m_Done == false){
				try {
					Socket incoming = m_listenSocket.accept();
					AppletLogger.m_logger.fine("FwdProxyControl.spawning new FwdProxy thread. id=" +bridgeID + "  #threads active=" + m_FwdProxyMap.size());
					// m_serverAddr and m_serverPort are never set in this class, so each FwdProxy
					// relies on the client-port map for its target.
					FwdProxy bridge = new FwdProxy(this, Integer.valueOf(bridgeID).toString(), incoming, m_serverAddr, m_serverPort, m_Proxy);
					bridge.start();
					m_FwdProxyMap.put( Integer.valueOf(bridgeID).toString(), bridge);
					++bridgeID;
				} catch (java.net.SocketTimeoutException ex) {
				}
			}
		}catch(Exception e){
			AppletLogger.m_logger.severe("FwdProxyControl.run caught: " + e);
		}
		// Runs after the accept loop ends, whether normally or by an exception.
		try{
			if(m_listenSocket != null){m_listenSocket.close();}
			//stop all the other threads
			Iterator<FwdProxy> itr = m_FwdProxyMap.values().iterator();
			while(itr.hasNext()){
				itr.next().stop();
			}
			m_FwdProxyMap.clear();
		}catch(Exception ex){}

		m_Ready = false;
	}

	/**
	 * Called from the end of each FwdProxy's run(); stop() returns promptly there because m_Ready
	 * is already false, and the entry is then removed.
	 */
	@Override
	public void FwdProxyErrCallback(String err, String id)
	{
		AppletLogger.m_logger.severe("FwdProxyControl.FwdProxyErrCallback id="+ id + " err="+err);
		try{
			FwdProxy fwdProxy = m_FwdProxyMap.get(id);
			fwdProxy.stop();
			m_lock.lock();
			m_FwdProxyMap.remove(id);
			m_lock.unlock();
		}catch(Exception ex){
			AppletLogger.m_logger.severe("FwdProxyControl.FwdProxyErrCallback id="+ id +" Unable to remove object. caught="+ex);
		}
	}
	 // register the server address/port used for the components
	public void registerClientPort(int clientPort, String serverAddr, int serverPort)
	{
		// A later registration for the same client port replaces the earlier one.
		InetSocketAddress addr=new InetSocketAddress(serverAddr, serverPort);
		AppletLogger.m_logger.severe("FwdProxyControl.registerClientPort client port="+clientPort+ " server="+ addr.getHostName()+":"+addr.getPort());
		m_client2serverMap.put(clientPort, addr);
	}
	@Override
	public InetSocketAddress getRemoteServerAddr(int clientPort)
	{
		// Null when the port was never registered, which FwdProxy treats as fatal.
		return m_client2serverMap.get(clientPort);
	}

	@Override
	public void setProxyCredentials(String username, String password, boolean bSave)
	{
		// The lock keeps the username and password consistent for FwdProxy threads reading them.
		m_lock.lock();
		m_proxyUsername = username;
		m_proxyPassword = password;
		m_lock.unlock();

		if(bSave) {
			// Now, let's store the credentials as cookie in the browser for reuse
			final String jscallback = "storeAppletCookie";
			try {
				String cookie="";
				int days=-1;
				// A non-null pair is stored as "user:password" for 365 days; otherwise an empty
				// cookie with -1 days is sent.
				if( m_proxyUsername !=null && m_proxyPassword !=null)
				{
					cookie= m_proxyUsername + ":" + m_proxyPassword;
					days=365;
					AppletLogger.m_logger.severe("BridgeControl.setProxyCredentials reset credentials");
				}else{
					AppletLogger.m_logger.severe("BridgeControl.setProxyCredentials save credentials");
				}
				// Failures to reach the page's script are only logged.
				JSObject win = JSObject.getWindow(m_applet);
				Object[] args = { cookie, days };
				win.call(jscallback, args);
			} catch (Exception ex) {
				AppletLogger.m_logger.severe("BridgeControl.StatusCallback: Cannot invoke [" + jscallback + "] JavaScript: " + ex);
			}
		}
	}

	@Override
	public String getProxyUsername() {
		m_lock.lock();
		String ret = m_proxyUsername;
		m_lock.unlock();
		return ret;
	}

	@Override
	public String getProxyPassword() {
		m_lock.lock();
		String ret = m_proxyPassword;
		m_lock.unlock();
		return ret;
	}

	@Override
	public AuthState getAuthenState() {
		m_lock.lock();
		AuthState ret=m_authState;
		m_lock.unlock();
		return ret;
	}

	@Override
	public void setAuthenState(AuthState state) {
		m_lock.lock();
		m_authState=state;
		m_lock.unlock();
	}



	/**
	 * m_listenSocket is null until run() creates it.
	 */
	public String getListenAddr(){return m_listenSocket.getInetAddress().getHostAddress();}
	public int getListenPort(){return m_listenSocket.getLocalPort();}
	public boolean IsReady(){
		return m_Ready;
	}
	//wait for thread to start to listen on the port
	public void WaitTilReady(){
		// Polls m_Ready every 100 ms; after more than 1000 ms it logs and returns without it, so
		// callers should check IsReady().
		long startTime = new Date().getTime();
		while(m_Ready == false){
			try {
				Thread.sleep(100);
			} catch (Exception ex) {}
			if( (new Date().getTime()-startTime) > 1000){
				AppletLogger.m_logger.severe("BridgeApplet.start(): timeout waiting for thread to start");
				return;
			}
		}
		long waitDur = new Date().getTime()-startTime;
		if( waitDur>0){
			AppletLogger.m_logger.severe("WaitTilReady duration="+ waitDur);
		}
	}

	/**
	 * Binding to the loopback address accepts connections from the local machine only.
	 */
	private final String m_listenAddress="127.0.0.1";
	
	private JApplet                     m_applet;                     //parent applet context
	private Thread						m_thread;
	private int							m_listenPort;
	private Proxy                       m_Proxy;  //ip:port of http proxy
	private ServerSocket                m_listenSocket;		//local listening socket port

	private String                 		m_proxyUsername;
	private String                      m_proxyPassword;
	private ReentrantLock				m_lock;
	private AuthState					m_authState=AuthState.UNAUTH;
	private volatile boolean			m_Ready;
	private volatile boolean			m_Done;
	/**
	 * Keyed by the decimal bridge ID that run() assigns, counting up from 0.
	 */
	private ConcurrentHashMap<String, FwdProxy>   m_FwdProxyMap = new ConcurrentHashMap<String, FwdProxy>(); //hashmap of forward proxy objects
	private String	                    m_serverAddr;
	private int			                m_serverPort;
	private ConcurrentHashMap<Integer,InetSocketAddress>    m_client2serverMap = new ConcurrentHashMap<Integer,InetSocketAddress>(); //client port to server address map (used for multiple forwarding)
	private String                      m_appletCookie;              //stored auth cookie in the broswer 
}

/*
 * Relays one accepted local connection to a remote server through an HTTP proxy on its own thread.
 * run() polls the local socket and, on the first bytes read, looks up the target by the client's
 * port through the listener and opens a CONNECT tunnel with connectToProxy(). It then alternates
 * between copying local-to-remote and remote-to-local. Credentials and the auth state are read and
 * written through the shared listener, so several instances agree on who prompts the user. When
 * the loop ends, run() closes both sockets and reports byte counts through FwdProxyErrCallback.
 */
package com.elnotra.applets.bridgeapplet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.JFrame;

import org.apache.commons.httpclient.ConnectMethod;
import org.apache.commons.httpclient.ProxyClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class FwdProxy
implements Runnable{

	/**
	 * serverAddr and serverPort are only starting values; run() overwrites them from the
	 * listener's client-port map before connecting.
	 */
	public FwdProxy(FwdProxyListener	fwdProxyUser,
				    String				fwdID,
				    Socket				incomingSocket,
				    String              serverAddr,
				    int                 serverPort,
				    Proxy         proxy)
	{
		m_fwdProxyUser = fwdProxyUser;
		m_fwdID = fwdID;
		m_incomingSocket = incomingSocket;
		m_serverAddr = serverAddr;
		m_serverPort = serverPort;
		m_Proxy = proxy;
		m_Done = false;
		m_Ready = false;
		m_thread = null;
		m_outSocket = null;
		m_toLocalCount = m_toRemoteCount = 0;
		m_proxyClient=null;
		m_credentialProvider=null;
	}

	/**
	 * At most one worker thread is created per instance; a second call while m_thread is set only
	 * logs.
	 */
	public void start()
	{
		try {
			AppletLogger.m_logger.fine("FwdProxy.start id=" + m_fwdID);
			if(m_thread ==null){
				m_thread=new Thread(this, "FwdProxy"+m_fwdID);
				m_thread.start();
			}else{
				AppletLogger.m_logger.fine("FwdProxy.start: Wait to creat thread, null url parm. id=" + m_fwdID);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppletLogger.m_logger.severe("FwdProxy.start: id=" + m_fwdID + " caught " + ex);
		}
	}

	/**
	 * Setting m_Done ends run()'s loop after its current pass; the wait below then ends once run()
	 * clears m_Ready in its finally block.
	 */
	public void stop()
	{
		AppletLogger.m_logger.fine("FwdProxy.stop id=" + m_fwdID);
		m_Done=true;
		m_proxyClient = null;
		if(m_thread != null){
			while(m_Ready){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					AppletLogger.m_logger.severe("FwdProxy.stop: id=" + m_fwdID + " caught " + e);
				}
				continue;
			}
			m_thread=null;
		}
	}

	/**
	 * Makes up to three attempts to open a CONNECT tunnel to m_serverAddr:m_serverPort via
	 * m_Proxy, leaving it in m_outSocket. The shared auth state decides the credentials: COMPLETED
	 * uses the stored pair, INPROGESS waits for another instance's prompt and then uses what it
	 * stored, and UNAUTH claims the prompt and installs a dialog-backed provider.
	 */
	private void connectToProxy() throws Exception
	{
		AppletLogger.m_logger.fine("FwdProxy.connectToProxy. id="+ m_fwdID + " Proxy="+m_Proxy.address().toString() +
				   " remote server=" +m_serverAddr+":" + m_serverPort  );
		// Becomes true once this instance has claimed the prompt and stays true for later
		// attempts.
		boolean bProviderInUseFlag=false;
		// Counts down as 3 to 2, 1, 0 at each loop test; the catch rethrows only when it reads 0,
		// which is after the third failed attempt.
		int numRetries = 3;
		
		while(numRetries-- > 0){
			try {
				m_proxyClient = new ProxyClient();
				m_proxyClient.getParams().setParameter(HttpMethodParams.USER_AGENT,"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
				// A 1500 ms socket read timeout bounds the wait for the proxy's answer to the
				// CONNECT request.
				m_proxyClient.getParams().setSoTimeout(1500);
	
				InetSocketAddress addr = (InetSocketAddress)m_Proxy.address();
	
				// setHost is the tunnel target named in the CONNECT request; setProxy is where
				// that request is sent.
				m_proxyClient.getHostConfiguration().setHost(m_serverAddr, m_serverPort);
				m_proxyClient.getHostConfiguration().setProxy(addr.getHostName(), addr.getPort());
				if( m_fwdProxyUser.getAuthenState()== FwdProxyListener.AuthState.COMPLETED)
				{
					if( m_fwdProxyUser.getProxyUsername()==null || m_fwdProxyUser.getProxyPassword()==null ){
						AppletLogger.m_logger.severe("FwdProxy id=" + m_fwdID + " existing credentials are NULL, proceed without username/password");
					}else{
						// A null realm in the AuthScope matches any realm the proxy at that host
						// and port announces.
						m_proxyClient.getState().setProxyCredentials(
								new AuthScope(addr.getHostName(), addr.getPort(), null),
								new UsernamePasswordCredentials(m_fwdProxyUser.getProxyUsername(), m_fwdProxyUser.getProxyPassword()));
						AppletLogger.m_logger.severe("FwdProxy id=" + m_fwdID + " use existing credentials for auth");
					}
				}
				else if( m_fwdProxyUser.getAuthenState()== FwdProxyListener.AuthState.INPROGESS)
				{
					AppletLogger.m_logger.severe("FwdProxy id=" + m_fwdID + " wait for user credential authen to finish");
					// Polls every 100 ms, with no time limit, until the prompting instance moves
					// the state to COMPLETED or UNAUTH.
					while( m_fwdProxyUser.getAuthenState()== FwdProxyListener.AuthState.INPROGESS){
						Thread.sleep(100);
					}
					AppletLogger.m_logger.severe("FwdProxy id=" + m_fwdID + " done waiting for user credential dialog");

					if( m_fwdProxyUser.getProxyUsername()==null || m_fwdProxyUser.getProxyPassword()==null ){
						AppletLogger.m_logger.severe("FwdProxy id=" + m_fwdID + " existing credentials are NULL, proceed without username/password");
					}else{
						m_proxyClient.getState().setProxyCredentials(
								new AuthScope(addr.getHostName(), addr.getPort(), null),
								new UsernamePasswordCredentials(m_fwdProxyUser.getProxyUsername(), m_fwdProxyUser.getProxyPassword()));
					}
				}
				else if( m_fwdProxyUser.getAuthenState() == FwdProxyListener.AuthState.UNAUTH)
				{
					 // The state is set to INPROGESS before the dialog is built, so other
					 // instances arriving here wait in the branch above instead of opening a
					 // second prompt.
					 m_fwdProxyUser.setAuthenState(FwdProxyListener.AuthState.INPROGESS);
					 bProviderInUseFlag = true;
					//credential provider dialog prompts user for proxy username/password
					 m_credentialProvider= new proxyCredentialProvider(new javax.swing.JFrame(), m_fwdProxyUser);
					 m_proxyClient.getParams().setParameter(CredentialsProvider.PROVIDER, m_credentialProvider); 
				}
				else{
					AppletLogger.m_logger.severe("FwdProxy id=" + m_fwdID + " Error! Unknown Auth state:" + m_fwdProxyUser.getAuthenState());
					throw new Exception("FwdProxy.connectToProxy Unknown Auth state");
				}
				ProxyClient.ConnectResponse response = m_proxyClient.connect();
				// The socket is null when the proxy did not accept the CONNECT; the
				// ConnectMethod's status line then holds the proxy's reply.
				m_outSocket = response.getSocket();
				if (m_outSocket == null) {
					ConnectMethod method = response.getConnectMethod();
					AppletLogger.m_logger.severe("FwdProxy.connectToProxy connect failed. Socket not created: "+ method.getStatusLine());
					if( bProviderInUseFlag ){
						// Releases the prompt claim so a retry or another instance may prompt
						// again.
						m_fwdProxyUser.setAuthenState(FwdProxyListener.AuthState.UNAUTH);
					}
					throw new Exception("FwdProxy.connectToProxy connect failed") ;
				} 
				else {
					// Stores what the user entered in the listener, and the dialog's save flag
					// decides whether it is also persisted.
					if( m_credentialProvider!= null && bProviderInUseFlag == true ){
						m_fwdProxyUser.setProxyCredentials(m_credentialProvider.getUsername(), 
														   m_credentialProvider.getPassword(),
														   m_credentialProvider.getSaveFlag() );
					}
				}
				if( bProviderInUseFlag == true ){
					// COMPLETED lets instances waiting in the INPROGESS branch pick up the stored
					// credentials, and keeps the finally block from resetting the state.
					m_fwdProxyUser.setAuthenState(FwdProxyListener.AuthState.COMPLETED);
				}
	
				AppletLogger.m_logger.fine("FwdProxy.connectToProxy id="+ m_fwdID + " Connect Successful");
				m_outSocket.setReceiveBufferSize(RX_BUFFER_SIZE);
				// A 50 ms read timeout keeps run()'s remote read from holding up the local side
				// for long.
				m_outSocket.setSoTimeout(50);
				break;
			}
			catch(Exception ex)
			{
				AppletLogger.m_logger.fine("FwdProxy.connectToProxy id=" + m_fwdID + " #RetriesLeft:" + numRetries + " caught " + ex);
				if( numRetries <= 0){
					throw ex; 	//done with retries, throw exception 
				}
				else{
					if( m_fwdProxyUser !=null ){
						// Clears the stored pair before retrying; with the save flag set,
						// FwdProxyControl sends an empty cookie with -1 days to the page.
						m_fwdProxyUser.setProxyCredentials(null, null, true);  	 //clear credentials
					}
				}
			}
			finally{
				// Runs after every attempt; when a claimed prompt did not reach COMPLETED, UNAUTH
				// releases instances waiting on it.
				if( bProviderInUseFlag == true && m_fwdProxyUser.getAuthenState() != FwdProxyListener.AuthState.COMPLETED )
				{ //set auth state back to unauthorized as it is failed.
					m_fwdProxyUser.setAuthenState(FwdProxyListener.AuthState.UNAUTH);   
				}
			}
		}
	}

	public void run()
	{
		AppletLogger.m_logger.fine("FwdProxy.run. id=" + m_fwdID + " Proxy="+m_Proxy.address().toString());

		// m_Ready true tells stop() the loop is live; it stays true until the finally block.
		m_Ready = true;
		m_Done = false;
		try
		{
			// A 1 ms timeout makes the local read return almost at once when idle, so the loop
			// keeps turning to the remote side.
			m_incomingSocket.setSoTimeout(1);
			BufferedInputStream local_inStream   = new BufferedInputStream(m_incomingSocket.getInputStream(),READ_BUFFER_SIZE);
			byte [] local_stream_buffer = new byte[READ_BUFFER_SIZE];
			BufferedOutputStream  local_outStream    = new BufferedOutputStream(m_incomingSocket.getOutputStream(),READ_BUFFER_SIZE);
			BufferedInputStream remote_inStream = null;
			byte [] remote_stream_buffer = new byte[READ_BUFFER_SIZE];
			BufferedOutputStream  remote_outStream    = null;

			while(m_Done == false){
				//each read waits at most its socket's timeout, and answers -1 once the other side closed
				try {
					// A non-positive count here can only be -1, meaning the client closed, and
					// leads to the break below.
					int len = local_inStream.read(local_stream_buffer, 0, READ_BUFFER_SIZE);
					if( len > 0){
						//if this is first time data is being read, then we need to connect to remote server					
						if( m_outSocket== null ){
							// The key is the local client's own source port, which must have been
							// registered through registerClientPort beforehand.
							InetSocketAddress remoteAddr=m_fwdProxyUser.getRemoteServerAddr( ((InetSocketAddress)m_incomingSocket.getRemoteSocketAddress()).getPort());
 								if( remoteAddr == null){
								AppletLogger.m_logger.severe("FwdProxy id=" + m_fwdID + " Unable to find registered RemoteServerAddr");
								throw new Exception("Unable to find registered RemoteServerAddr");
							}
							m_serverAddr = remoteAddr.getHostName();
							m_serverPort  = remoteAddr.getPort();
							// If every attempt fails, the exception leaves the loop through the
							// outer catch and the finally block closes the local socket.
							connectToProxy();
							remote_inStream = new BufferedInputStream(m_outSocket.getInputStream(),16384);
							remote_outStream    = new BufferedOutputStream(m_outSocket.getOutputStream(),16384);
						}	
						remote_outStream.write(local_stream_buffer, 0, len);
						remote_outStream.flush();	
					}else{
						AppletLogger.m_logger.severe("FwdProxy id=" + m_fwdID + " local_inStream.read read error:"+len);
						break;
					}
					// Only reached with len greater than 0, because the else branch breaks.
					m_toRemoteCount += len;
				} catch (java.net.SocketTimeoutException ex) {
				}
				
				//forward data from the remote side, sleep if it is not connected yet
				try {
					if( remote_inStream !=null ){
						// Blocks for at most the 50 ms timeout set in connectToProxy().
						int len = remote_inStream.read(remote_stream_buffer, 0, READ_BUFFER_SIZE);
						if( len> 0){
							local_outStream.write(remote_stream_buffer, 0, len);
							local_outStream.flush();
						}else{
							AppletLogger.m_logger.severe("FwdProxy id=" + m_fwdID + " remote_inStream.read read error:"+len);
							break;
						}
						m_toLocalCount += len;
					}
					else{
						// Until the tunnel exists, this sleep keeps the loop from spinning on the
						// 1 ms local timeout.
						Thread.sleep(10);
					}
				} catch (java.net.SocketTimeoutException ex) {
				}
				if( m_outSocket != null && (m_incomingSocket.isConnected()==false || m_outSocket.isConnected()==false))
				{
					try{
						m_incomingSocket.close();
					    m_incomingSocket=null;
					}catch(IOException ex){};
					try{
						m_outSocket.close();
					    m_outSocket=null;
					}catch(IOException ex){};
				}

			}
		}catch(Exception e){
			AppletLogger.m_logger.severe("FwdProxy.run caught: " + e);
		}finally{
			try{
				if( m_outSocket != null ){
					m_outSocket.close();
					m_outSocket=null;
				}
			}catch(Exception ex){};
			try{
				if( m_incomingSocket != null ){
					m_incomingSocket.close();
					m_incomingSocket=null;
				}
			}catch(Exception ex){};
			// Cleared before the callback because FwdProxyControl's callback calls stop() on this
			// instance from this same thread, and stop() waits while m_Ready is true.
			m_Ready = false;

			if(m_proxyClient !=null){
				m_proxyClient=null;
			}
			// Fires on every exit from run(), whether the loop ended normally or by an exception.
			m_fwdProxyUser.FwdProxyErrCallback("FwdProxy thread ended Tx2RemoteCount=" + m_toRemoteCount + " Tx2LocalCount=" + m_toLocalCount, m_fwdID);
		}
		return;
	}

	public String getID(){return m_fwdID;}
	
	public boolean IsReady(){
		return m_Ready;
	}
	/**
	 * Size of each local and remote read buffer and the cap on a single read.
	 */
	final int     READ_BUFFER_SIZE         = 8192;
	/**
	 * Receive buffer size requested for the tunnel socket.
	 */
	final int     RX_BUFFER_SIZE           = 32 * 1024;

	private Thread                      m_thread;
	private FwdProxyListener			m_fwdProxyUser;
	private String						m_fwdID;
	private Socket             			m_incomingSocket;
	private Proxy	                    m_Proxy;
	private proxyCredentialProvider     m_credentialProvider;   //used custom credential provider   
	private String	                    m_serverAddr;
	private int			                m_serverPort;
	/**
	 * Both flags are written by one thread and read by another, so they are volatile.
	 */
	private volatile boolean			m_Ready;
	private volatile boolean			m_Done;
	private long						m_toLocalCount;
	private long						m_toRemoteCount;
	private Socket    					m_outSocket;
	private ProxyClient                 m_proxyClient;           //http proxy client used to get through the proxy
}

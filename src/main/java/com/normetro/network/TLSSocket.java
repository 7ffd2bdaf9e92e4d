package com.normetro.network;

import com.normetro.core.Timer;
import com.normetro.core.TimerListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * This class implements secured TCP socket. 
 * 
 */
public class TLSSocket implements Socket, SocketListener, TimerListener {
		
	private final static int INITIAL_HANDSHAKE_TIMEOUT = 15000;
	private final static int SHUTDOWN_HANDSHAKE_TIMEOUT = 5000;
	/**
	 * 32768 bytes for both the decrypted-data buffer and the wrapped-record buffer. Both are
	 * allocated when the handshake starts.
	 */
	private final static int MAX_RECORD_SIZE = 32768;

	 
	private TLSEngine m_engine;
	private SocketListener m_listener;
    private TCPSocket m_socket;

	// Retained for one direction only
	private ByteBuffer m_peerAppData;
	private ByteBuffer m_localNetData;
		
	// states & timer
	private boolean m_initialHandshake, m_shutdown;
	private Timer m_handshakeTimer;
    private boolean m_politeShutdown;

	private long m_createTime;

	/**
	 * Creates disconnected socket with the reference to a listener that receives events.
	 * Creates the crypto engine.
	 * @param thread thread that runs the socket and the timer
	 * @param listener listener to invoke 
	 */
	public TLSSocket(com.normetro.core.Thread thread, SocketListener listener) {
		m_listener = listener;
		m_initialHandshake = true;
        m_politeShutdown = true;
		m_handshakeTimer = new Timer(thread, this, false);
		// This instance is the TCP socket's listener. It receives raw bytes and forwards only
		// decrypted data and handshake-level events to m_listener.
		m_socket = new TCPSocket(thread, this);
		m_peerAppData = null; 
		m_localNetData = null;
		m_engine = TLSEngine.createEngine();
		m_createTime = System.currentTimeMillis();
	}
	

	//
	// Socket API
	//

	/**
	 * Connects the socket to the specified peer.
	 * @param bindAddr address to bind to
	 * @param remoteAddr address of the peer to connect to.
	 * @throws IOException
	 */
	@Override
	public void connect(InetSocketAddress bindAddr, InetSocketAddress remoteAddr) throws IOException {
		try {
			m_socket.connect(bindAddr, remoteAddr);
		} catch (IOException ex) {
			release();
			throw ex;
		}
	}
	
	/**
	 * sets the listner to receive socket events
	 * @param listener the listner
	 */
	@Override
	public void setListener(SocketListener listener) { 
		m_listener = listener; 		
	}

	@Override
	public long getCreateTime() { return m_createTime; }

	// Attaches an accepted channel and starts the server-side handshake
	@Override
	public void attach(SocketChannel channel) throws IOException {
		m_socket.attach(channel);
		// The server side waits for the client's first record. The client side starts through
		// connectEvent -> startHandshake(true), which wraps first.
		startHandshake(false);
	}
	
	private void startHandshake(boolean client) {
		try {
			NetLogger.m_logger.fine("TLSSocket.startHandshake: Starting handshake...");
			m_peerAppData = ByteBuffer.allocate(MAX_RECORD_SIZE);
			m_localNetData = ByteBuffer.allocate(MAX_RECORD_SIZE);
			// If finishInitialHandshake has not reset the timer after 15000 ms, timerEvent
			// disconnects.
			m_handshakeTimer.set(INITIAL_HANDSHAKE_TIMEOUT);
	         m_engine.beginHandshake(client);
	         if (client)
	        	 doHandshake(null);
		} catch (IOException ex) {
			NetLogger.m_logger.severe("TLSSocket.startHandshake: " + ex);
			fireDisconnectEvent(ex);
		}
	}

	@Override
	public void disconnect() {
		if (m_shutdown) {
			NetLogger.m_logger.fine("TLSSocket.disconnect: Shutdown already in progress.");
			return;
		}
        // Set first so re-entrant calls, for example from a listener during shutdown, return at
        // once.
        m_shutdown = true;
		NetLogger.m_logger.fine("TLSSocket.disconnect: Handshake status: " + m_engine.getHandshakeStatus());
		// close() is expected to leave the engine at status 1, which doShutdown requires. In any
		// other state doShutdown returns false and the socket is released immediately.
		if (m_engine.m_handshakeStatus == 3) {
			// Handshake finished: send close_notify alert
			m_engine.close();
			// In polite mode, waits up to 5000 ms for the peer's close_notify. decrypt releases on
			// status 4, and timerEvent fires on timeout.
			if (doShutdown() && m_politeShutdown) {
				NetLogger.m_logger.fine("TLSSocket.disconnect: Waiting for close_notify...");
				m_handshakeTimer.set(SHUTDOWN_HANDSHAKE_TIMEOUT);				
			} else {
				release();
			}
		} else if (m_engine.m_handshakeStatus == 4) {
			release();
		} else if (m_engine.m_handshakeStatus == 0) {
			// Not handshaking
			release();
		} else {
			// At initial handshake (either need_wrap or need_unwrap)
			release();
		}
	}
	
	@Override
	public void setShutdownMode(boolean wait) {		
		m_politeShutdown = wait;
	}
	
	/**
	 * sets buffer for receiving packets
	 * @param buffer the buffer to set
	 */
	@Override
	public void setRxBuffer(ByteBuffer buffer) { m_socket.setRxBuffer(buffer); }
	
	/**
	 * sets the receiving buffer size
	 * @param size the rx buffer's size
	 */
	@Override
	public void setRxBufferSize(int size) { m_socket.setRxBufferSize(size); }
	
	/**
	 * returns the reception buffer's size
	 * @return the rx buffer's size
	 */
	@Override
	public int getRxBufferSize() { return m_socket.getRxBufferSize(); }
	
	/**
	 * sets the transmission buffer size
	 * @param size the tx buffer's size
	 */
	@Override
	public void setTxBufferSize(int size) { m_socket.setTxBufferSize(size); }
	
	/**
	 * returns the transmission buffer size
	 * @return the tx buffer's size
	 */
	@Override
	public int getTxBufferSize() { return m_socket.getTxBufferSize(); }
	
	/**
	 * sets the receiving buffer size visible to the application
	 * @param size the rx buffer's size
	 */
	@Override
	public void setRxAppBufferSize(int size) { m_socket.setRxAppBufferSize(size); }
	
	/**
	 * returns the reception buffer's size
	 * @return the rx buffer's size
	 */
	@Override
	public int getRxAppBufferSize() { return m_socket.getRxAppBufferSize(); }
	
	/**
	 * sets the transmission buffer size visible to the application
	 * @param size the tx buffer's size
	 */
	@Override
	public void setTxAppBufferSize(int size) { m_socket.setTxAppBufferSize(size); }
	
	/**
	 * returns the transmission buffer size visible to the application
	 * @return the tx buffer's size
	 */
	@Override
	public int getTxAppBufferSize() { return m_socket.getTxAppBufferSize(); }
	
	@Override
	public void setReuseAddress(boolean reuseAddress) { m_socket.setReuseAddress(reuseAddress); }

	/**
	 * returns the local address this socket is bound to
	 * @see Socket
	 */
    @Override
    public InetSocketAddress getLocalAddress() { return m_socket.getLocalAddress(); }

	/**
	 * returns the remote address this socket is bound to
	 * @see Socket
	 */
	@Override
	public InetSocketAddress getRemoteAddress() { return m_socket.getRemoteAddress(); }

	//
	// Operations
	//
	
	/**
	 * Send data to the remote peer.
	 * @param buffer buffer to send.
	 * @throws IOException
	 */
	@Override
	public void send(ByteBuffer buffer) throws IOException {
		try {
			// Sending before the handshake completes is an error, not a queued send.
			if (m_initialHandshake) {
				NetLogger.m_logger.severe("TLSSocket.send: TLS handshake not completed.");
				throw new IOException("SSL handshake not completed");
			}
			if (m_shutdown) {
				NetLogger.m_logger.severe("TLSSocket.send: TLS channel is shut down.");
				return;
			}
			while (buffer.hasRemaining()) {
			    // One record at a time: TCPSocket.send copies unsent bytes into its own overflow
			    // buffer and clears this buffer, so it can be refilled.
			    m_localNetData.clear();
			    int res = m_engine.wrap(buffer, m_localNetData);
				NetLogger.m_logger.finer("TLSSocket.send: Wrapped: " + res);
			    // A wrap that produces 0 bytes ends the loop.
			    if (res == 0)
				    break;
			    m_localNetData.flip();
				// When send throws an exception, it propagates to upper levels and the socket is released
			    m_socket.send(m_localNetData);
			}
			buffer.clear();
		} catch (IOException ex) {
			NetLogger.m_logger.severe("TLSSocket.send: " + ex);
			release();
			throw ex;
		}
	 }

	// API compatibility
	@Override
	public void sendTo(ByteBuffer buffer, SocketAddress addr) throws IOException {
		send(buffer);
	}

	// Connected only when the TCP connection is up and the initial handshake is complete
	public boolean isConnected() {
		if (m_socket == null)
			return false;
		if (false == m_socket.isConnected())
			return false;
		if (m_initialHandshake)
			return false;
		return true;
	}

	// Sets the crypto key of the engine
	public void setCryptoKey(byte[] key) {
		m_engine.setCryptoKey(key);
	}

	//
	// Event handlers
	//

	@Override
	public void connectEvent(Socket socket) {
		// TCP connection established, start the client side handshake
		startHandshake(true);
    }	
    
	/**
	 * invoked by the implementation to inform about received data
	 */
	@Override
	public void readEvent(Socket socket, ByteBuffer buffer, InetSocketAddress srcAddr) {
		try {
			NetLogger.m_logger.finer("TLSSocket.readEvent: Received: " + buffer.remaining());
			// The handshake can finish partway through a buffer. The separate check below lets the
			// remaining bytes be decrypted in the same event.
			if (m_initialHandshake) {
		        doHandshake(buffer);
			}
			if (!m_initialHandshake) {
				while (decrypt(buffer))
					;
			}
		} catch (IOException ex) {
			NetLogger.m_logger.severe("TLSSocket.readEvent: " + ex);
			fireDisconnectEvent(ex);
		}
	}
    
	/**
	 * invoked by the implementation to inform about disconnection
	 */
	@Override
	public void disconnectEvent(Socket socket, IOException ex) {
		NetLogger.m_logger.fine("TLSSocket.disconnectEvent: " + ex.getMessage());
		fireDisconnectEvent(ex);
	}

	@Override
	public void timerEvent(Timer timer) {
		if (m_initialHandshake) {
			NetLogger.m_logger.info("TLSSocket.timerEvent: Initial handshake timeout.");
			fireDisconnectEvent(new IOException("Initial handshake timeout"));
		} else if (m_shutdown) {
			NetLogger.m_logger.info("TLSSocket.timerEvent: Shutdown handshake timeout.");
			fireDisconnectEvent(new IOException("Shutdown handshake timeout"));
		} else {
			NetLogger.m_logger.severe("TLSSocket.timerEvent: Unknown state");
		}
	}
	
	//
	// Private methods
	//

	private void doHandshake(ByteBuffer buffer) throws IOException {
		if (m_shutdown)
			return;
	    // Keeps wrapping or unwrapping until the engine needs more input, finishes, or fails.
	    for (;;) {
			NetLogger.m_logger.finer("TLSSocket.doHandshake: " + m_engine.getHandshakeStatus());
	        switch (m_engine.m_handshakeStatus) {
	        case 0:	// NOT_HANDSHAKING
				NetLogger.m_logger.severe("TLSSocket.doHandshake " + m_engine.getHandshakeStatus());
	        	throw new IOException("Reached NOT_HANDSHAKING");

	        case 1:	// NEED_WRAP
	        	m_localNetData.clear();
	            // A null source means handshake records carry no application data.
	            int res = m_engine.wrap(null, m_localNetData);
				NetLogger.m_logger.finer("TLSSocket.doHandshake: Wraped: " + res);
	            if (res == 0)
	            	throw new IOException("No bytes produced");
	            m_localNetData.flip(); 
	            try {
	                m_socket.send(m_localNetData);
	            } catch (IOException ex) {
	            	throw new IOException("Socket congestion");
	            }
	            break;
	            
	        case 2:	// NEED_UNWRAP
	            // The client start passes null, so the loop waits for readEvent to supply peer
	            // bytes.
	            if (buffer == null)	// Not done yet
	            	return;
				res = m_engine.unwrap(buffer, null);
		        if (res == 0) 	// Need more data
		                return;
	            if (m_engine.m_status != 0) {
					NetLogger.m_logger.severe("TLSSocket.doHandshake: Status: " + m_engine.getStatus());
	            	throw new IOException("Unwrap error");
	            }
				NetLogger.m_logger.finer("TLSSocket.doHandshake: " +
						"Unwrapped: " + res + ", " +
						"Engine status: " + m_engine.getStatus() + ", " +
						"Handshake status: " + m_engine.getHandshakeStatus() + ", " +
						"Remaining: " + buffer.remaining());
	            break;
	            
	        case 3:	// FINISHED
	        	finishInitialHandshake();
	        	return;
	        // Status 4 leaves the loop without finishing the initial handshake.
	        case 4:
	        	return;
			default:
				NetLogger.m_logger.severe("TLSSocket.doHandshake: Unknown status: " + m_engine.getHandshakeStatus());
				throw new IOException("Unknown status");
	        }
	    }
	}

	private void finishInitialHandshake() {
	    NetLogger.m_logger.fine("TLSSocket.finishInitialHandshake: -- Handshake complete --");
	    m_initialHandshake = false;
		// Stops the initial timeout so timerEvent does not fire for a completed handshake.
		m_handshakeTimer.reset();
		// The application sees connectEvent only here, after the handshake, never at TCP connect.
		m_listener.connectEvent(this);
	}	
	

	// Return true (and keep calling decrypt) if something has been done, return false to
	// bail out and wait for new data to receive.
	private boolean decrypt(ByteBuffer buffer) throws IOException {
		if (m_engine == null)
			return false;
		if (!buffer.hasRemaining())
			return false;
		int res = m_engine.unwrap(buffer, m_peerAppData);
		NetLogger.m_logger.finer("TLSSocket.decrypt: Unwrapped [bytes]: " + res + ", Remaining: " + buffer.remaining());
        if (res == 0)
            return false;
        if (m_engine.m_status == 0) {	// OK
			// Status 1 after a successful unwrap means the engine has a reply to send, so it is
			// wrapped and sent by doHandshake.
			if (m_engine.m_handshakeStatus == 1) {
				// Reply to close_notify
				NetLogger.m_logger.finer("TLSSocket.decrypt: close_notify received.");
        		doHandshake(null);
				return false;
			} else if (m_engine.m_handshakeStatus == 4) {
				NetLogger.m_logger.finer("TLSSocket.decrypt: close_notify sent and received.");
				release();
				return false;
			} else {
				m_peerAppData.flip();
				m_listener.readEvent(this, m_peerAppData, m_socket.getRemoteAddress());
				// The listener may disconnect inside readEvent, and release() nulls this buffer.
				if (m_peerAppData == null)	// disconnected out
					return false;
				// Same buffer-mode rules as TCPSocket.event: nothing consumed means keep the bytes
				// and append; fully consumed means reuse from 0; otherwise compact.
				if (m_peerAppData.position() == 0) {
					// Nothing has been consumed - keep position but expand limit
					m_peerAppData.position(m_peerAppData.limit());
					m_peerAppData.limit(m_peerAppData.capacity());
				} else if (m_peerAppData.position() == m_peerAppData.limit()) {
					// Reuse all and switch to read mode
					m_peerAppData.position(0);
					m_peerAppData.limit(m_peerAppData.capacity());
				} else {
					// Some data not consumed
					m_peerAppData.compact();
				}
				// true makes readEvent call decrypt again for further records in the same buffer.
				return true;
			}
        } else if (m_engine.m_status == 3) {	// CLOSED
			NetLogger.m_logger.finer("TLSSocket.decrypt: Shutdown handshake message received.");
            m_shutdown = true;
            doShutdown();
            // A null exception marks an orderly close, so listeners must accept null.
            fireDisconnectEvent(null);
			return false;
        } else if (m_engine.m_status == 1) {	// BUFFER_OVERFLOW
			NetLogger.m_logger.severe("TLSSocket.decrypt: BUFFER_OVERFLOW.");
        	throw new IOException("Peer application buffer overflow: " + 
        			"position: " + m_peerAppData.position() + ", " +
        			"limit: " + m_peerAppData.limit());
        } else if (m_engine.m_status == 2) {	// BUFFER_UNDERFLOW
			NetLogger.m_logger.severe("TLSSocket.decrypt: BUFFER_UNDERFLOW.");
        	throw new IOException("Underflow error");
        } else {
			return false;
		}
	}
	
	// Best effort - returns false if close_notify could not be sent
	private boolean doShutdown() {
		try {
			// close_notify can only be wrapped while the engine asks to wrap (status 1). Otherwise
			// nothing is sent.
			if (m_engine.m_handshakeStatus != 1) {
				NetLogger.m_logger.warning("TLSSocket.doShutdown: Bad handshake state: " + m_engine.getHandshakeStatus());
				return false;
			}
			NetLogger.m_logger.finer("TLSSocket.doShutdown: Sending close_notify...");
			// No clear is needed: the last TCPSocket.send left this buffer cleared.
			int res = m_engine.wrap(null, m_localNetData);
			NetLogger.m_logger.finer("TLSSocket.doShutdown: Wrap: " + res);
			m_localNetData.flip();
			m_socket.send(m_localNetData);
			return true;
		} catch (IOException ex) {
			NetLogger.m_logger.warning("TLSSocket.doShutdown: " + ex);
			return false;
		}
	}

	private void fireDisconnectEvent(IOException ex) {
		// Captured before release(), which nulls m_listener.
		SocketListener listener = m_listener;
		release();
		if (listener != null)
			listener.disconnectEvent(this, ex);
	}

	/**
	 * After this runs, every field is null and m_shutdown is true, so send returns early and
	 * disconnect is a no-op.
	 */
	private void release() {
		// May be called many times
		if (m_socket == null)
			return;
		try {
			NetLogger.m_logger.finer("TLSSocket.release: Releasing the socket.");
			if (m_socket != null)
			       m_socket.disconnect();
			if (m_handshakeTimer != null)
				m_handshakeTimer.reset();
		} finally {
			m_socket = null;
			// Make sure no other send attempts will be made via this socket.
			m_shutdown = true;
			m_handshakeTimer = null;
			m_engine = null;
			m_listener = null;
			m_peerAppData = null;
			m_localNetData = null;
		}
	}

}

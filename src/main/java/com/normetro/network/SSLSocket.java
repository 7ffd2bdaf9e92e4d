package com.normetro.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * A TCP socket speaking TLS (client side) through TLSEngine. connectEvent fires at TCP connect,
 * before any TLS byte leaves; data sent before the handshake ends is held until it ends.
 * Decrypted bytes go to readEvent under TCPSocket's buffer rules.
 */
public class SSLSocket extends TCPSocket implements SocketListener {

	private final static int MAX_RECORD_SIZE = 32768;

	private SocketListener m_listener;
	private TLSEngine m_engine;
	// Decrypted bytes for the listener, in put mode between events
	private ByteBuffer m_peerAppData;
	// One wrapped record
	private ByteBuffer m_localNetData;
	// Sent before the handshake ended, in put mode
	private ByteBuffer m_pending;
	private boolean m_handshaking;
	// Set by disconnect: later events from TCPSocket are not passed on
	private boolean m_closing;

	public SSLSocket(com.normetro.core.Thread thread, SocketListener listener) {
		super(thread, null);
		// This instance hears the TCP events and passes on the decrypted ones
		super.setListener(this);
		m_listener = listener;
		m_engine = TLSEngine.createEngine();
		m_peerAppData = ByteBuffer.allocate(MAX_RECORD_SIZE);
		m_localNetData = ByteBuffer.allocate(MAX_RECORD_SIZE);
		m_handshaking = true;
	}

	@Override
	public void setListener(SocketListener listener) {
		m_listener = listener;
	}

	@Override
	public void send(ByteBuffer buffer) throws IOException {
		if (m_handshaking) {
			if (m_pending == null)
				m_pending = ByteBuffer.allocate(getTxAppBufferSize());
			// Throws BufferOverflowException past the overflow size, as TCPSocket.send does
			m_pending.put(buffer);
			buffer.clear();
			return;
		}
		while (buffer.hasRemaining()) {
			m_localNetData.clear();
			if (m_engine.wrap(buffer, m_localNetData) == 0)
				throw new IOException("SSLSocket.send: wrap: " + m_engine.getStatus());
			m_localNetData.flip();
			super.send(m_localNetData);
		}
		buffer.clear();
	}

	// Sends close_notify when the session is up, then closes
	@Override
	public void disconnect() {
		if (!m_closing && m_engine.m_handshakeStatus == 3) {
			m_closing = true;
			try {
				m_engine.close();
				m_localNetData.clear();
				m_engine.wrap(null, m_localNetData);
				m_localNetData.flip();
				super.send(m_localNetData);
			} catch (IOException ex) {
				NetLogger.m_logger.fine("SSLSocket.disconnect: " + ex);
			}
		}
		m_closing = true;
		super.disconnect();
	}

	//
	// Events of the TCP connection
	//

	@Override
	public void connectEvent(Socket socket) {
		m_listener.connectEvent(this);
		if (getSocketChannel() == null)
			return;
		try {
			m_engine.beginHandshake(true);
			handshake(null);
		} catch (IOException ex) {
			fail(ex);
		}
	}

	@Override
	public void readEvent(Socket socket, ByteBuffer buffer, InetSocketAddress srcAddr) {
		try {
			if (m_handshaking)
				handshake(buffer);
			while (!m_handshaking && buffer.hasRemaining() && getSocketChannel() != null) {
				int decrypted = m_peerAppData.position();
				// 0: a record is incomplete (or the listener left the buffer full)
				if (m_engine.unwrap(buffer, m_peerAppData) == 0)
					return;
				if (m_engine.m_status == 3) {
					NetLogger.m_logger.fine("SSLSocket.readEvent: close_notify received");
					m_listener.disconnectEvent(this, new IOException("Socket closed"));
					disconnect();
					return;
				}
				if (m_engine.m_status != 0)
					throw new IOException("SSLSocket.readEvent: unwrap: " + m_engine.getStatus());
				if (m_peerAppData.position() == decrypted)
					continue;
				m_peerAppData.flip();
				m_listener.readEvent(this, m_peerAppData, srcAddr);
				// Unconsumed bytes stay, new ones go after them
				m_peerAppData.compact();
			}
		} catch (IOException ex) {
			fail(ex);
		}
	}

	@Override
	public void disconnectEvent(Socket socket, IOException ex) {
		if (!m_closing)
			m_listener.disconnectEvent(this, ex);
	}

	//
	// Private methods
	//

	// Wraps and unwraps until the engine needs more bytes or the handshake ends
	private void handshake(ByteBuffer buffer) throws IOException {
		for (;;) {
			switch (m_engine.m_handshakeStatus) {
			case 1:
				m_localNetData.clear();
				if (m_engine.wrap(null, m_localNetData) == 0)
					throw new IOException("SSLSocket.handshake: no bytes produced");
				m_localNetData.flip();
				super.send(m_localNetData);
				break;
			case 2:
				if (buffer == null || m_engine.unwrap(buffer, null) == 0)
					return;
				if (m_engine.m_status != 0)
					throw new IOException("SSLSocket.handshake: unwrap: " + m_engine.getStatus());
				break;
			case 3:
				NetLogger.m_logger.fine("SSLSocket.handshake: complete");
				m_handshaking = false;
				if (m_pending != null) {
					ByteBuffer pending = m_pending;
					m_pending = null;
					pending.flip();
					send(pending);
				}
				return;
			default:
				throw new IOException("SSLSocket.handshake: " + m_engine.getHandshakeStatus());
			}
		}
	}

	private void fail(IOException ex) {
		NetLogger.m_logger.severe("SSLSocket: " + ex);
		// Otherwise TCPSocket has already told the listener and closed
		if (getSocketChannel() == null)
			return;
		m_listener.disconnectEvent(this, ex);
		disconnect();
	}
}

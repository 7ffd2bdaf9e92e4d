package com.normetro.network;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * TLS over javax.net.ssl.SSLEngine, reporting its state as the ints the sockets read.
 * The client side trusts what the default SSLContext trusts; the server side serves the key
 * given by setCryptoKey.
 */
public class TLSEngine {

	private final static String[] STATUS = { "OK", "BUFFER_OVERFLOW", "BUFFER_UNDERFLOW", "CLOSED" };
	private final static String[] HANDSHAKE_STATUS = { "NOT_HANDSHAKING", "NEED_WRAP", "NEED_UNWRAP", "FINISHED", "CLOSED" };

	/** Of the last wrap/unwrap: 0 OK, 1 BUFFER_OVERFLOW, 2 BUFFER_UNDERFLOW, 3 CLOSED */
	int m_status;
	/** 0 NOT_HANDSHAKING, 1 NEED_WRAP, 2 NEED_UNWRAP, 3 FINISHED (kept while the session is up), 4 closed both ways */
	int m_handshakeStatus;

	private SSLEngine m_engine;
	private byte[] m_key;
	private boolean m_finished;
	// Takes what a handshake unwrap produces when no destination is given
	private ByteBuffer m_scratch;

	private TLSEngine() { }

	public static TLSEngine createEngine() {
		return new TLSEngine();
	}

	/**
	 * PKCS#12 key store holding the server's private key and certificate. Its password is the
	 * javax.net.ssl.keyStorePassword system property (empty if unset).
	 */
	public void setCryptoKey(byte[] key) {
		m_key = key;
	}

	public void beginHandshake(boolean client) throws IOException {
		try {
			SSLContext context;
			if (m_key == null) {
				context = SSLContext.getDefault();
			} else {
				char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(new ByteArrayInputStream(m_key), password);
				KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				factory.init(store, password);
				context = SSLContext.getInstance("TLS");
				context.init(factory.getKeyManagers(), null, null);
			}
			m_engine = context.createSSLEngine();
		} catch (GeneralSecurityException ex) {
			throw new IOException("TLSEngine: " + ex, ex);
		}
		m_engine.setUseClientMode(client);
		m_scratch = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize());
		m_engine.beginHandshake();
		update(null);
	}

	// Answers the bytes produced into dst; a null src wraps handshake or close messages only
	public int wrap(ByteBuffer src, ByteBuffer dst) throws IOException {
		SSLEngineResult result = m_engine.wrap(src != null ? src : ByteBuffer.allocate(0), dst);
		update(result);
		return result.bytesProduced();
	}

	// Answers the bytes consumed from src; a null dst is for handshake records
	public int unwrap(ByteBuffer src, ByteBuffer dst) throws IOException {
		if (dst == null)
			m_scratch.clear();
		SSLEngineResult result = m_engine.unwrap(src, dst != null ? dst : m_scratch);
		update(result);
		return result.bytesConsumed();
	}

	// Starts the close: the next wrap gives close_notify
	public void close() {
		if (m_engine == null)
			return;
		m_engine.closeOutbound();
		update(null);
	}

	public String getStatus() { return STATUS[m_status]; }

	public String getHandshakeStatus() { return HANDSHAKE_STATUS[m_handshakeStatus]; }

	// Runs the delegated tasks and maps the engine's state to the int statuses
	private void update(SSLEngineResult result) {
		if (result != null) {
			switch (result.getStatus()) {
			case OK: m_status = 0; break;
			case BUFFER_OVERFLOW: m_status = 1; break;
			case BUFFER_UNDERFLOW: m_status = 2; break;
			default: m_status = 3; break;
			}
			if (result.getHandshakeStatus() == HandshakeStatus.FINISHED)
				m_finished = true;
		}
		HandshakeStatus status = m_engine.getHandshakeStatus();
		while (status == HandshakeStatus.NEED_TASK) {
			Runnable task;
			while ((task = m_engine.getDelegatedTask()) != null)
				task.run();
			status = m_engine.getHandshakeStatus();
		}
		if (m_engine.isInboundDone() && m_engine.isOutboundDone())
			m_handshakeStatus = 4;
		else if (status == HandshakeStatus.NEED_WRAP)
			m_handshakeStatus = 1;
		else if (status == HandshakeStatus.NEED_UNWRAP || status == HandshakeStatus.NEED_UNWRAP_AGAIN)
			m_handshakeStatus = 2;
		else
			m_handshakeStatus = m_finished ? 3 : 0;
	}
}

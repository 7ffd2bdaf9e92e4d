/*
 * Opens a non-blocking server channel, registers it with the owning thread's selector for accept
 * readiness, and passes each accepted channel from event to the listener. open must run before any
 * event arrives; close unregisters and closes the channel and sets it to null, so a second close
 * does nothing.
 */
package com.normetro.network;

import com.normetro.core.SelectListener;
import com.normetro.core.ThreadSelector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * A listening TCP socket: each accepted connection goes to ListenSocketListener.acceptEvent.
 */
public class ListenSocket implements SelectListener {

	private ThreadSelector m_selector;
	private ListenSocketListener m_listener;
	private ServerSocketChannel m_channel;

	public ListenSocket(com.normetro.core.Thread thread, ListenSocketListener listener) {
		m_selector = thread.getSelector();
		m_listener = listener;
	}

	public void open(InetSocketAddress bindAddr) throws IOException {
		m_channel = ServerSocketChannel.open();
		try {
			m_channel.configureBlocking(false);
			m_channel.socket().bind(bindAddr);
			m_selector.addChannel(m_channel, this, SelectionKey.OP_ACCEPT);
		} catch (IOException ex) {
			NetLogger.m_logger.info("ListenSocket.open: " + bindAddr + ": " + ex);
			// Releases the channel and its registration before rethrowing, so a failed bind leaves
			// this socket closed and ready for another open.
			close();
			throw ex;
		}
	}

	public void close() {
		if (m_channel == null)
			return;
		try {
			m_selector.removeChannel(m_channel);
			m_channel.close();
		} catch (IOException ex) {
			NetLogger.m_logger.severe("ListenSocket.close: " + ex);
		} finally {
			m_channel = null;
		}
	}

	@Override
	public void event(SelectableChannel channel, int ops) {
		try {
			SocketChannel accepted = ((ServerSocketChannel) channel).accept();
			// A non-blocking accept returns null when no connection is pending, so a readiness
			// event with no connection is skipped.
			if (accepted != null)
				m_listener.acceptEvent(this, accepted);
		} catch (IOException ex) {
			NetLogger.m_logger.severe("ListenSocket.event: " + ex);
		}
	}
}

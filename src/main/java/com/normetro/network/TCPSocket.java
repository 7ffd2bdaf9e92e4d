/*
 * Wraps a non-blocking SocketChannel that is driven by the owning thread's ThreadSelector and
 * reports connect, read and disconnect events to a SocketListener. connect or attach opens or
 * adopts the channel, configures it and registers it with the selector. The selector then calls
 * event, which finishes a pending connect, drains queued outgoing bytes and reads into a receive
 * buffer that is handed to the listener. send writes directly while nothing is queued; otherwise
 * it appends to an overflow buffer and asks for write readiness until that buffer empties.
 * disconnect unregisters and closes the channel and clears the channel, buffers, listener and
 * selector references.
 */
package com.normetro.network;

import com.normetro.core.SelectListener;
import com.normetro.core.ThreadSelector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

/*
 * Implements a TCP socket.
 *
 * Note: TCPSocket is not synchronized. An instance of this class must be invoked only from a single thread
 */
public class TCPSocket implements Socket, SelectListener {

	/**
	 * Default capacity of the overflow send buffer, 65536 bytes.
	 */
	final private static int OVERFLOW_BUFFER_SIZE = 64*1024;
	final private static int MAX_PACKET_SIZE = 16384;
	/**
	 * 16384 * 8 = 131072 bytes, used for the socket's receive buffer and for the default receive
	 * ByteBuffer allocated in configure.
	 */
	final private static int RX_BUFFER_SIZE = MAX_PACKET_SIZE * 8;
	final private static int TX_BUFFER_SIZE = MAX_PACKET_SIZE * 8;

	//
	// Instance data
	//

    // Remote address
    private InetSocketAddress m_remoteAddress;

    // Buffer sizes
    private int m_rxBufferSize;
    private int m_txBufferSize;
    /**
     * Only stored and returned by its getter here.
     */
    private int m_rxAppBufferSize;
    /**
     * Capacity of the overflow buffer that send allocates when a write leaves bytes behind.
     */
    private int m_txAppBufferSize;

	/**
	 * Null before connect or attach and after disconnect; most methods treat null as closed.
	 */
	private SocketChannel m_channel;
	private ThreadSelector m_selector;
	private SocketListener m_listener;

	// Buffers
	private ByteBuffer m_rxBuffer;
	/**
	 * Non-null only while bytes are queued for sending; kept in write mode between calls.
	 */
	private ByteBuffer m_txBuffer;

	/**
	 * Applied in configure, so it must be set before connect or attach.
	 */
	private boolean m_reuseAddress;
	private long m_createTime;

	//
	// Constructor
	//

	public TCPSocket(com.normetro.core.Thread thread, SocketListener listener) {
		// The selector calls event on this socket, so event callbacks arrive on the selector's
		// thread.
		m_selector = thread.getSelector();
		m_listener = listener;
		m_channel = null;
		m_rxBuffer = null;
		m_txBuffer = null;
		m_txBufferSize = TX_BUFFER_SIZE;
		m_rxBufferSize = RX_BUFFER_SIZE;
		m_rxAppBufferSize = MAX_PACKET_SIZE;
		m_txAppBufferSize = OVERFLOW_BUFFER_SIZE;
		m_reuseAddress = false;
		m_createTime = System.currentTimeMillis();
	}

	//
	// Socket API
	//

	@Override
	public void connect(InetSocketAddress bindAddr, InetSocketAddress remoteAddr) throws IOException {
		try {
			// A second connect on an open socket logs and returns, leaving the existing channel
			// untouched.
			if (m_channel != null) {
				NetLogger.m_logger.info("TCPSocket.connect: Socket already has a channel");
				return;
			}

			NetLogger.m_logger.fine("TCPSocket.connect: Connecting to: " + remoteAddr);

			m_remoteAddress = remoteAddr;
			m_channel = SocketChannel.open();
			configure();
			if (bindAddr != null)
				m_channel.socket().bind(bindAddr);
			// Registration for OP_CONNECT comes before connect, so completion is reported later
			// through event.
			m_selector.addChannel(m_channel, this, SelectionKey.OP_CONNECT);
			m_channel.connect(remoteAddr);
		} catch (IOException | UnresolvedAddressException ex) {
			NetLogger.m_logger.severe("TCPSocket.connect: " + ex);
			// Any failure tears the socket down before the exception is rethrown to the caller.
			disconnect();
			throw ex;
		}
	}

	/* Synchronous disconnect */
	@Override
	public void disconnect() {
		// No-op without a channel, so repeated calls are harmless.
		if (m_channel == null)
			return;
		try {
			m_selector.removeChannel(m_channel);
			m_channel.close();
		} catch (IOException ex) {
			NetLogger.m_logger.severe("TCPSocket.disconnect: " + ex);
		} finally {
			// Avoid dangling references
			m_channel = null;
			m_rxBuffer = null;
			m_txBuffer = null;
			m_listener = null;
			m_selector = null;
		}
	}

	// For TCP, wait/nowait is irrelevant.
	@Override
	public void setShutdownMode(boolean wait) { }

	@Override
	public void setListener(SocketListener listener) {
		m_listener = listener;
	}

	// Attaches an already connected channel (after accept)
	@Override
	public void attach(SocketChannel channel) throws IOException {
		try {
			if (m_channel != null) {
				NetLogger.m_logger.info("TCPSocket.attach: Socket already has a channel");
				return;
			}

			// An accepted channel is already connected, so it is registered for OP_READ directly
			// and no connectEvent is fired.
			m_remoteAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
			NetLogger.m_logger.fine("TCPSocket.attach: Connected to: " + m_remoteAddress);

			m_channel = channel;
			configure();
			m_selector.addChannel(m_channel, this, SelectionKey.OP_READ);
		} catch (IOException ex) {
			NetLogger.m_logger.severe("TCPSocket.attach: " + ex);
			disconnect();
			throw ex;
		}
	}

	// Get data from the transport channel into the app buffer
	@Override
	public void setRxBuffer(ByteBuffer buffer) {
		NetLogger.m_logger.fine("TCPSocket.setRxBuffer: buffer capacity=" + buffer.capacity());
		// If set before connect or attach, configure keeps this buffer instead of allocating one.
		// event reads into it at its current position, so it must be in write mode.
		m_rxBuffer = buffer;
	}

	//
	// Properties to be set prior to connect/bind
	//

	@Override
	public void setRxBufferSize(int size) {
		NetLogger.m_logger.fine("TCPSocket.setRxBufferSize: buffer size=" + size);
		// Takes effect at the next configure, which then resets it to the default.
		m_rxBufferSize = size;
	}

	@Override
	public int getRxBufferSize() {
		return m_rxBufferSize;
	}

	@Override
	public void setTxBufferSize(int size) {
		m_txBufferSize = size;
	}

	@Override
	public int getTxBufferSize() {
		return m_txBufferSize;
	}

	@Override
	public void setRxAppBufferSize(int size) {
		m_rxAppBufferSize = size;
	}

	@Override
	public int getRxAppBufferSize() {
		return m_rxAppBufferSize;
	}

	@Override
	public void setTxAppBufferSize(int size) {
		m_txAppBufferSize = size;
	}

	@Override
	public int getTxAppBufferSize() {
		return m_txAppBufferSize;
	}

	@Override
	public void setReuseAddress(boolean reuseAddress) {
		m_reuseAddress = reuseAddress;
	}

	//
	// Operations
	//

	@Override
	public void send(ByteBuffer buffer) throws IOException, BufferOverflowException {
		try {
			if (m_channel == null) {
				NetLogger.m_logger.info("TCPSocket.send: Socket is closed");
				return;
			}
			if (!m_channel.isConnected()) {
				NetLogger.m_logger.info("TCPSocket.send: Socket is not connected");
				return;
			}
			// Try to send. If not possible, just copy to the overflow buffer
			if (m_txBuffer == null)
				getByteChannel().write(buffer);
			// While bytes are queued, the direct write is skipped so new data stays behind the
			// queued data and order is kept.
			if (buffer.remaining() != 0) {
				if (m_txBuffer == null) {
					NetLogger.m_logger.info("TCPSocket.send: Buffer overflow start");
					// If the data does not fit, put throws BufferOverflowException. That is logged
					// and rethrown without disconnecting.
					m_txBuffer = ByteBuffer.allocate(m_txAppBufferSize);
				}
				m_txBuffer.put(buffer);
				// Adding OP_WRITE makes the selector call event so the queue can be drained.
				m_selector.modifyChannel(m_channel, SelectionKey.OP_WRITE|SelectionKey.OP_READ);
			}
			// The caller's buffer is cleared, whether it was written or queued.
			buffer.clear();
		} catch (BufferOverflowException ex) {
			NetLogger.m_logger.severe("TCPSocket.send: Network buffer overflow: " + ex);
			throw ex;
		} catch (IOException ex) {
			NetLogger.m_logger.severe("TCPSocket.send");
			// The listener is told first because disconnect clears m_listener.
			m_listener.disconnectEvent(this, new IOException("IOException in TCPSocket.send"));
			disconnect();
			throw ex;
		}
	}

	// API compatibility
	@Override
	public void sendTo(ByteBuffer buffer, SocketAddress addr) throws IOException, BufferOverflowException {
		// The address is ignored; data goes to the connected peer.
		send(buffer);
	}

	public boolean isConnected() {
		if (m_channel == null)
			return false;
		return m_channel.isConnected();
	}
	
	//
	// Event handlers
	//

	// Invoked by the selector thread
	@Override
	public void event(SelectableChannel channel, int ops) {
		SocketChannel socketChannel = (SocketChannel) channel;
		try {
			// Drain the overflow buffers first
			if ((ops & SelectionKey.OP_WRITE) != 0 && m_txBuffer != null) {
				// Example: 100 bytes queued and 60 written; compact moves the other 40 to the
				// front and sets position to 40, so later puts append after them.
				m_txBuffer.flip();
				getByteChannel().write(m_txBuffer);
				if (m_txBuffer.remaining() == 0) {
					m_txBuffer = null;
					// Queue empty: drop OP_WRITE so the selector stops reporting write readiness.
					m_selector.modifyChannel(m_channel, SelectionKey.OP_READ);
					NetLogger.m_logger.info("TCPSocket.event: Buffer overflow end");
				} else {
					m_txBuffer.compact();
				}
			}
			if ((ops & SelectionKey.OP_CONNECT) != 0) {
				// Completes the non-blocking connect. The method returns without reading, so reads
				// start at the next event.
				socketChannel.finishConnect();
				m_selector.modifyChannel(channel, SelectionKey.OP_READ);
				m_listener.connectEvent(this);
				return;
			}
			if ((ops & SelectionKey.OP_READ) == 0)
				return;
			int ret = getByteChannel().read(m_rxBuffer);
			switch(ret) {
			// End of stream: the peer closed the connection.
			case -1:
				NetLogger.m_logger.fine("TCPSocket.event: Socket closed");
				m_listener.disconnectEvent(this, new IOException("Socket closed"));
				disconnect();
				return;
			case 0:
				// No need to disconnect here. Eventually Tx will have error or
				// remote side will write again
				if (m_rxBuffer.remaining() == 0)
					NetLogger.m_logger.info("TCPSocket.event: Rx buffer is full");
				// Zero bytes can mean the buffer is full because the listener left all data
				// unconsumed.
				return;
			default:
				// The listener consumes from position to limit.
				m_rxBuffer.flip();
				m_listener.readEvent(this, m_rxBuffer, (InetSocketAddress) m_channel.socket().getRemoteSocketAddress());
				// The listener may have called disconnect, which sets m_rxBuffer to null.
				if (m_rxBuffer == null)
					return;

				// Rx buffer is in READ mode after readEvent, it may not have been consumed at all or completely
				if (m_rxBuffer.position() == 0) {
					if (!m_rxBuffer.hasRemaining())
						NetLogger.m_logger.fine("TCPSocket.event: error. nothing consumed and buffer full");
					// Nothing has been consumed
					m_rxBuffer.position(m_rxBuffer.limit());
					m_rxBuffer.limit(m_rxBuffer.capacity());
					return;
				} else if (m_rxBuffer.position() == m_rxBuffer.limit()) {
					// Reuse all and switch to read mode
					m_rxBuffer.position(0);
					m_rxBuffer.limit(m_rxBuffer.capacity());
					return;
				} else {
					// Some data not consumed
					m_rxBuffer.compact();
				}
                break;
			}
		} catch (IOException ex) {
			NetLogger.m_logger.fine("TCPSocket.event: Disconnected");
			m_listener.disconnectEvent(this, ex);
			disconnect();
		} catch (Exception ex) {
			// Any other exception is wrapped in an IOException carrying its class name, so the
			// listener always receives an IOException.
			NetLogger.m_logger.info("TCPSocket.event: Disconnected: " + ex);
			ex.printStackTrace();
			m_listener.disconnectEvent(this, new IOException(ex.getClass().toString()));
			disconnect();
		}
	}
	
	//
	// Misc
	//

	@Override
	public String toString() {
		if (m_channel != null)
			return getClass().getName() + "[Selector: " + m_selector + ", " +
					"Bind address: " + m_channel.socket().getLocalSocketAddress() + ", " +
					"Remote address: " + m_channel.socket().getRemoteSocketAddress() + "]";
		return getClass().getName() + "[Selector: " + m_selector + ", No channel]";
	}

	//
	// Private methods
	//

	private void configure() throws IOException {
		// The channel must be non-blocking to be registered with the selector.
		m_channel.configureBlocking(false);

		m_channel.socket().setReuseAddress(m_reuseAddress);
		// set socket buffer sizes
		m_channel.socket().setSendBufferSize(m_txBufferSize);
		m_channel.socket().setReceiveBufferSize(m_rxBufferSize);
		// reset to the default buffer sizes
		m_rxBufferSize = RX_BUFFER_SIZE;
		m_txBufferSize = TX_BUFFER_SIZE;
		NetLogger.m_logger.severe("TCPSocket::RxBufferSize= " + m_rxBufferSize + " TxBufferSize= " + m_txBufferSize);

		// Because of the reset above, the default buffer always gets 131072 bytes.
		if (m_rxBuffer == null)
			m_rxBuffer = ByteBuffer.allocate(m_rxBufferSize);
	}

	//
	// Accessors
	//

    @Override
    public InetSocketAddress getLocalAddress() {
        // Returns null when there is no channel.
        if (m_channel == null)
            return null;
        return (InetSocketAddress) m_channel.socket().getLocalSocketAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        // Not cleared by disconnect, so it still reports the last peer.
        return m_remoteAddress;
    }

	/**
	 * Both accessors return the same channel, or null once disconnected.
	 */
	public ByteChannel getByteChannel() { return m_channel; }
	public SocketChannel getSocketChannel() { return m_channel; }

	/**
	 * Milliseconds since the epoch, taken at construction.
	 */
	@Override
	public long getCreateTime() { return m_createTime; }

}

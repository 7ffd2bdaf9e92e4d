package com.normetro.network;

import com.normetro.core.SelectListener;
import com.normetro.core.ThreadSelector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

/**
 * An implementation of the Socket Interface to support UDP connections.
 */
public class UDPSocket implements Socket, SelectListener {

    private final static int MAX_PACKET_SIZE = 16384;
    /**
     * RX_BUFFER_SIZE seeds both the kernel receive buffer request and the size of the buffer
     * handed to the listener, so each starts at 16384 bytes.
     */
    private final static int RX_BUFFER_SIZE = 16384;
    private final static int TX_BUFFER_SIZE = 16384;

    /**
     * m_rxBufferSize and m_txBufferSize are kernel socket buffer sizes; after connect they hold
     * what the system granted, not what was requested.
     */
    private int m_rxBufferSize;
    private int m_txBufferSize;
    /**
     * Size used when configure() allocates m_rxBuffer, independent of the kernel receive buffer
     * size.
     */
    private int m_rxAppBufferSize;
    private DatagramChannel m_channel;
    private ThreadSelector m_selector;
    private SocketListener m_listener;
    /**
     * One buffer is reused for every datagram and cleared before each receive, so a listener must
     * copy anything it keeps before readEvent returns.
     */
    private ByteBuffer m_rxBuffer;
    private boolean m_reuseAddress;
    private long m_createTime;

    /**
     * Construct a new instance of a socket object.
     *
     * @param thread A reference to a Thread object which will be used for the
     *               input/output operations for the socket instance.
     * @param listener A reference to a SocketListener object which will be
     *                 used to report events to the application using this socket.
     */
    public UDPSocket(com.normetro.core.Thread thread, SocketListener listener) {

        m_selector = thread.getSelector();
        m_listener = listener;
        m_channel = null;
        m_rxBuffer = null;
        m_txBufferSize = TX_BUFFER_SIZE;
        m_rxBufferSize = RX_BUFFER_SIZE;
        m_rxAppBufferSize = RX_BUFFER_SIZE;
        m_reuseAddress = false;
        m_createTime = System.currentTimeMillis();

    }

   /**
    * Bind the socket to a local address/port and connect a remote host; both
    * parameters may be null. Connecting the socket to a remote host will
    * ensure only the remote host can send to and receive from this socket.
    * If the socket is not bound and only a remote address/port is specified,
    * the local address/port for the socket are chosen by the system.
    *
    * @param bindAddr The local address and port to bind to.
    * @param remoteAddr The remote address and port to connect to.
    * @exception java.io.IOException If there is an I/O error.
    */
    public void connect(InetSocketAddress bindAddr, InetSocketAddress remoteAddr)
                                                                    throws IOException {    
        try {
            // A second connect is ignored: the existing channel is kept and the new addresses are
            // dropped without an error.
            if(m_channel != null) {
                NetLogger.m_logger.info("UDPSocket.connect: Socket already has a channel");
                return;
            }

            m_channel = DatagramChannel.open();
            // configure() runs before bind so SO_REUSEADDR and the buffer sizes apply to the bound
            // socket. It also makes the channel non-blocking, which the selector registration
            // below requires.
            configure();
            if(bindAddr != null)
                m_channel.socket().bind(bindAddr);

            if(remoteAddr != null)
                m_channel.connect(remoteAddr);

            // Registering last means read events are only delivered once bind and connect have
            // succeeded.
            m_selector.addChannel(m_channel, this, SelectionKey.OP_READ);
        } catch (IOException | UnresolvedAddressException ex) {
            NetLogger.m_logger.severe("UDPSocket.connect: " + ex);
            // disconnect() also clears the listener and the receive buffer, so after a failed
            // connect setListener must be called again before the socket is reused.
            disconnect();
            throw ex;
        }
    }    
    
    /**
    * Set the callback listener for this channel.
    *
    * @param listener A reference to a SocketListener object which will be
    *                 used to report events to the application using this socket.
    */
    public void setListener(SocketListener listener) {

        m_listener = listener;

    }
    
   /**
    * Get the time this socket was created.
    *
    * @return long A long representing the time this socket was created.
     * It will be equal to System.currentTimeMillis() at the time
     * the socket was created.
    */
    public long getCreateTime() {

        return m_createTime;

    }

    /**
    * UDP does not attach to a channel to create a socket.
    *
    * @param channel A reference to a SocketChannel on which the socket is to
    * be bound.
    * @exception java.io.IOException
    */
    public void attach(SocketChannel channel) throws IOException {

        throw new IOException("Operation not allowed");

    }
    
    
   /**
    * Close the socket and de-register the socket from the selector.
    */
    public void disconnect() {
    
        // With no channel this returns at once, so repeated calls do nothing.
        if(m_channel == null)
            return;    
    
        try {
            m_selector.removeChannel(m_channel);
            m_channel.close();
        } catch (IOException ex) {
            NetLogger.m_logger.info("UDPSocket.disconnect: " + ex);
        } finally {
            // Reset in finally so the socket reads as not connected even when removal or close
            // fails.
            m_rxBuffer = null; 
            m_listener = null;
            m_channel = null;
        }
    
    }
    
   /**
    * Indicate whether the socket is currently connected.
    *
    * @return boolean True if the socket is connected.
    */
    public boolean isConnected() {
    
        // True whenever a channel is open, including one that is bound but not connected to a
        // remote host.
        return (m_channel != null);
        
    }
    
   /**
    * Set the shutdown mode. Not appicable to UDP connections.
    *
    * @param wait If set to True, the shutdown will wait until all pending are
    *             flushed.
    */
    public void setShutdownMode(boolean wait) {
    }
    
   /**
    * Send a datagram to a specified address through the socket.
    *
    * @param buffer The data to be sent.
    * @param addr The remote address and port to send this datagram to.
    * @exception java.io.IOException If there is an I/O error.
    */

    public void sendTo(ByteBuffer buffer, SocketAddress addr) throws IOException {
        
        // Requires an open channel. In non-blocking mode send may transmit nothing and return 0
        // when there is no room; the buffer advances only if the datagram was sent.
        m_channel.send(buffer, addr);
    }

   /**
    * Send a datagram to the connected remote system through the socket.
    *
    * @param buffer The data to be sent.
    * @exception java.io.IOException If there is an I/O error.
    */
    public void send(ByteBuffer buffer) throws IOException {
        
        // Only valid after connect was given a remote address; an unconnected DatagramChannel
        // rejects write.
        m_channel.write(buffer);
    }

    /* Methods to be used for when the socket is configured. */
    
   /**
    * Set the Receive Buffer for this socket; note this socket uses the same
    * receive buffer for +all+ incoming datagrams.
    *
    * @param buffer The buffer to use to contain received datagrams.
    */
    public void setRxBuffer(ByteBuffer buffer) {
        
        // Must be set before connect to take the place of an allocated buffer. disconnect drops
        // it, so it has to be set again for the next connect.
        m_rxBuffer = buffer;
        
    }
    
    
   /**
    * Set the size of the input buffer associated with the socket if it is to
    * be used for reading from the socket.
    *
    * @param size The size to use for the input buffer.
    */
    public void setRxBufferSize(int size) {
    
        // Takes effect only at the next connect, and configure overwrites it with the size the
        // system granted.
        m_rxBufferSize = size;
        
    }

   /**
    * Get the size of the input buffer associated with the socket if it is to
    * be used reading from the socket.
    *
    * @return int The size of the input buffer.
    */
    public int getRxBufferSize() {
        
        return m_rxBufferSize;
    }
    
   /**
    * Set the size of the output buffer associated with the socket if it is to
    * be used for sending data with the socket.
    *
    * @param size The size to use for the output buffer.
    */
    public void setTxBufferSize(int size) {

        m_txBufferSize = size;
        
    }

   /**
    * Get the size of the output buffer associated with the socket if it is to
    * send data with the socket.
    *
    * @return int The size of the output buffer.
    */
    public int getTxBufferSize() {
        
        return m_txBufferSize;
        
    }    
    
   /**
    * When using a socket in read mode, this sets the default size of the buffer
    * provided to the application when received data is passed to the
    * application via the readEvent() callback.
    *
    * @param size The size to use for the application buffer.
    */
    public void setRxAppBufferSize(int size) {
    
        // Used only when connect finds no buffer supplied through setRxBuffer.
        m_rxAppBufferSize = size;
        
    }    

   /**
    * When using a socket in read mode, get the default size of the buffer
    * provided to the application when received data is passed to the
    * application via the readEvent() callback.
    *
    * @return int The size of the application buffer.
    */
    public int getRxAppBufferSize() {
    
        return m_rxAppBufferSize;
        
    }

   /**
    * Set the default size of the buffer for sending packets.
    *
    * @param size The size to use for the buffer.
    */
    public void setTxAppBufferSize(int size) {
    
        // Do nothing.
        
    }    

    /**
     * Get the default size of the buffer for sending packets.
     *
     * @return 0.
     */
    public int getTxAppBufferSize() {
    
        return 0;
    }
    
    /**
     * Enable the SO_REUSEADDR socket option on this socket.
     *
     * @param reuseAddress Flag to indicate whether the address/port can be
     *                     reused.
     */
    public void setReuseAddress(boolean reuseAddress) {
        
        // Applied only in configure, so it must be set before connect.
        m_reuseAddress = reuseAddress;
        
    }
    
    /**
     * Get the local address/port this socket is bound to.  
     * 
     * @return An InetSocketAddress object representing the address/port, 
     * null if this socket is not bound.
     *
     */
    public InetSocketAddress getLocalAddress() {
        
        if(m_channel == null)
            return null;
        
        // Null if the channel is open but not yet bound.
        return (InetSocketAddress)m_channel.socket().getLocalSocketAddress();
        
    }
    
    /**
     * Get the remote address/port this socket is bound to.  
     * 
     * @return An InetSocketAddress object representing the address/port, 
     * or null if this socket is not bound.
     *
     */
    public InetSocketAddress getRemoteAddress() {
        
        if(m_channel == null)
            return null;
        
        // Null if the channel is not connected to a remote host.
        return (InetSocketAddress)m_channel.socket().getRemoteSocketAddress();
        
    }
  
   /**
    * Indicates to the object that a socket event has occurred which 
    * needs processing.
    *
    * @param channel A reference to the channel on which the event occurred.
    * @param ops The operation to indicate what event occurred.
    */
    public void event(SelectableChannel channel, int ops) {

        DatagramChannel socketChannel = (DatagramChannel)channel;
        try {
            if((ops & SelectionKey.OP_READ) != 0) {

                // Clear before receive and flip after, so the listener sees exactly the received
                // bytes from position 0. A datagram longer than the buffer is cut off: with the
                // default 16384-byte buffer, a 20000-byte datagram delivers only its first 16384
                // bytes.
                m_rxBuffer.clear();
                // In non-blocking mode receive returns null when no datagram is waiting; the
                // listener then gets a null source and an empty buffer.
                InetSocketAddress srcAddr =
                                (InetSocketAddress)socketChannel.receive(m_rxBuffer);
                m_rxBuffer.flip();
                m_listener.readEvent(this, m_rxBuffer, srcAddr);

            }

        } catch (IOException ex) {
            NetLogger.m_logger.severe("UDPSocket.event: " + ex);
            m_listener.disconnectEvent(this, ex);
        } catch (Exception ex) {
            NetLogger.m_logger.severe("UDPSocket.event: " + ex);
            m_listener.disconnectEvent(this, new IOException(ex.getMessage()));            
        }

    }

    /**
     * Return a recognizable String representation of the UDPSocket object.
     *
     * @return A string representation of selectable channel.
     */
    public String toString() {

        if(m_channel != null)
            return getClass().getName() + "[" + "Selector: " +
                m_selector.toString() + ", Bind address: " +
                m_channel.socket().getLocalSocketAddress() + "]";
        else
            return getClass().getName() + "[" + "Selector: " +
                m_selector.toString() + ", No channel]";
    }

    private void configure() throws IOException {

        m_channel.configureBlocking(false);
        m_channel.socket().setReuseAddress(m_reuseAddress);
        m_channel.socket().setSendBufferSize(m_txBufferSize);
        m_channel.socket().setReceiveBufferSize(m_rxBufferSize);

        /*
         * The system may not grant the requested buffer sizes, so read back
         * the actual sizes from the socket.
         */
        m_rxBufferSize = m_channel.socket().getReceiveBufferSize();
        m_txBufferSize = m_channel.socket().getSendBufferSize();

        // A buffer given through setRxBuffer is kept. Otherwise one is allocated, sized by
        // m_rxAppBufferSize rather than the granted kernel size.
        if(m_rxBuffer == null) {
        
            m_rxBuffer = ByteBuffer.allocate(m_rxAppBufferSize);
            
        }

    }

}

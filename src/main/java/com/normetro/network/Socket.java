/*
 * Declares what a socket run on a com.normetro.core.Thread offers: connecting or attaching an
 * accepted channel, sizing its raw and application buffers, sending, and reading its addresses and
 * creation time.
 */
package com.normetro.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A socket run by a com.normetro.core.Thread, reporting to a SocketListener.
 */
public interface Socket
{
    void connect(InetSocketAddress bindAddr, InetSocketAddress remoteAddr) throws IOException;
    void disconnect();
    void setShutdownMode(boolean wait);
    void setListener(SocketListener listener);
    void attach(SocketChannel channel) throws IOException;

    void setRxBuffer(ByteBuffer buffer);
    void setRxBufferSize(int size);
    int getRxBufferSize();
    void setTxBufferSize(int size);
    int getTxBufferSize();
    void setRxAppBufferSize(int size);
    int getRxAppBufferSize();
    /**
     * SSLSocket uses getTxAppBufferSize as the capacity of the buffer that holds data sent before
     * the TLS handshake ends.
     */
    void setTxAppBufferSize(int size);
    int getTxAppBufferSize();
    void setReuseAddress(boolean reuseAddress);

    void send(ByteBuffer buffer) throws IOException;
    void sendTo(ByteBuffer buffer, SocketAddress addr) throws IOException;

    InetSocketAddress getLocalAddress();
    InetSocketAddress getRemoteAddress();
    long getCreateTime();
}

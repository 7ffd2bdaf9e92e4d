package com.normetro.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Receives a socket's events on the socket's Thread.
 */
public interface SocketListener
{
    void connectEvent(Socket socket);

    // buffer is in read mode; bytes the listener does not consume stay for the next event
    void readEvent(Socket socket, ByteBuffer buffer, InetSocketAddress srcAddr);

    // ex may be null for an orderly TLS close
    void disconnectEvent(Socket socket, IOException ex);
}

package com.normetro.network;

import java.nio.channels.SocketChannel;

public interface ListenSocketListener
{
    // A new connection; the listener attaches it to a socket or closes it
    void acceptEvent(ListenSocket socket, SocketChannel channel);
}

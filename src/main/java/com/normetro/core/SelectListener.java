package com.normetro.core;

import java.nio.channels.SelectableChannel;

public interface SelectListener
{
    // Invoked on the selector's thread with the ready operations (SelectionKey.OP_*)
    void event(SelectableChannel channel, int readyOps);
}

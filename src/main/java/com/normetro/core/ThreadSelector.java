package com.normetro.core;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

/**
 * Registers channels with a Thread's selector. May be called from any thread.
 */
public interface ThreadSelector
{
    void addChannel(SelectableChannel channel, SelectListener listener, int ops) throws IOException;

    void modifyChannel(SelectableChannel channel, int ops);

    void removeChannel(SelectableChannel channel);
}

package com.normetro.core;

/**
 * Receives the life events of a Thread, all on that thread.
 */
public interface ThreadListener
{
    // First call on the new thread. If it throws, the thread ends (threadEnd still runs).
    void threadBegin(Thread thread) throws Exception;

    // Last call on the thread.
    void threadEnd(Thread thread);

    // Asked after quit(); true ends the thread.
    boolean threadQuit(Thread thread);
}

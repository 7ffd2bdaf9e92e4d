/*
 * create builds the object and starts its thread. run then loops: it fires due timers, uses the
 * time to the next timer as the select timeout, and dispatches ready channels. Timer.set and reset
 * reach schedule and cancel, which share m_timers with runTimers under that list's lock. Channel
 * and timer calls from other threads wake the selector so that the loop recomputes at once. quit
 * only sets a flag that the loop checks before each select.
 */
package com.normetro.core;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One java.lang.Thread running a selector loop: threadBegin first, then socket and timer events,
 * then threadEnd, all on that thread. Events are dispatched holding this object's monitor, so
 * another thread that synchronizes on it acts between events.
 */
public class Thread implements ThreadSelector, Runnable
{
    private ThreadListener m_listener;
    private Selector m_selector;
    private java.lang.Thread m_thread;
    /**
     * The field is volatile because quit writes it from other threads. It is cleared before
     * threadQuit is asked, so a false answer keeps the loop running until the next quit.
     */
    private volatile boolean m_quit;
    // Scheduled timers; also the lock for their due times
    private List<Timer> m_timers;

    /**
     * Opens the selector; create attaches the java.lang.Thread afterwards.
     */
    private Thread(ThreadListener listener) throws IOException
    {
        m_listener = listener;
        m_selector = Selector.open();
        m_timers = new ArrayList<Timer>();
    }

    public static Thread create(ThreadListener listener, String name) throws IOException
    {
        Thread thread = new Thread(listener);
        // m_thread is assigned before start, so wakeup's thread check already works during
        // threadBegin.
        thread.m_thread = new java.lang.Thread(thread, name);
        thread.m_thread.start();
        return thread;
    }

    // Asks the listener's threadQuit on the thread; the loop ends if it answers true
    public void quit()
    {
        // The flag is set before the wakeup. A select in progress returns, and one not yet begun
        // returns at once, so the loop sees the flag within one pass.
        m_quit = true;
        m_selector.wakeup();
    }

    public ThreadSelector getSelector() { return this; }

    @Override
    public void run()
    {
        try {
            // If this throws, the loop is skipped, but the finally block still calls threadEnd and
            // closes the selector.
            m_listener.threadBegin(this);
            for (;;) {
                long wait;
                synchronized (this) {
                    // Timer callbacks run holding this monitor, as channel events do. Due timers
                    // still fire on the pass that quits.
                    wait = runTimers();
                }
                if (m_quit) {
                    m_quit = false;
                    if (m_listener.threadQuit(this))
                        break;
                }
                // 0 waits until a channel event or a wakeup
                m_selector.select(wait);
                synchronized (this) {
                    Iterator<SelectionKey> it = m_selector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey key = it.next();
                        // The selector never clears its selected set, so a key left in it would be
                        // reported again on the next pass.
                        it.remove();
                        try {
                            // An earlier listener may have removed this channel
                            if (key.isValid())
                                ((SelectListener) key.attachment()).event(key.channel(), key.readyOps());
                        } catch (RuntimeException ex) {
                            // A failing listener is logged and the remaining keys are still
                            // dispatched. An IOException from select instead ends the loop through
                            // the outer catch.
                            CoreLogger.m_logger.severe("Thread.run: event: " + ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CoreLogger.m_logger.severe("Thread.run: " + ex);
        } finally {
            m_listener.threadEnd(this);
            try {
                // Closing the selector cancels every key registered with it.
                m_selector.close();
            } catch (IOException ex) {
                CoreLogger.m_logger.severe("Thread.run: " + ex);
            }
        }
    }

    // Fires the due timers; answers the ms until the next one, 0 if none
    private long runTimers()
    {
        // The scan restarts after each fired timer because the listener may set or cancel timers.
        // The list lock is released before the call so that other threads can schedule meanwhile.
        for (;;) {
            Timer due = null;
            long wait = 0;
            synchronized (m_timers) {
                long now = System.nanoTime();
                for (Timer timer : m_timers) {
                    long left = timer.m_due - now;
                    if (left <= 0) {
                        due = timer;
                        break;
                    }
                    // Rounds the time left up to milliseconds, e.g. 1,500,000 ns gives 1 + 1 = 2.
                    // Adding 1 also keeps a wait such as 500,000 ns from becoming 0, which select
                    // would read as no timeout.
                    long ms = left / 1000000 + 1;
                    // A wait of 0 here means no pending timer has been seen yet.
                    if (wait == 0 || ms < wait)
                        wait = ms;
                }
                if (due == null)
                    return wait;
                // The next due time counts from now rather than from the old due time, so a late
                // firing shifts all later ones.
                if (due.m_repeat)
                    due.m_due = now + due.m_period * 1000000L;
                else
                    m_timers.remove(due);
            }
            try {
                due.m_listener.timerEvent(due);
            } catch (RuntimeException ex) {
                CoreLogger.m_logger.severe("Thread.runTimers: " + ex);
            }
        }
    }

    void schedule(Timer timer, int ms)
    {
        synchronized (m_timers) {
            timer.m_period = ms;
            // The long literal widens ms before the multiply, so a large ms does not overflow int.
            timer.m_due = System.nanoTime() + ms * 1000000L;
            // Setting a timer that is already listed only moves its due time; each timer is listed
            // once.
            if (!m_timers.contains(timer))
                m_timers.add(timer);
        }
        // Wakes a blocking select so that it picks up the new, possibly earlier, due time.
        wakeup();
    }

    void cancel(Timer timer)
    {
        synchronized (m_timers) {
            // No wakeup is needed here: a select that returns at the old due time simply finds
            // nothing due.
            m_timers.remove(timer);
        }
    }

    //
    // ThreadSelector
    //

    @Override
    public void addChannel(SelectableChannel channel, SelectListener listener, int ops) throws IOException
    {
        // The listener becomes the key's attachment, which run casts back to SelectListener.
        channel.register(m_selector, ops, listener);
        wakeup();
    }

    @Override
    public void modifyChannel(SelectableChannel channel, int ops)
    {
        SelectionKey key = channel.keyFor(m_selector);
        // A channel that was never added is logged and ignored.
        if (key == null) {
            CoreLogger.m_logger.info("Thread.modifyChannel: channel not registered");
            return;
        }
        key.interestOps(ops);
        wakeup();
    }

    @Override
    public void removeChannel(SelectableChannel channel)
    {
        SelectionKey key = channel.keyFor(m_selector);
        // The cancel takes effect at the next select. A key already selected on this pass is
        // skipped by the isValid check in run.
        if (key != null)
            key.cancel();
    }

    // Calls from another thread take effect at once, not at the next event
    private void wakeup()
    {
        // On the loop thread the next select already comes after runTimers recomputes the wait, so
        // no wakeup is needed.
        if (java.lang.Thread.currentThread() != m_thread)
            m_selector.wakeup();
    }

    @Override
    public String toString()
    {
        return "Thread[" + (m_thread != null ? m_thread.getName() : "") + "]";
    }
}

package com.normetro.core;

/**
 * A one-shot or repeating timer fired on its Thread. It may be created, set and reset from any
 * thread.
 */
public class Timer
{
    private Thread m_thread;
    TimerListener m_listener;
    boolean m_repeat;
    // Both guarded by the Thread's timer list
    int m_period;
    long m_due;

    // Starts at once: fires after ms
    public Timer(Thread thread, TimerListener listener, boolean repeat, int ms)
    {
        this(thread, listener, repeat);
        set(ms);
    }

    // Fires only after set(ms)
    public Timer(Thread thread, TimerListener listener, boolean repeat)
    {
        m_thread = thread;
        m_listener = listener;
        m_repeat = repeat;
    }

    // (Re)starts the timer: it fires ms from now, then every ms if repeating
    public void set(int ms)
    {
        m_thread.schedule(this, ms);
    }

    // Cancels the timer; set() starts it again
    public void reset()
    {
        m_thread.cancel(this);
    }
}

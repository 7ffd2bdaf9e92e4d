package com.normetro.core;

public interface TimerListener
{
    // Invoked on the timer's Thread
    void timerEvent(Timer timer);
}

package com.normetro.core;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the package loggers: each package keeps one instance in a static m_logger. Its own
 * console handler (standard error) publishes all that the logger's level lets through.
 */
public abstract class AbstractLogger
{
    private Logger m_logger;

    protected AbstractLogger(Logger logger, Level level)
    {
        m_logger = logger;
        m_logger.setLevel(level);
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.ALL);
        m_logger.addHandler(console);
        m_logger.setUseParentHandlers(false);
    }

    public void setLevel(Level level) { m_logger.setLevel(level); }

    public void severe(String msg) { m_logger.severe(msg); }
    public void warning(String msg) { m_logger.warning(msg); }
    public void info(String msg) { m_logger.info(msg); }
    public void fine(String msg) { m_logger.fine(msg); }
    public void finer(String msg) { m_logger.finer(msg); }
}

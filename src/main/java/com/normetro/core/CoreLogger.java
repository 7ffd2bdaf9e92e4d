/*
 * Core package logger: one shared instance at level FINE, reached through m_logger.
 */
package com.normetro.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CoreLogger extends AbstractLogger
{
    private CoreLogger()
    {
        super(Logger.getLogger(CoreLogger.class.toString()), Level.FINE);
    }

    public final static AbstractLogger m_logger = new CoreLogger();
}

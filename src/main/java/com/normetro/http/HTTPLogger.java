/*
 * Supplies one shared logger for the HTTP package, built on a java.util.logging Logger at FINE
 * level.
 */
package com.normetro.http;

import com.normetro.core.AbstractLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HTTPLogger extends AbstractLogger
{
    private HTTPLogger()
    {
        super(Logger.getLogger(HTTPLogger.class.toString()), Level.FINE);
    }
    public static final AbstractLogger m_logger = new HTTPLogger();
}

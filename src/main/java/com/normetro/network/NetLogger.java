/*
 * Shared logger for the network package: one static instance wrapping the java.util.logging logger
 * named by NetLogger.class.toString(), given Level.FINE.
 */
package com.normetro.network;

import com.normetro.core.AbstractLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NetLogger extends AbstractLogger
{
    private NetLogger()
    {
        super(Logger.getLogger(NetLogger.class.toString()), Level.FINE);
    }

    public final static AbstractLogger m_logger = new NetLogger();
}

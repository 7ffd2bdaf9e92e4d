package com.normetro.rtsp;

import com.normetro.core.AbstractLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class providing a public member, <code>m_logger</code>, to access a 
 * generic logger.
 * 
 * The logger level is set to 'Level.FINE.' 
 *
 */

public class RTSPLogger extends AbstractLogger
{
    /**
    * Create a new instance of a Logger for the RTSP classes.
    */
    private RTSPLogger() {
    
        // Class.toString() yields "class " plus the full class name, so logging configuration must
        // use that name, prefix included.
        super(Logger.getLogger(RTSPLogger.class.toString()), Level.FINE);
    
    }

    /**
    * Use this member to access the generic logger for the rtsp classes.
    */
    
    public final static AbstractLogger m_logger = new RTSPLogger();
    
}

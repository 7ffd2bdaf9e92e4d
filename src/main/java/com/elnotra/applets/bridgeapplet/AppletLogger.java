/*
 * Provides one package-wide logger instance, m_logger, which wraps the java.util.logging logger
 * named after this class and passes Level.FINE to AbstractLogger.
 */
package com.elnotra.applets.bridgeapplet;

import com.normetro.core.AbstractLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

class AppletLogger extends AbstractLogger {

    private AppletLogger()
    {
        super(Logger.getLogger(AppletLogger.class.toString()), Level.FINE);
    }

    public static final AppletLogger m_logger = new AppletLogger();
}

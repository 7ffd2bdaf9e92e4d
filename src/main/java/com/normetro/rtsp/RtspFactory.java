/*
 * Lazily creates and caches one MessageFactory and one HeaderFactory by loading classes by name
 * under a configurable package prefix, behind a single shared instance from getInstance. Because
 * each factory is cached after its first successful creation, setPathName only affects later
 * creations, after a resetFactory call or before the first use.
 */
package com.normetro.rtsp;

import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.message.MessageFactory;

/**
 * A singleton factory that creates the factories for RTSP components such
 * as Messages and Headers.
 */
public class RtspFactory {

    /**
     * Prefix joined with "." to each relative class name, e.g. "com.normetro" and
     * "rtsp.message.MessageFactory" give "com.normetro.rtsp.message.MessageFactory".
     */
    private String pathName = "com.normetro";
    private MessageFactory messageFactory = null;
    private HeaderFactory headerFactory = null;
    private static RtspFactory myFactory =  null;

    private RtspFactory() {
    }

    public static synchronized RtspFactory getInstance() {
        if (RtspFactory.myFactory ==  null) {
            RtspFactory.myFactory = new RtspFactory();
        }
        return RtspFactory.myFactory;
    }

    /**
     * If loading fails, createRtspFactory returns null, so the field stays null and the next call
     * tries to load it again.
     */
    public MessageFactory createMessageFactory() {
       if ( messageFactory == null) {
            messageFactory = (MessageFactory) createRtspFactory("rtsp.message.MessageFactory");
       }
       return messageFactory;

    }

    public HeaderFactory createHeaderFactory() {
       if ( headerFactory == null ) {
            headerFactory = (HeaderFactory) createRtspFactory("rtsp.header.impl.HeaderFactoryImpl");
       }
       return headerFactory;

    }

    /**
     * Already cached factories keep using the old prefix; call resetFactory so the next create
     * call uses this one.
     */
    public void setPathName(String pathName) {

        this.pathName = pathName;

    }
  
    public String getPathName() {

        return pathName;

    }

   /**
    * Resets the factories. Set the messageFactory and headerFactory values to
    * null. 
    */
    public void resetFactory() {

        messageFactory = null;
        headerFactory = null;

    }

    /**
     * Any exception from lookup or instantiation is logged and swallowed, so callers get null
     * rather than an exception.
     */
    private Object createRtspFactory(String objectClassName) {
        
        if(objectClassName == null) {
            throw new NullPointerException();
        }
        
        Object newObject = null;
        
        try {
            Class<?> peerObjectClass;
            peerObjectClass = Class.forName(this.getPathName() + "." + 
                                    objectClassName);
            // This needs a public no-argument constructor on the named class; otherwise the catch
            // below runs.
            newObject = peerObjectClass.newInstance();
        
        } catch (Exception ex) {
            RTSPLogger.m_logger.severe("The RTSP Factory: " + this.getPathName()
                    + "." + objectClassName + " could not be instantiated. " + 
                    "Ensure the Path Name has been set." );
        }
        
        return newObject;
        
    }

}

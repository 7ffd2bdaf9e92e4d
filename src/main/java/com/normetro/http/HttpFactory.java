package com.normetro.http;

import com.normetro.http.header.HeaderFactory;
import com.normetro.http.message.MessageFactory;

/**
 * This class provides access to Header Factories. The purpose of having this 
 * factory class is to provide a standard way to instantiate classes of type
 * 'com.normetro.http.*' in this case.
 * 
 */

public class HttpFactory
{

    // constructor
    private HttpFactory()
    { }

    /**
     * This method returns a new instance of HttpFactory if one has not already 
     * been created. The method is synchronized so that only one instance
     * is ever created.
     * 
     * @return HttpFactory
     */
    public static synchronized HttpFactory getInstance()
    {
        if (myFactory == null)
            myFactory = new HttpFactory();
        return myFactory;
    }

    /**
     * If messageFactory does not exist, an instance is created and assigned to  
     * messageFactory and returned to the caller. If messageFactory exists that 
     * instance is returned to the caller.
     * @return messageFactory
     */
    public MessageFactory createMessageFactory()
    {
        if (messageFactory == null)
            messageFactory = (MessageFactory) this.createHttpFactory("http.message.MessageFactory");
        return messageFactory;
    }
    
    /**
     * If headerFactory does not exist, an instance is created and assigned to  
     * headerFactory and returned to the caller. If headerFactory exists that 
     * instance is returned to the caller.
     * @return headerFactory
     */
    public HeaderFactory createHeaderFactory()
    {
        if (headerFactory == null)
            headerFactory = (HeaderFactory) this.createHttpFactory("http.header.impl.HeaderFactoryImpl");
        return headerFactory;
    }

    /**
     * This method stores the calling application path name. This is 
     * necessary to locate the implementation classes for the interfaces 
     * defined in this Software package.
     */
    public void setPathName(String pathName)
    {
        this.pathName = pathName;
    }

    /**
     * This method returns the calling application path name set earlier.
     * @return String 
     */
    public String getPathName()
    {
        return pathName;
    }
    
    /** 
     * This method resets all the factory instances and causes the creation of 
     * new ones during the next access.
     */
    
    public void resetFactory()
    {
        messageFactory = null;
        headerFactory = null;
    }

    // create the specific Http Factory instances

    private Object createHttpFactory(String objectClassName)
    {
        if (objectClassName == null)
            throw new NullPointerException();

        try
        {

            Class<?> peerObjectClass = Class.forName(getPathName() + "." + objectClassName);
            return peerObjectClass.newInstance();
        }
        catch (Exception e)
        {
            HTTPLogger.m_logger.severe("The HTTP Factory: " + getPathName() + "." + objectClassName
                    + " could not be instantiated. Ensure the Path Name has been set.");
        }
        return null;
    }

    // instance variables
    private String pathName = "com.normetro";

    private MessageFactory messageFactory = null;

    private HeaderFactory headerFactory = null;

    private static HttpFactory myFactory = null;
}

package com.normetro.rtsp.address;

import java.text.ParseException;

public class URIImpl implements URI, Cloneable
{
    protected URIImpl()
    {
    }
    
    /**
     * A null string fails and is rethrown as ParseException at offset 0; a string with no colon
     * leaves the scheme null.
     */
    public URIImpl(String uriString) throws ParseException
    {
        try
        {
            m_uri = uriString;
            int i = uriString.indexOf(":");
            if (i != -1)
                m_scheme = uriString.substring(0, i);
        }
        catch(Exception e)
        {
            throw new ParseException("URIImpl::URIImpl: Bad URI format", 0);
        }
    }
    
    public String getScheme()
    {
        return m_scheme;
    }
    
    public String encode()
    {
        return m_uri;
    }
    
    public Object clone()
    {
        try
        {
            URIImpl retval = (URIImpl) super.clone();                
            return retval;
        }
        catch(CloneNotSupportedException ex)
        {
            throw new Error("URIImpl::clone: Cannot clone URIImpl");
        }
    }
    
    /**
     * True only for RtspURLImpl and its subclasses.
     */
    public boolean isRtspURL()
    {
        return this instanceof RtspURLImpl;
    }
    
    public String toString()
    {
        return m_uri;
    }

    protected String m_scheme;
    private String m_uri;
}

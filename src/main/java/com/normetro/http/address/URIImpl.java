/*
 * Keeps a raw URI string and the scheme taken from the text before its first colon. encode and
 * toString return the string unchanged.
 */
package com.normetro.http.address;

import java.text.ParseException;

public class URIImpl implements URI, Cloneable
{
    protected String m_scheme;
    protected URIImpl()
    {}

    private String m_uri;
    public URIImpl(String uriString) throws ParseException
    {
        try
        {
            m_uri = uriString;
            // For "mailto:a@b" the scheme becomes "mailto". With no colon, the scheme stays null.
            int i = uriString.indexOf(":");
            if (i != -1)
                m_scheme = uriString.substring(0, i);
        }
        catch (Exception e)
        {
            // A null uriString makes indexOf throw, and that exception surfaces here as a
            // ParseException.
            throw new ParseException("URIImpl::URIImpl: Bad URI format", 0);
        }
    }    
    public String getScheme()
    {
        return m_scheme;
    }
    
    // overridden by HTTP URL Impl
    public String encode()
    {
        return m_uri;
    }
    
    public Object clone()
    {
        try
        {
            // Shallow copy: both fields are Strings and are shared with the original.
            URIImpl retval = (URIImpl) super.clone();
            return retval;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new Error("URIImpl::clone: Cannot clone URIImpl");
        }        
    }
   
    public boolean isHttpURL()
    {
        // True only for HttpURLImpl and its subclasses.
        return (this instanceof HttpURLImpl);
    }
    
    // overridden by HTTP URL Impl
    public String toString()
    {
        return m_uri;
    }
}

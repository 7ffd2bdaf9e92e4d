package com.normetro.rtsp.address;

import java.text.ParseException;

public class RtspURLImpl extends URIImpl implements RtspURL
{
    public RtspURLImpl()
    {
    }
    
    public String getScheme()
    {
        return m_scheme;
    }
    
    /**
     * Matching is exact and case-sensitive, so "RTSP" throws ParseException; only rtsps sets the
     * secure flag.
     */
    public void setScheme(String scheme) throws ParseException
    {
        if (scheme.equals("rtsp"))
        {
            m_bSecure = false;
            m_scheme = RTSP;
        }
        else if (scheme.equals("rtspu"))
        {
            m_bSecure = false;
            m_scheme = RTSPU;
        }
        else if (scheme.equals("rtsps"))
        {
            m_bSecure = true;
            m_scheme = RTSPS;
        }
        else
            throw new ParseException("Unsupported scheme: " + scheme, 0);
    }
    
    
    public boolean isRtspURL()
    {
        return true;
    }
    
    public boolean isSecure()
    {
        return m_bSecure;
    }

    /**
     * Clearing the flag always picks rtsp, so an rtspu scheme becomes rtsp.
     */
    public void setSecure(boolean secure)
    {
        m_bSecure = secure;
        m_scheme = secure ? RTSPS : RTSP;
    }
    
    public void setHost(String host) throws ParseException
    {
        m_hostPort.setHost(new Host(host));
    }
    
    /**
     * A host must be set first: the initial HostPort has no Host, so toString would be called on
     * null.
     */
    public String getHost()
    {
        return m_hostPort.getHost().toString();
    }
    
    public void setPort(int port)
    {
        m_hostPort.setPort(port);
    }
    
    public int getPort()
    {
        return m_hostPort.getPort();
    }
    
    public HostPort getHostPort()
    {
        return m_hostPort;
    }
    
    public void removePort()
    {
        m_hostPort.removePort();
    }
    
    /**
     * Copies the port and the Host reference into this URL's own HostPort rather than storing the
     * argument, so the Host object is shared with the caller's HostPort.
     */
    public void setHostPort(HostPort hostPort) throws ParseException
    {
        m_hostPort.setHost(hostPort.getHost());
        m_hostPort.setPort(hostPort.getPort());
    }
            
    public void setPath(String path)
    {
        m_path = path;
    }
    
    public String getPath()
    {
        return m_path;
    }

    /**
     * The path is appended verbatim. For example, scheme rtsp, host h, port 554 and path "/a" give
     * "rtsp://h:554/a".
     */
    public String encode()
    {
        StringBuilder result = new StringBuilder();
        
        result.append(m_scheme);
        result.append("://").append(m_hostPort.toString());
        
        if (m_path != null)
            result.append(m_path);
        
        return result.toString();
    }
        
    public String toString()
    {
        return encode();
    }
    
    /**
     * URIImpl.clone copies the fields; the HostPort is then cloned, so port or host changes on the
     * copy leave this URL untouched.
     */
    public Object clone()
    {
        RtspURLImpl retval = (RtspURLImpl) super.clone();
        
        if (m_hostPort != null)
            retval.m_hostPort = (HostPort)m_hostPort.clone();
                  
        return retval;
    }
    
    private static final String RTSP = "rtsp";
    private static final String RTSPU = "rtspu";
    private static final String RTSPS = "rtsps";
       
    private boolean m_bSecure = false;
    /**
     * Hides URIImpl's protected m_scheme, which stays null here; getScheme and encode read this
     * field.
     */
    private String m_scheme = RTSP;
    private HostPort m_hostPort = new HostPort();
    private String m_path = null;
}

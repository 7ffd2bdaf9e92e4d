package com.normetro.http.address;

import java.text.ParseException;

// HTTP URL interface Accessor methods
public class HttpURLImpl extends URIImpl implements HttpURL
{   
    // SCHEMES
    private static final String HTTP = "http";
    private static final String HTTPS = "https";    

    private boolean m_bSecure = false;
    private String  m_scheme = HTTP;
    
    private HostPort m_hostPort = new HostPort(); // contains the host and port
    private String   m_path = null;
    
    public String getScheme()
    {
        return m_scheme;
    }
    public void setScheme(String scheme) throws ParseException
    {
        if (scheme.equals(HTTP)) {
            m_bSecure = false;
            m_scheme = HTTP;
        }
        else if (scheme.equals(HTTPS)) {
            m_bSecure = true;
            m_scheme = HTTPS;
        }
        else {
            throw new ParseException("Unsupported scheme: " + scheme, 0);
        }
    }    
    public boolean isHttpURL()
    {
        return true;
    }
    public boolean isSecure()
    {
        return m_bSecure;
    }
    public void setSecure(boolean secure)
    {
        m_bSecure = secure;
        m_scheme = secure ? HTTPS : HTTP;
    }
    public void setHost(String host) throws ParseException
    {
        m_hostPort.setHost(new Host(host));
    }
    // IMPORTANT: Note that getHost() may return an IPv6
    // reference if the hostname is an IPv6 address !!
    // This is normally OK, but note that java.net.InetAddress doesn't.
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
    public void setHostPort(HostPort hostPort) throws ParseException
    {
        // copy host and port into our own HostPort
        m_hostPort.setHost(hostPort.getHost());
        m_hostPort.setPort(hostPort.getPort());
    }
    // Note m_path is not immutable
    public void setPath(String path)
    {
        m_path = path;
    }    
    public String getPath()
    {
        return m_path;
    }     
    public String encode()
    {
        StringBuilder result = new StringBuilder();
        result.append(m_scheme);
        result.append("://").append(m_hostPort.toString());
        if (m_path != null)
            result.append(m_path);
        
        return result.toString();
    }
    
    // The toString method returns the same thing as encode.
    public String toString()
    {
        return encode();
    }
    
    public Object clone()
    {
        HttpURLImpl retval = (HttpURLImpl) super.clone();
        if (m_hostPort != null)
            retval.m_hostPort = (HostPort) m_hostPort.clone();
        return retval;
    }
}

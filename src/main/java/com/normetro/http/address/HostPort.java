package com.normetro.http.address;

import java.util.Objects;

// A HostPort is a Host with a port number. Port is optional.
public class HostPort implements Cloneable
{
    private int m_port;
    private Host m_host;
    
    public HostPort()
    {
        m_host = null;
        m_port = -1;
    }
    
    public HostPort(String host, int port)
    {
        m_host = new Host(host);
        m_port = port;
    }

    public void setPort(int port)
    {
        m_port = port;
    }

    public int getPort()
    {
        return m_port;
    }
    
    /** 
     * Determines if this object has a port number in it
     * @return true if there is a port number (including
     * port zero is set), false if it's not.
     */
    
    public boolean hasPort()
    {
        return m_port != -1;
    }
    
    /** 
     * Remove the port.
     */
    
    public void removePort()
    {
        m_port = -1;
    }
    
    public void setHost(Host host)
    {
        m_host = host;
    }

    public Host getHost(){
        return m_host;
    }
    
    public String toString()
    {
        if (m_host == null)
            return "";
        
        StringBuilder retval = new StringBuilder();
        retval.append(m_host.toString());
        if (m_port != -1)
            retval.append(":").append(m_port);
        
        return retval.toString();
    }
    
    public boolean equals(Object otherObject)
    {
        if (otherObject == null || this.getClass() != otherObject.getClass())
            return false;
        
        HostPort other = (HostPort) otherObject;         
        if (m_port != other.m_port || !Objects.equals(m_host, other.m_host))
            return false;
        
        return true;
    }
        
    
    public Object clone()
    {
        try
        {
            HostPort retval = (HostPort) super.clone();
            if (m_host != null)
                retval.m_host = (Host) m_host.clone();
            return retval;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new Error("HostPort::clone: Cannot clone HostPort object");
        }
    }
}

/*
 * Pairs a Host with a port, where -1 means no port, and renders them as host or host:port.
 * Equality needs equal ports and hosts that are equal by name, and clone copies the Host so that
 * the copy and the original can change independently.
 */
package com.normetro.rtsp.address;

import java.util.Objects;

public class HostPort implements Cloneable
{
    public HostPort()
    {
        m_host = null;
        m_port = -1;
    }
    
    /**
     * Host rejects a null name with IllegalArgumentException.
     */
    public HostPort(String host, int port)
    {
        m_host = new Host(host);
        m_port = port;
    }

    /**
     * Passing -1 has the same effect as removePort.
     */
    public void setPort(int port)
    {
        m_port = port;
    }

    public int getPort()
    {
        return m_port;
    }

    public boolean hasPort()
    {
        return m_port != -1;
    }
    
    public void removePort()
    {
        m_port = -1;
    }

    public void setHost(Host host)
    {
        m_host = host;
    }

    public Host getHost()
    {
        return m_host;
    }
   
    /**
     * With no host the result is empty even when a port is set; otherwise, for example, host "::1"
     * with port 554 gives "[::1]:554".
     */
    public String toString()
    {
        if (m_host == null)
        {
            return "";
        }
        
        StringBuilder retval = new StringBuilder();
        
        retval.append(m_host.toString());
        
        if (m_port != -1)
        {
            retval.append(":").append(m_port);
        }

        return retval.toString();
    }  
    
    public boolean equals(Object otherObject)
    {
        // quick fail
        if(otherObject == null || getClass() != otherObject.getClass())
        {
            return false;
        }

        // Check values
        HostPort other = (HostPort) otherObject;
        return (m_port == other.m_port) && Objects.equals(m_host, other.m_host);
    }

    public int hashCode()
    {
        // Consistent with equals, since Host hashes on its name alone.
        return Objects.hash(m_host, m_port);
    }

    public Object clone()
    {
        try
        {
            HostPort retval = (HostPort) super.clone();
            
            // clone local fields
            if (m_host != null)
                retval.m_host = (Host)m_host.clone();
            
            return retval;
        }
        catch(CloneNotSupportedException ex)
        {
            throw new Error("HostPort::clone: Cannot clone HostPort object");
        }
    }

    private Host m_host;
    private int m_port;
}

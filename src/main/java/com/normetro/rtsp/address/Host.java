/*
 * Holds a host name or IP literal, trimmed and lowercased, and classifies it in setHostname: any
 * colon makes it IPv6, four dotted decimal parts from 0 to 255 make it IPv4, and anything else is
 * a host name. Host names are resolved through InetAddress.getByName on demand, and the result is
 * cached until the name changes, while IP literals are returned as text. Equality and hash code
 * use only the stored name, so the address type and cached address play no part.
 */
package com.normetro.rtsp.address;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

public class Host implements Cloneable
{
    /**
     * With no name, getIPAddress and getInetAddress return null and toString returns null.
     */
    public Host()
    {
        // default to hostname
        m_addressType = HOSTNAME;
        m_inetAddress = null;
        m_hostName = null;
    }
    
    /**
     * A null name is rejected here, unlike setHostname, which accepts null.
     */
    public Host(String hostName) throws IllegalArgumentException
    {
        if (hostName == null)
        {
            throw new IllegalArgumentException("Host::Host: null " +
                        "host name");
        }

        setHostname(hostName);
    }
    
    // builds a Host with the given address type, without
    // parsing or validating the name
    public Host(String name, int addrType)
    {
        m_inetAddress = null;

        m_addressType = addrType;
        m_hostName = name.trim().toLowerCase();
    }

    public String getHostname()
    {
        return m_hostName;
    }

    public void setHostname(String name)
    {
        // Any cached address belongs to the old name, so it is dropped first.
        m_inetAddress = null;

        if (name != null)
        {
            m_hostName = name.trim().toLowerCase();

            // translation of the hostname to an IP address happens in getIPAddress
            if(isIPv6Address(m_hostName) == true)
            {
                m_addressType = IPV6ADDRESS;
            }
            else if(isIPv4Address(m_hostName) == true)
            {
                m_addressType = IPV4ADDRESS;
            }
            else
            {
                m_addressType = HOSTNAME;
            }
        }
        else
        {
            // The address type from the previous name is left unchanged.
            m_hostName = null;
        }
    }

    public boolean isIPAddress()
    {
        return (m_addressType != HOSTNAME);
    }

    public boolean isHostname()
    {
        return (m_addressType == HOSTNAME);
    }

    /**
     * For HOSTNAME the name is resolved once and cached; a lookup failure throws
     * UnknownHostException and leaves the cache empty, so the next call retries. For IPv4 and IPv6
     * types the stored text is returned unchanged, brackets included.
     */
    public String getIPAddress() throws UnknownHostException
    {
        String rawIpAddress = null;

        if(m_hostName == null)
        {
            return rawIpAddress;
        }

        // treat IP addresses literally
        if(m_addressType == HOSTNAME)
        {
            if (m_inetAddress == null)
            {
                m_inetAddress = InetAddress.getByName(m_hostName);
            }

            rawIpAddress = m_inetAddress.getHostAddress();
        }
        else
        {
            rawIpAddress = m_hostName;
        }
        
        return rawIpAddress;
    }
    
    /**
     * Unlike getIPAddress, this also passes IP literals through getByName, which parses them
     * without a lookup, and caches the result for every address type.
     */
    public InetAddress getInetAddress() throws UnknownHostException
    {
        if(m_hostName == null)
        {
            return null;
        }
        
        if (m_inetAddress != null)
        {
            return m_inetAddress;
        }
        
        m_inetAddress = InetAddress.getByName(m_hostName);
        return m_inetAddress;
    }

    // hostname is either IPv6 reference or IPv6Hex
    private boolean isIPv6Address(String address)
    {
        if (address == null)
            return false;
        
        // Both "fe80::1" and the bracketed "[::1]" match, since only a colon is sought.
        return address.indexOf(':') != -1;
    }

    private boolean isIPv4Address(String address)
    {
        if (address == null)
            return false;
        
        // Needs exactly four decimal parts from 0 to 255, split by three dots; the end of the
        // address closes the last part. An empty part fails parseInt and returns false.
        int partIndex = 0;
        String part = new String();
        for (int i=0; i<=address.length(); i++)
        {
            // Reached once a fourth part has closed and characters remain: "1.2.3.4.5" returns
            // false here on the '5', and "1.2.3.4." at the end of the string.
            if (partIndex > 3)
                return false;
            
            if (i == address.length() || address.charAt(i) == '.')
            {
                try
                {
                    int partValue = Integer.parseInt(part);
                    if (partValue < 0 || partValue > 255)
                        return false;
                    
                    partIndex++;
                    part = "";
                }
                catch(NumberFormatException ex)
                {
                    return false;
                }
            }
            else
            {
                part += address.charAt(i);
            }
        }
        
        if (partIndex != 4)
            return false;
        
       return true;
    }

    /**
     * Assumes a non-empty string; toString calls it only for IPv6 names, which hold a colon.
     */
    private boolean isIPv6Reference(String address)
    {
        return (address.charAt(0) == '[') && 
               (address.charAt(address.length() - 1) == ']');
    }

    /**
     * Brackets a bare IPv6 literal, e.g. "::1" gives "[::1]", after which HostPort appends ":554";
     * "[::1]" is returned as stored.
     */
    public String toString()
    {
        if((m_addressType == IPV6ADDRESS) && (isIPv6Reference(m_hostName) 
                                            == false))
        {
            return "[" + m_hostName + "]";
        }
        else
        {
            return m_hostName;
        }
    }

    public boolean equals(Object otherObject)
    {
        // Classes are not equal
        if(otherObject == null || getClass() != otherObject.getClass())
        {
            return false;
        }

        // Compare values
        Host otherHost = (Host) otherObject;
        return Objects.equals(otherHost.m_hostName, m_hostName);
    }

    public int hashCode()
    {
        return Objects.hashCode(m_hostName);
    }

    /**
     * Field-by-field copy: the name String and any cached InetAddress are shared with the
     * original.
     */
    public Object clone()
    {
        try
        {
            Host retval = (Host) super.clone();                
            return retval;
        }
        catch(CloneNotSupportedException ex)
        {
            throw new Error("Cannot clone Host object");
        }
    }

    protected static final int HOSTNAME = 1;
    protected static final int IPV4ADDRESS = 2;
    protected static final int IPV6ADDRESS = 3;
    
    private int m_addressType;
    private String m_hostName;
    private InetAddress m_inetAddress;
}

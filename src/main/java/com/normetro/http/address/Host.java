/*
 * Holds a host given as a name or as address text, trimmed and lower-cased, and records whether it
 * is a hostname, IPv4 or IPv6 address. Resolution is lazy: getIPAddress and getInetAddress look a
 * name up on first need and cache the InetAddress until setHostname clears it. toString wraps a
 * bare IPv6 address in brackets, and equality compares only the stored text.
 */
package com.normetro.http.address;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/*
 * A Host is a domain address. It's either an actual host name or an IP address
 * (ipv4 or ipv6 reference). Hosts can be resolved to an IP address via 
 * getInetAddress() method.
 */
public class Host implements Cloneable
{
    protected static final int HOSTNAME = 1;
    
    protected static final int IPV4ADDRESS = 2;
    
    protected static final int IPV6ADDRESS = 3;

    /**
     * One of the three constants above, chosen by setHostname or passed straight to the
     * two-argument constructor.
     */
    private int m_addressType;
    
    private String m_hostName; // hostname or IPV6Reference depending on addressType   
    
    /**
     * Lookup cache, null until a resolving getter succeeds.
     */
    private InetAddress m_inetAddress; // a resolved host (hostname or IP address)

    public Host()
    {
        m_addressType = HOSTNAME;
        m_inetAddress = null;
        m_hostName = null;
    }
    
    public Host(String hostName) throws IllegalArgumentException
    {
        if (hostName == null)
            throw new IllegalArgumentException("Host::Host: null host name");          

        setHostname(hostName);
    }
    
    // Internal constructor
    public Host(String name, int addrType)
    {
        m_inetAddress = null;
        m_addressType = addrType;
        // addrType is stored as given, without being checked against the text.
        m_hostName = name.trim().toLowerCase();
    }
        
    public String getHostname()
    {
        return m_hostName;
    }
    
    // Update the host name or IP address 
    public void setHostname(String name)
    {
        m_inetAddress = null;
        // A null name clears the text but leaves the previous address type in place.
        if (name != null)
        {
            m_hostName = name.trim().toLowerCase();
            // The IPv6 test runs first because it only looks for a colon, so "::1" becomes
            // IPV6ADDRESS before the IPv4 check is tried.
            if (isIPv6Address(m_hostName)) // un-enclosed IPV6 address
                m_addressType = IPV6ADDRESS;
            else if (isIPv4Address(m_hostName))
                m_addressType = IPV4ADDRESS;
            else
                m_addressType = HOSTNAME;
        }
        else m_hostName = null;
    }
    
    public boolean isIPAddress()
    {
        return (m_addressType != HOSTNAME);
    }
    
    public boolean isHostname()
    {
        return (m_addressType == HOSTNAME);
    }
    
    public String getIPAddress() throws UnknownHostException
    {
        if (m_hostName == null)
            return null;

        String rawIpAddress;
        // Only hostnames need a DNS lookup. Address types return the stored text directly, so an
        // IPv6 reference keeps any brackets it was given.
        if (m_addressType == HOSTNAME)
        {
            // resolved host must be set up
            if (m_inetAddress == null)
                m_inetAddress = InetAddress.getByName(m_hostName);
            rawIpAddress = m_inetAddress.getHostAddress();
        }
        else rawIpAddress = m_hostName;
        
        return rawIpAddress;
    }
    
    public InetAddress getInetAddress() throws UnknownHostException
    {
        if (m_hostName == null)
            return null;

        // If getByName throws UnknownHostException, the cache stays null and the next call retries
        // the lookup.
        if (m_inetAddress != null)
            return m_inetAddress;
            
        // resolve IP address of hostname
        m_inetAddress = InetAddress.getByName(m_hostName);
        
        return m_inetAddress;
    }
               
    // private methods
    private boolean isIPv6Address(String address)
    {
        return address != null && address.indexOf(':') != -1;
    }

    private boolean isIPv4Address(String address)
    {
        if (address == null)
            return false;

        int partIndex = 0;
        String part = new String();
        address += "."; // so that the last part is checked like the others
        for (int i = 0; i < address.length(); i++)
        {
            // For "1.2.3.4.5", the '5' arrives after four parts are counted and is rejected here.
            if (partIndex > 3)
                return false;

            if (address.charAt(i) == '.')
            {
                try
                {
                    int partValue = Integer.parseInt(part);
                    // parseInt accepts "-1", so negative values are rejected explicitly.
                    if (partValue < 0 || partValue > 255)
                        return false;
                    ++partIndex;
                    part = ""; // re-init
                }
                catch (java.lang.NumberFormatException ex)
                {
                    return false;
                }
                continue;
            }

            // else
            part += address.charAt(i);
        }

        // Too few parts, such as "1.2.3", end with partIndex 3.
        if (partIndex != 4)
            return false;

        return true;
    }
    private boolean isIPv6Reference(String address)
    {
        // Reads the first character, so the text must not be empty.
        return address.charAt(0) == '[' && address.charAt(address.length()-1) == ']';
    }
    
    public String toString()
    {
        // A bare "::1" prints as "[::1]", while "[::1]" prints unchanged.
        if (m_addressType == IPV6ADDRESS && !isIPv6Reference(m_hostName))
        {
            return "[" + m_hostName + "]";
        }
        return m_hostName;
    }
    
    public boolean equals(Object otherObject)
    {
        if (otherObject == null || this.getClass() != otherObject.getClass())
            return false;
        
        Host otherHost = (Host) otherObject;         
        // Address type and cached InetAddress take no part in equality.
        return Objects.equals(otherHost.m_hostName, m_hostName);
    }

    public Object clone()
    {
        try
        {
            // The copy shares the cached InetAddress reference with the original.
            Host retval = (Host) super.clone();
            return retval;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new Error("Cannot clone Host object");
        }        
    }
}

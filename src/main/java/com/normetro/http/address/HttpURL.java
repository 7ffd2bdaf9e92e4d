package com.normetro.http.address;

import java.text.ParseException;

// HTTP URL interface Accessor methods
public interface HttpURL extends URI
{    
    public boolean isSecure();
    
    public void setSecure(boolean secure);
    
    public void setHost(String host) throws ParseException;
    
    // Returns the host - this will return an IPv6reference if IPv6
    // see also Host.getIPAddress()
    public String getHost();
    
    public void setPort(int port);
    
    /** @return the port number, -1 if unassigned
     */
    public int getPort();
    
    /** remove the port
     */
    public void removePort();
    
    public void setPath(String path);
    
    public String getPath();
    
    public String toString();

}

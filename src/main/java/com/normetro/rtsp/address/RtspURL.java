/*
 * Interface for an RTSP URL built on URI, exposing a secure flag, host, optional port and path,
 * with removePort clearing the port.
 */
package com.normetro.rtsp.address;

import java.text.ParseException;

public interface RtspURL extends URI
{
    public boolean isSecure();
    public void setSecure(boolean secure);
    
    public void setHost(String host) throws ParseException;
    public String getHost();

    public void setPort(int port);
    public int getPort();
    public void removePort();
        
    public void setPath(String path);
    public String getPath();
        
    public String toString();
}

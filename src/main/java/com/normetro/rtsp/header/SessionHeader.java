package com.normetro.rtsp.header;

public interface SessionHeader extends Header
{
    public String getSessionId();
    public void setSessionId(String sessionId);
    /**
     * -1 when the header carries no timeout.
     */
    public int getTimeout();
    public void setTimeout(int timeout);
}

/*
 * Getters and setters for a Transport header's protocol, profile, lower transport, transport type,
 * and the low and high client and server ports, plus setParameter for any other named value.
 */
package com.normetro.rtsp.header;

/**
 * Ports are -1 when not set.
 */
public interface TransportHeader extends Header
{
    public String getTransportProtocol();
    public void setTransportProtocol(String transportProtocol);
    public String getProfile();
    public void setProfile(String profile);
    public String getLowerTransport();
    public void setLowerTransport(String lowerTransport);
    public String getTransportType();
    public void setTransportType(String type);
    public int getClientPortLow();
    public void setClientPortLow(int port);
    public int getClientPortHigh();
    public void setClientPortHigh(int port);
    public int getServerPortLow();
    public void setServerPortLow(int port);
    public int getServerPortHigh();
    public void setServerPortHigh(int port);
    public void setParameter(String name, Object value);
}

package com.normetro.rtsp.header;

/**
 * An RTSP header: its name and its encoded line, CRLF included.
 */
public interface Header
{
    public String getName();
    public String encode();
}

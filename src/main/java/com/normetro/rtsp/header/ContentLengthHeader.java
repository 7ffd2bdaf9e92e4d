/*
 * RTSP header that exposes the body length as an int.
 */
package com.normetro.rtsp.header;

public interface ContentLengthHeader extends Header
{
    public int getContentLength();
}

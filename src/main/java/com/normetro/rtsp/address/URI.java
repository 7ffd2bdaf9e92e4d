/*
 * Common contract for URIs: scheme, copying, RTSP check and text form.
 */
package com.normetro.rtsp.address;

public interface URI extends Cloneable
{
    public String getScheme();
    public Object clone();
    public boolean isRtspURL();
    public String toString();
}

/*
 * Shared string constants: two transport protocol names and a protocol version token.
 */
package com.normetro.rtsp.util;

public class RTSPConstants
{
    public final static String UDP = "UDP";
    public final static String TCP = "TCP";

    public final static String RTSP_VERSION_STRING = "RTSP/1.0";
}

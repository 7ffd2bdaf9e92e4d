package com.normetro.rtsp.header;

import com.normetro.rtsp.util.RTSPConstants;

/**
 * Holds the protocol version of a start line, RTSP/1.0 unless set otherwise.
 */
public class Version
{
    protected String m_rtspVersion = RTSPConstants.RTSP_VERSION_STRING;

    public void setRTSPVersion(String version)
    {
        m_rtspVersion = version;
    }
}

package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.util.Separators;

/**
 * Base of the header classes: a header encodes as "Name: body" and CRLF.
 */
public abstract class RTSPHeader implements Header {

    protected String m_name;

    protected RTSPHeader() {
    }

    protected RTSPHeader(String name) {
        m_name = name;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String encode() {
        return m_name + Separators.COLON + Separators.SP + encodeBody() + Separators.NEWLINE;
    }

    protected abstract String encodeBody();
}

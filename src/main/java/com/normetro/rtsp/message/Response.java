/*
 * A response whose start line starts as an empty StatusLine until setStatusLine replaces it. The
 * getters read whichever line is current.
 */
package com.normetro.rtsp.message;

import com.normetro.rtsp.header.impl.StatusLine;

public class Response extends Message {

    private StatusLine m_statusLine = new StatusLine();

    public int getStatusCode() {
        return m_statusLine.getStatusCode();
    }

    public String getReasonPhrase() {
        return m_statusLine.getReasonPhrase();
    }

    public void setStatusLine(StatusLine statusLine) {
        m_statusLine = statusLine;
    }

    @Override
    protected String encodeFirstLine() {
        return m_statusLine.encode();
    }
}

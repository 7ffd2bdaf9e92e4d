/*
 * RTSP Content-Length header whose length is fixed in the constructor; encodeBody writes it in
 * decimal, so a length of 42 gives the body "42".
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.ContentLengthHeader;

public class ContentLengthHeaderImpl extends RTSPHeader implements ContentLengthHeader {

    private int m_contentLength;

    public ContentLengthHeaderImpl(int contentLength) {
        super("Content-Length");
        m_contentLength = contentLength;
    }

    @Override
    public int getContentLength() {
        return m_contentLength;
    }

    @Override
    protected String encodeBody() {
        return Integer.toString(m_contentLength);
    }
}

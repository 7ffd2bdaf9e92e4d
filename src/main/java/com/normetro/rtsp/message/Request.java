/*
 * A request whose start line is a RequestLine it holds. The method and URI calls read and write
 * that line, and encoding the message begins with it.
 */
package com.normetro.rtsp.message;

import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.impl.RequestLine;

public class Request extends Message {

    private RequestLine m_requestLine = new RequestLine();

    public void setMethod(String method) {
        m_requestLine.setMethod(method);
    }

    public String getMethod() {
        return m_requestLine.getMethod();
    }

    public void setRequestURI(URIImpl uri) {
        m_requestLine.setURI(uri);
    }

    public URIImpl getRequestURI() {
        return m_requestLine.getURI();
    }

    public RequestLine getRequestLine() {
        return m_requestLine;
    }

    /**
     * Replaces the whole line, so any method or URI set earlier through this request is dropped.
     */
    public void setRequestLine(RequestLine requestLine) {
        m_requestLine = requestLine;
    }

    @Override
    protected String encodeFirstLine() {
        return m_requestLine.encode();
    }
}

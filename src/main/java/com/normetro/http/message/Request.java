/*
 * Request message whose first line is a RequestLine. Each setter forwards to the current line
 * object, so after setRequestLine it changes the object the caller passed in.
 */
package com.normetro.http.message;

import com.normetro.http.address.URIImpl;
import com.normetro.http.header.impl.RequestLine;

public class Request extends Message
{
    /**
     * Starts with an empty line at HTTP/1.0, so the setters work without setRequestLine.
     */
    private RequestLine m_requestLine = new RequestLine();

    public Request()
    {}

    protected String encodeFirstLine()
    {
        return m_requestLine.encode();
    }

    public void setRequestLine(RequestLine requestLine)
    {
        m_requestLine = requestLine;
    }

    public void setMethod(String method)
    {
        m_requestLine.setMethod(method);
    }

    public String getMethod()
    {
        return m_requestLine.getMethod();
    }

    public void setRequestURI(URIImpl uri)
    {
        m_requestLine.setURI(uri);
    }

    public void setHTTPVersion(String httpVersion)
    {
        m_requestLine.setHTTPVersion(httpVersion);
    }
}

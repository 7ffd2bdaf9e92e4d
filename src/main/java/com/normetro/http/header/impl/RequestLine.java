/*
 * Holds a request's method, URI and version and writes them as one CRLF-ended line.
 * RequestLineParser fills it from text, and Request encodes it as its first line.
 */
package com.normetro.http.header.impl;

import com.normetro.http.address.URIImpl;

/**
 * Represents the Request-Line of an HTTP Request, e.g. "GET /path HTTP/1.0".
 */
public class RequestLine
{
    private String m_method;
    private URIImpl m_uri;
    /**
     * The version stays HTTP/1.0 unless it is set. encode needs setURI to have been called first,
     * since it calls m_uri.encode().
     */
    private String m_httpVersion = "HTTP/1.0";

    public RequestLine()
    {}

    public String encode()
    {
        return m_method + " " + m_uri.encode() + " " + m_httpVersion + "\r\n";
    }

    public String getMethod()
    {
        return m_method;
    }

    public void setMethod(String method)
    {
        m_method = method;
    }

    public void setURI(URIImpl uri)
    {
        m_uri = uri;
    }

    public void setHTTPVersion(String httpVersion)
    {
        m_httpVersion = httpVersion;
    }
}

/*
 * Holds a response's version, status code and reason phrase. MessageFactory and StatusLineParser
 * fill it, and Response encodes it as its first line.
 */
package com.normetro.http.header.impl;

/**
 * Represents the Status-Line of an HTTP Response, e.g. "HTTP/1.0 200 OK".
 */
public class StatusLine
{
    private String m_httpVersion = "HTTP/1.0";
    private int m_statusCode;
    private String m_reasonPhrase;

    public StatusLine()
    {}

    public String encode()
    {
        // Code 404 with phrase "Not Found" and the default version gives "HTTP/1.0 404 Not Found"
        // followed by CRLF.
        return m_httpVersion + " " + m_statusCode + " " + m_reasonPhrase + "\r\n";
    }

    public int getStatusCode()
    {
        return m_statusCode;
    }

    public String getReasonPhrase()
    {
        return m_reasonPhrase;
    }

    public void setStatusCode(int statusCode)
    {
        m_statusCode = statusCode;
    }

    public void setReasonPhrase(String reasonPhrase)
    {
        m_reasonPhrase = reasonPhrase;
    }

    public void setHTTPVersion(String httpVersion)
    {
        m_httpVersion = httpVersion;
    }
}

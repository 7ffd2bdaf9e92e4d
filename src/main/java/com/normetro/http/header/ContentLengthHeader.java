/*
 * Content-Length header that keeps the length as an int beside the decimal text the base class
 * encodes.
 */
package com.normetro.http.header;

public class ContentLengthHeader extends Header
{
    private int m_contentLength;

    public ContentLengthHeader(int contentLength)
    {
        super("Content-Length", String.valueOf(contentLength));
        m_contentLength = contentLength;
    }

    public int getContentLength()
    {
        return m_contentLength;
    }
}

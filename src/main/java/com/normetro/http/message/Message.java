/*
 * The subclass supplies the first line through encodeFirstLine. encode writes that line, then the
 * headers in the order they were added, a blank line and the body.
 */
package com.normetro.http.message;

import com.normetro.http.header.ContentLengthHeader;
import com.normetro.http.header.Header;

import java.util.LinkedList;
import java.util.List;

/**
 * An HTTP message: its first line (in Request or Response), its headers in order and an
 * optional body.
 */
public abstract class Message
{
    protected List<Header> m_headers = new LinkedList<Header>();
    protected String m_content;

    protected abstract String encodeFirstLine();

    public void addHeader(Header header)
    {
        // Duplicate names are kept; getHeader returns whichever was added first.
        m_headers.add(header);
    }

    public void addHeader(String name, String value)
    {
        m_headers.add(new Header(name, value));
    }

    /**
     * @return the first header of that name (ignoring case), or null.
     */
    public Header getHeader(String name)
    {
        for (Header header : m_headers)
        {
            if (header.getName().equalsIgnoreCase(name))
                return header;
        }
        return null;
    }

    public ContentLengthHeader getContentLength()
    {
        Header header = getHeader("Content-Length");
        // Only a ContentLengthHeader object counts. A header added through addHeader(name, value)
        // is a plain Header, so this returns null for it.
        return (header instanceof ContentLengthHeader ? (ContentLengthHeader) header : null);
    }

    public void setMessageContent(String content)
    {
        m_content = content;
    }

    public String encode()
    {
        StringBuilder encoding = new StringBuilder(encodeFirstLine());
        for (Header header : m_headers)
            encoding.append(header.encode());
        // The blank line ending the headers is written even when there is no body.
        encoding.append("\r\n");
        // No Content-Length is computed here; a caller sending a body adds that header itself.
        if (m_content != null)
            encoding.append(m_content);
        return encoding.toString();
    }
}

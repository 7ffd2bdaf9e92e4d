/*
 * Content-Length entity header holding the body length as an int; it is 0 until setContentLength
 * is called, and getContentLength returns it unchanged.
 */
package com.normetro.mimemessage.entityheaders;

public class ContentLengthEntityHeader extends EntityHeader {

    public static final String NAME = "Content-Length";

    private int m_contentLength;

    public ContentLengthEntityHeader() {
        super(NAME);
    }

    public void setContentLength(final int contentLength) {
        this.m_contentLength = contentLength;
    }

    public int getContentLength() {
        return this.m_contentLength;
    }
}

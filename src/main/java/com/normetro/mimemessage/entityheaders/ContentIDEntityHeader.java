/*
 * Content-ID entity header that keeps the identifier passed to setID under the shared header name.
 */
package com.normetro.mimemessage.entityheaders;

public class ContentIDEntityHeader extends EntityHeader {

    public static final String NAME = "Content-ID";

    private String m_id;

    public ContentIDEntityHeader() {
        super(NAME);
    }

    public void setID(final String id) {
        this.m_id = id;
    }
}

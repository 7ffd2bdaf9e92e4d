/*
 * Content-Transfer-Encoding entity header that stores the encoding name passed to setEncoding as
 * given, without checking or normalizing it.
 */
package com.normetro.mimemessage.entityheaders;

public class ContentTransferEncodingEntityHeader extends EntityHeader {

    public static final String NAME = "Content-Transfer-Encoding";

    private String m_encoding;

    public ContentTransferEncodingEntityHeader() {
        super(NAME);
    }

    public void setEncoding(final String encoding) {
        this.m_encoding = encoding;
    }
}

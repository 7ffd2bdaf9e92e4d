/*
 * Stores the value string given at construction and returns that same string from both getValue
 * and encodeBody, so it becomes the header body unchanged.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.ExtensionHeader;

/**
 * A header kept as its name and raw value.
 */
public class ExtensionHeaderImpl extends RTSPHeader implements ExtensionHeader {

    private String m_value;

    public ExtensionHeaderImpl(String name, String value) {
        super(name);
        m_value = value;
    }

    @Override
    public String getValue() {
        return m_value;
    }

    @Override
    protected String encodeBody() {
        return m_value;
    }
}

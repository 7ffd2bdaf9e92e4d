/*
 * Holds the number of an SDP version line, defaulting to 0, and encodes it as decimal text.
 */
package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP version field (v=).
 */
public class VersionField extends SDPField {

    public static final String NAME = "v";
    private int m_version;

    public VersionField() {
        super(NAME);
        m_version = 0;
    }

    /**
     * Any integer that parseInt accepts is stored here, while setVersion rejects everything except
     * 0. Non-numeric text throws NumberFormatException.
     */
    public VersionField(String version) throws NumberFormatException {
        super(NAME);
        m_version = Integer.parseInt(version);
    }

    public void setVersion(int version) throws IllegalArgumentException {
        if (version != 0) {
            throw new IllegalArgumentException("VersionField::setVersion: invaild version: " + version);
        }
        m_version = version;
    }

    public int getVersion() {
        return m_version;
    }

    protected String encodeBody() {
        return Integer.toString(m_version);
    }
}

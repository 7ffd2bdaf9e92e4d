package com.normetro.mimemessage.entityheaders;

/**
 * Base class for MIME entity headers.
 */
public abstract class EntityHeader {

    protected String m_name;

    public EntityHeader(final String name) {
        this.m_name = name;
    }

    public String getName() {
        return this.m_name;
    }

    /**
     * Gives "Name: value", without a line end.
     */
    public String encode() {
        return this.m_name + ": " + this.encodeBody();
    }

    protected abstract String encodeBody();
}

package com.normetro.mimemessage.entityheaders;

/**
 * Base class for MIME entity headers.
 */
public abstract class EntityHeader {

    protected String m_name;

    public EntityHeader(final String name) {
        this.m_name = name;
    }
}

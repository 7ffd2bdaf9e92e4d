/*
 * Gives subclasses one NameValueList whose entries are separated by ';', exposed through
 * getParameters so callers can change it directly.
 */
package com.normetro.mimemessage.entityheaders;

import com.normetro.rtsp.util.NameValueList;

/**
 * Base class for headers that carry ";name=value" parameters after their value.
 */
public abstract class ParametersEntityHeader extends EntityHeader {

    protected NameValueList m_parameters = new NameValueList("parameters", ";");

    public ParametersEntityHeader(final String name) {
        super(name);
    }

    public NameValueList getParameters() {
        return this.m_parameters;
    }

    /**
     * Swaps in a new empty list instead of clearing the old one, so a list obtained earlier from
     * getParameters no longer belongs to this header.
     */
    public void removeParameters() {
        this.m_parameters = new NameValueList("parameters", ";");
    }
}

package com.normetro.mimemessage.entityheaders;

/**
 * A header with no dedicated class: its name and raw value.
 */
public class ExtensionEntityHeader extends EntityHeader {

    private String m_value;

    public ExtensionEntityHeader(final String name) {
        super(name);
    }

    public void setValue(final String value) {
        this.m_value = value;
    }
}

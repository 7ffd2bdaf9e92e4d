/*
 * Entity header named Content-Description that keeps the free-text description given to
 * setDescription, with no other behavior.
 */
package com.normetro.mimemessage.entityheaders;

public class ContentDescriptionEntityHeader extends EntityHeader {

    public static final String NAME = "Content-Description";

    private String m_description;

    public ContentDescriptionEntityHeader() {
        super(NAME);
    }

    public void setDescription(final String description) {
        this.m_description = description;
    }
}

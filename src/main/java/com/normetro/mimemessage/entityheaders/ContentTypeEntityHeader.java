/*
 * Content-Type entity header that keeps the media type as a separate type and subtype, each set
 * and read on its own, plus ;name=value parameters from ParametersEntityHeader.
 */
package com.normetro.mimemessage.entityheaders;

public class ContentTypeEntityHeader extends ParametersEntityHeader {

    public static final String NAME = "Content-Type";

    /**
     * Both parts are null until their setters are called.
     */
    private String m_type;
    private String m_subType;

    public ContentTypeEntityHeader() {
        super(NAME);
    }

    public void setContentType(final String type) {
        this.m_type = type;
    }

    public void setContentSubType(final String subType) {
        this.m_subType = subType;
    }

    public String getType() {
        return this.m_type;
    }

    public String getSubType() {
        return this.m_subType;
    }
}

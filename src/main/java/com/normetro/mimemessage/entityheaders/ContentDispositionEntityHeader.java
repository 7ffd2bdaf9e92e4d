/*
 * Content-Disposition entity header: the disposition type set by setDispositionType, plus the
 * ;name=value parameters inherited from ParametersEntityHeader.
 */
package com.normetro.mimemessage.entityheaders;

public class ContentDispositionEntityHeader extends ParametersEntityHeader {

    public static final String NAME = "Content-Disposition";

    private String m_dispositionType;

    public ContentDispositionEntityHeader() {
        super(NAME);
    }

    public void setDispositionType(final String dispositionType) {
        this.m_dispositionType = dispositionType;
    }
}

/*
 * Holds the free text of an SDP information line and returns it unchanged as the line body.
 */
package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP session or media information field (i=).
 */
public class InformationField extends SDPField {

    public static final String NAME = "i";
    private String m_information;

    /**
     * Until setInformation is called the body is null, which SDPField.encode renders as the text
     * "null" after "i=".
     */
    public InformationField() {
        super(NAME);

    }

    /**
     * Unlike setInformation, this constructor accepts null.
     */
    public InformationField(String information) {
        super(NAME);
        m_information = information;
    }

    public void setInformation(String information) throws IllegalArgumentException {
        if (information == null) {
            throw new IllegalArgumentException("InformationField::setInformation: null information");
        }
        m_information = information;
    }

    public String getInformation() {
        return m_information;
    }

    protected String encodeBody() {
        return m_information;
    }
}

/*
 * Holds the text of an SDP session name line and returns it unchanged as the line body.
 */
package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP session name field (s=).
 */
public class SessionNameField extends SDPField {

    public static final String NAME = "s";
    private String m_sessionName;

    public SessionNameField() {
        super(NAME);
    }

    /**
     * Stores the argument directly, so unlike setSessionName it accepts null.
     */
    public SessionNameField(String field) {
        super(NAME);
        m_sessionName = field;
    }

    public void setSessionName(String name) throws IllegalArgumentException {
        if (name == null) {
            throw new IllegalArgumentException("SessionNameField::setSessionName: null name");
        }
        m_sessionName = name;
    }

    public String getSessionName() {
        return m_sessionName;
    }

    protected String encodeBody() {
        return m_sessionName;
    }
}

/*
 * Holds an SDP line whose name is chosen by the caller and whose body is a plain value set through
 * setValue. encodeBody returns that value. When no value has been set, it instead derives one from
 * encode(): it drops every character up to and including the first '=', trims the rest and stores
 * the result.
 */
package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP extention header (x=).
 */
public class ExtensionField extends SDPField {

    private String m_value;

    public ExtensionField(String name) {
        super(name);
    }

    public void setValue(String value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("ExtensionField::setValue: null value");
        }
        m_value = value;
    }

    protected String encodeBody() {
        if (m_value == null) {
            String encodedHdr = null;
            try {
                encodedHdr = encode();
            } catch (Exception ex) {
                return null;
            }

            StringBuilder buffer = new StringBuilder(encodedHdr);
            // find the = start begining of valu
            while ((buffer.length() > 0) && (buffer.charAt(0) != '=')) {
                buffer.deleteCharAt(0);
            }
            // remove = 
            buffer.deleteCharAt(0);
            m_value = buffer.toString().trim();
        }
        return m_value;
    }
}

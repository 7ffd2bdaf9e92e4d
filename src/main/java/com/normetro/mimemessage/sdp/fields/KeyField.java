/*
 * Builds the body of an SDP key line from a method, an optional key and, for the "uri" method, a
 * URI. A raw string given to the constructor is returned as is. The first string built is stored,
 * so setters called after the first encode have no effect on the output.
 */
package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP key field (k=).
 */
public class KeyField extends SDPField {

    public static final String NAME = "k";
    private String m_field;

    private String m_method;
    private String m_key;
    private String m_uri;

    public KeyField() {
        super(NAME);
    }

    public KeyField(String field) {
        super(NAME);
        m_field = field;
    }

    public void setMethod(String method) throws IllegalArgumentException {
        if (method == null) {
            throw new IllegalArgumentException("KeyField.setMethod: null method");
        }
        m_method = method;
    }

    public String getMethod() {
        return m_method;
    }

    public void setURI(String uri) throws IllegalArgumentException {
        if (uri == null) {
            throw new IllegalArgumentException("KeyField.setURI: null URI");
        }
        m_uri = uri;
    }

    public String getURI() {
        return m_uri;
    }

    public void setKey(String key) {
        m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    protected String encodeBody() {
        if (m_field != null) {
            return m_field;
        }

        StringBuilder encoding = new StringBuilder();

        // field is encoded as k=<method>:<encryption key> or
        // k=uri:<URI> <encryption key>

        encoding.append(m_method);
        // With no key, the body is the method alone, even for "uri", so the URI is not written.
        // Example: method "clear" with key "abc" gives "clear:abc"; method "uri" with URI u and
        // key abc gives "uri:u abc".
        if (m_key != null) {
            encoding.append(":");

            // setMethod must have been called before encoding whenever a key is set, because the
            // method is compared here.
            if (m_method.equals("uri")) {
                encoding.append(m_uri).append(" ");
            }
            encoding.append(m_key);
        }

        m_field = encoding.toString();
        return m_field;
    }
}

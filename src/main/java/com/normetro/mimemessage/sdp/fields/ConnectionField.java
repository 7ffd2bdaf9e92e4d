/*
 * Builds the body of an SDP connection line from a network type, an address type and an address,
 * with the two types defaulting to "IN" and "IP4". A raw string passed to the constructor, or the
 * first string built, is kept in m_field and returned by every later encodeBody call. Setters
 * therefore only matter before the first encode.
 */
package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP connection data field (c=).
 */
public class ConnectionField extends SDPField {

    public static final String NAME = "c";
    private String m_field;

    private String m_nettype;
    private String m_addrtype;
    private String m_addr;

    public ConnectionField() {
        super(NAME);
        m_addrtype = "IP4";
        m_nettype  = "IN";
    }

    /**
     * The defaults are set here too, so the getters return "IN" and "IP4" even for a field made
     * from raw text; the raw text itself is not parsed into the fields.
     */
    public ConnectionField(String field) {
        super(NAME);
        m_field    = field;
        m_addrtype = "IP4";
        m_nettype  = "IN";
    }

    public void setNetType(String nettype) throws IllegalArgumentException {
        if (nettype == null) {
            throw new IllegalArgumentException("ConnectionField::setNetType: null nettype");
        }
        m_nettype = nettype;
    }

    public String getNetType() {
        return m_nettype;
    }

    public void setAddressType(String addrtype) throws IllegalArgumentException {
        if (addrtype == null) {
            throw new IllegalArgumentException("ConnectionField::setAddressType: null addrtype");
        }
        m_addrtype = addrtype;
    }

    public String getAddressType() {
        return m_addrtype;
    }

    public void setAddress(String addr) throws IllegalArgumentException {
        if (addr == null) {
            throw new IllegalArgumentException("ConnectionField::setAddress: null addr");
        }
        m_addr = addr;
    }

    public String getAddress() {
        return m_addr;
    }

    /**
     * The three parts are joined by single spaces, so with the defaults the body is "IN IP4 "
     * followed by the address.
     */
    protected String encodeBody() {
        if (m_field != null) {
            return m_field;
        }

        StringBuilder encoding = new StringBuilder();

        encoding.append(m_nettype).append(" ");
        encoding.append(m_addrtype).append(" ");
        encoding.append(m_addr);

        m_field = encoding.toString();
        return m_field;
    }
}

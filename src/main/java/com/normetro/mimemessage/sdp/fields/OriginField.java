/*
 * Builds the body of an SDP origin line from username, session id, session version, network type,
 * address type and address, separated by single spaces. An instance initializer defaults the
 * address type to "IP4", and each constructor defaults the network type to "IN". A missing
 * username is written as "-". A string passed to the constructor, or the first body built, is kept
 * in m_origin and returned from then on, so setters must be called before the first encode.
 */
package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP origin field (o=).
 */
public class OriginField extends SDPField {

    public static final String NAME = "o";
    /**
     * Serves both as the raw input from the string constructor and as the stored copy of the built
     * body.
     */
    private String m_origin;

    private String m_username;
    private long   m_sessionId;
    private long   m_sessionVersion;
    private String m_nettype;
    private String m_addrtype;
    private String m_addr;

    {
        m_addrtype = "IP4";
    }

    public OriginField() {
        super(NAME);
        m_nettype = "IN";
    }

    public OriginField(String origin) {
        super(NAME);
        m_nettype = "IN";
        m_origin = origin;
    }

    public void setUsername(String username)
        throws IllegalArgumentException {
        if (username == null) {
            throw new IllegalArgumentException("OriginField::setUsername: null username");
        }
        m_username = username;
    }

    public String getUsername() {
        return m_username;
    }

    public void setSessionId(long sessionId) {
        // Zero is allowed, and it is also the value used if the id is never set.
        if (sessionId < 0) {
            throw new IllegalArgumentException(
                            "OriginField::setSessionId: negative session id: " + sessionId);
        }
        m_sessionId = sessionId;
    }

    public long getSessionId() {
        return m_sessionId;
    }

    public void setSessionVersion(long sessionVersion) {
        if (sessionVersion < 0) {
            throw new IllegalArgumentException(
                            "OriginField::setSessionVersion: negative session id: " + sessionVersion);
        }
        m_sessionVersion = sessionVersion;
    }

    public long getSessionVersion() {
        return m_sessionVersion;
    }

    public void setNetType(String nettype) {
        if (nettype == null) {
            throw new IllegalArgumentException("OriginField::setNetType: null nettype");
        }
        m_nettype = nettype;
    }

    public String getNetType() {
        return m_nettype;
    }

    public void setAddressType(String addrtype) {
        if (addrtype == null) {
            throw new IllegalArgumentException("OriginField::setAddressType: null addrtype");
        }
        m_addrtype = addrtype;
    }

    public String getAddressType() {
        return m_addrtype;
    }

    public void setAddress(String addr) {
        if (addr == null) {
            throw new IllegalArgumentException("OriginField::setAddress: null addr");
        }
        m_addr = addr;
    }

    public String getAddress() {
        return m_addr;
    }

    /**
     * Example: no username, session id 1, version 2, the default types and address A give "- 1 2
     * IN IP4 A".
     */
    protected String encodeBody() {
        if (m_origin != null) {
            return m_origin;
        }

        StringBuilder encoding = new StringBuilder();

        if (m_username != null) {
            encoding.append(m_username).append(" ");
        } else {
            encoding.append("-").append(" ");
        }

        encoding.append(Long.toString(m_sessionId)).append(" ");
        encoding.append(Long.toString(m_sessionVersion)).append(" ");
        encoding.append(m_nettype).append(" ");
        encoding.append(m_addrtype).append(" ");
        encoding.append(m_addr);

        m_origin = encoding.toString();

        return m_origin;
    }
}

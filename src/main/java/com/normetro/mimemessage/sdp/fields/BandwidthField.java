/*
 * Builds the body of an SDP bandwidth line as type, colon and value, or returns a raw string given
 * at construction. The no-argument constructor defaults the type to "AS". The first encodeBody
 * call stores its result, so setters called afterwards no longer affect the output.
 */
package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP bandwidth field (b=).
 */
public class BandwidthField extends SDPField {

    public static final String NAME = "b";
    private String m_field;

    private String m_bwType;
    private int    m_bandwidth;

    public BandwidthField() {
        super(NAME);
        m_bwType = "AS";
    }

    /**
     * m_bwType stays null here, so getType returns null unless setType is called.
     */
    public BandwidthField(String field) {
        super(NAME);
        m_field = field;
    }

    public void setType(String type) throws IllegalArgumentException {
        if (type == null) {
            throw new IllegalArgumentException("BandwidthField::setType: null type");
        }
        m_bwType = type;
    }

    public String getType() {
        return m_bwType;
    }

    public void setBandwidth(int bandwidth) throws IllegalArgumentException {
        if (bandwidth < 0) {
            throw new IllegalArgumentException(
                            "BandwidthField::setBandwidth: negative bandwidth: " + bandwidth);
        }
        m_bandwidth = bandwidth;
    }

    public int getBandwidth() {
        return m_bandwidth;
    }

    /**
     * Example: type "AS" with bandwidth 64 gives "AS:64". The bandwidth defaults to 0 if it was
     * never set.
     */
    protected String encodeBody() {
        if (m_field != null) {
            return m_field;
        }

        StringBuilder encoding = new StringBuilder();

        encoding.append(m_bwType).append(":").append(Integer.toString(m_bandwidth));

        m_field = encoding.toString();
        return m_field;
    }
}

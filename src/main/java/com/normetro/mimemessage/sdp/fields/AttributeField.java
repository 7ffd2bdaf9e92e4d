/*
 * Models one SDP attribute line in one of three forms: a raw string, a name with a plain text
 * value, or a name with a structured AttrValue. encodeBody, reached through SDPField.encode,
 * returns the raw string if one was given. Otherwise it joins the name and the value with a colon
 * and stores the result, so setter calls made after the first encode no longer change the output.
 * The nested AttrValue classes are inner (non-static) classes, so each one must be created through
 * an existing AttributeField instance, and each renders its own value text through encode().
 */
package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP attribute field (a=).
 */
public class AttributeField extends SDPField {

    public static final String NAME = "a";
    /**
     * Holds either the raw attribute text from the one-argument constructor or the output of the
     * first encodeBody call; once set, it is returned unchanged by every later encode.
     */
    private String m_field;

    public static final String ATTR_RTPMAP     = "rtpmap";
    public static final String ATTR_PTIME      = "ptime";
    public static final String ATTR_RECVONLY   = "recvonly";
    public static final String ATTR_SENDONLY   = "sendonly";
    public static final String ATTR_SENDRECV   = "sendrecv";
    public static final String ATTR_RECVSSRC   = "recvssrc";
    public static final String ATTR_TYPE       = "type";
    public static final String ATTR_FMTP       = "fmtp";
    public static final String ATTR_CONTROL    = "control";
    public static final String ATTR_FRAMERATE  = "framerate";
    public static final String ATTR_X_FRAMERATE = "x-framerate";

    private String    m_attrField;
    private String    m_attrValue;
    /**
     * Read only when m_attrValue is null, because a plain text value takes precedence over this
     * structured one.
     */
    private AttrValue m_attrParsedValue;

    public AttributeField() {
        super(NAME);
    }

    public AttributeField(String field) {
        super(NAME);
        m_field = field;
    }

    public void setAttributeField(String attrField) throws IllegalArgumentException {
        if (attrField == null) {
            throw new IllegalArgumentException("AttributeField::setAttributeField: null attrField");
        }
        m_attrField = attrField;
    }

    public String getAttributeField() {
        return m_attrField;
    }

    public void setAttributeValue(String attrValue) throws IllegalArgumentException {
        if (attrValue == null) {
            throw new IllegalArgumentException("AttributeField::setAttributeValue: null attrValue");
        }
        m_attrValue = attrValue;
    }

    public String getAttributeValue() {
        return m_attrValue;
    }

    public void setParsedAttributeValue(AttrValue attrValue) throws IllegalArgumentException {
        if (attrValue == null) {
            throw new IllegalArgumentException("AttributeField::setParsedAttributeValue: null attrValue");
        }
        m_attrParsedValue = attrValue;
    }

    public AttrValue getParsedAttributeValue() {
        return m_attrParsedValue;
    }

    /**
     * Example: name "ptime" with a parsed AttrValuePTime(20) and no text value gives "ptime:20".
     * With neither value set, the result is just the name. Whatever is built is stored in m_field.
     */
    protected String encodeBody() {
        if (m_field != null) {
            return m_field;
        }

        StringBuilder encoding = new StringBuilder();

        encoding.append(m_attrField);

        if (m_attrValue != null) {
            encoding.append(":").append(m_attrValue);
        } else if (m_attrParsedValue != null) {
            encoding.append(":").append(m_attrParsedValue.encode());
        }

        m_field = encoding.toString();
        return m_field;
    }

    /**
     * Base for typed attribute values. Because it is an inner class, a subclass is created as
     * field.new AttrValuePTime(20), and the instance keeps a reference to that field.
     */
    public abstract class AttrValue {
        public abstract String encode();
    }

    public class AttrValueRTPMap extends AttrValue {

        private int m_payloadType;
        private String m_codec;
        private int m_clockRate;
        private String m_parameters;

        public AttrValueRTPMap(int payloadType, String codec, int clockRate,
                               String encodingParameters) {
            super();
            m_payloadType = payloadType;
            m_codec       = codec;
            m_clockRate   = clockRate;
            m_parameters  = encodingParameters;
        }

        public int getPayloadType() {
            return m_payloadType;
        }

        public String getCodec() {
            return m_codec;
        }

        public int getClockRate() {
            return m_clockRate;
        }

        public String getParameters() {
            return m_parameters;
        }

        /**
         * Example: payload type 0, codec "PCMU", clock rate 8000 and no parameters give "0
         * PCMU/8000". Parameters of "2" would append "/2".
         */
        public String encode() {
            StringBuilder encoding = new StringBuilder();

            encoding.append(Integer.toString(m_payloadType)).append(" ");
            encoding.append(m_codec).append("/").append(Integer.toString(m_clockRate));

            if (m_parameters != null) {
                encoding.append("/").append(m_parameters);
            }

            return encoding.toString();
        }
    }

    public class AttrValuePTime extends AttrValue {

        private int m_ptime;

        public AttrValuePTime(int ptime) {
            super();
            m_ptime = ptime;
        }

        public int getPTime() {
            return m_ptime;
        }

        public String encode() {
            return Integer.toString(m_ptime);
        }
    }

    public class AttrValueRecvOnly extends AttrValue {

        public AttrValueRecvOnly() {
            super();
        }

        /**
         * Returns an empty value text; the same holds for the send-only and send-receive classes
         * below.
         */
        public String encode() {
            return "";
        }
    }

    public class AttrValueSendOnly extends AttrValue {

        public AttrValueSendOnly() {
            super();
        }

        public String encode() {
            return "";
        }
    }

    public class AttrValueSendRecv extends AttrValue {

        public AttrValueSendRecv() {
            super();
        }

        public String encode() {
            return "";
        }
    }

    public class AttrValueRecvSSRC extends AttrValue {

        private int m_ssrc;

        public AttrValueRecvSSRC(int ssrc) {
            super();
            m_ssrc = ssrc;
        }

        public int getSSRC() {
            return m_ssrc;
        }

        /**
         * Written as unsigned hexadecimal with no prefix, so 255 gives "ff" and -1 gives
         * "ffffffff".
         */
        public String encode() {
            return Integer.toHexString(m_ssrc);
        }
    }

    public class AttrValueType extends AttrValue {

        private String m_type;

        public AttrValueType(String type) {
            super();
            m_type = type;
        }

        public String getType() {
            return m_type;
        }

        public String encode() {
            return m_type;
        }
    }

    public class AttrValueFMTP extends AttrValue {

        private int    m_format;
        private String m_parameters;

        public AttrValueFMTP(int format, String parameters) {
            super();
            m_format = format;
            m_parameters = parameters;
        }

        public int getFormat() {
            return m_format;
        }

        public String getParameters() {
            return m_parameters;
        }

        /**
         * Example: format 97 with parameters "mode=30" gives "97 mode=30". Exactly one space
         * separates the format from the parameters.
         */
        public String encode() {
            StringBuilder encoding = new StringBuilder();

            encoding.append(Integer.toString(m_format)).append(" ").append(m_parameters);

            return encoding.toString();
        }
    }

    public class AttrValueExtension extends AttrValue {

        private String m_attrValue;

        public AttrValueExtension(String attrValue) {
            super();
            m_attrValue = attrValue;
        }

        public String getValue() {
            return m_attrValue;
        }

        public String encode() {
            return m_attrValue;
        }
    }
}

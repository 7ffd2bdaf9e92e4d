/*
 * Builds the body of an SDP time line from non-negative start and stop values, or returns a raw
 * string given at construction. Both values default to 0, so a field with no setter calls encodes
 * as "0 0".
 */
package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP time field (t=).
 */
public class TimeField extends SDPField {

    public static final String NAME = "t";
    private String m_field;

    private long m_startTime;
    private long m_stopTime;

    public TimeField() {
        super(NAME);
    }

    public TimeField(String field) {
        super(NAME);
        m_field = field;
    }

    public void setStartTime(long start) throws IllegalArgumentException {
        if (start < 0) {
            throw new IllegalArgumentException("TimeField::setStartTime: negative start time: " + start);
        }
        m_startTime = start;
    }

    public long getStartTime() {
        return m_startTime;
    }

    public void setStopTime(long stop) throws IllegalArgumentException {
        if (stop < 0) {
            throw new IllegalArgumentException("TimeField::setStopTime: negative stop time: " + stop);
        }
        m_stopTime = stop;
    }

    public long getStopTime() {
        return m_stopTime;
    }

    /**
     * Example: start 10 and stop 20 give "10 20". A raw string from the constructor takes
     * precedence.
     */
    protected String encodeBody() {
        if (m_field != null) {
            return m_field;
        }

        StringBuilder encoding = new StringBuilder();

        encoding.append(Long.toString(m_startTime)).append(" ");
        encoding.append(Long.toString(m_stopTime));

        // The built text is not stored in m_field, so each call reflects the current start and
        // stop values, unlike the stored bodies of the other field classes.
        return encoding.toString();
    }
}

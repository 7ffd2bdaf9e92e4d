package com.normetro.mimemessage.sdp.fields;

/**
 * Concrete class for an SDP time field (t=).
 */
public class TimeField extends SDPField {

    public static final String NAME = "t";
    private String m_field;

    /**
     * Both times default to 0, and the setters reject negative values. With no setter calls the
     * body is "0 0".
     */
    private int m_startTime;
    private int m_stopTime;

    public TimeField() {
        super(NAME);
    }

    public TimeField(String field) {
        super(NAME);
        m_field = field;
    }

    public void setStartTime(int start) throws IllegalArgumentException {
        if (start < 0) {
            throw new IllegalArgumentException("TimeField::setStartTime: negative start time: " + start);
        }
        m_startTime = start;
    }

    public int getStartTime() {
        return m_startTime;
    }

    public void setStopTime(int stop) throws IllegalArgumentException {
        if (stop < 0) {
            throw new IllegalArgumentException("TimeField::setStopTime: negative stop time: " + stop);
        }
        m_stopTime = stop;
    }

    public int getStopTime() {
        return m_stopTime;
    }

    /**
     * Example: start 10 and stop 20 give "10 20". A raw string from the constructor takes
     * precedence, and the first built result is cached.
     */
    protected String encodeBody() {
        if (m_field != null) {
            return m_field;
        }

        StringBuilder encoding = new StringBuilder();

        encoding.append(Integer.toString(m_startTime)).append(" ");
        encoding.append(Integer.toString(m_stopTime));

        m_field = encoding.toString();
        return m_field;
    }
}

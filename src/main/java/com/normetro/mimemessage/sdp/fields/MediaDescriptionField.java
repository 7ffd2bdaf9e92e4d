/*
 * Builds the body of an SDP media line from a media type, a port, a port count, a transport
 * protocol and an ordered list of format strings. Both constructors default to one port, "RTP/AVP"
 * and "audio", with an empty format list. The string constructor also keeps its argument as the
 * body, and encodeBody returns that in preference to the fields. Formats are written in insertion
 * order, and duplicates are kept. Once encodeBody has stored a body in m_field, later setter or
 * addFormat calls no longer reach the output.
 */
package com.normetro.mimemessage.sdp.fields;

import java.util.LinkedList;
import java.util.List;

/**
 * Concrete class for an SDP media description field (m=).
 */
public class MediaDescriptionField extends SDPField {

    public static final String NAME = "m";
    private String m_field;

    private String       m_media;
    private int          m_port;
    private int          m_portCount;
    private String       m_protocol;
    /**
     * Kept as strings so that numeric payload types and other format tokens share one list, in the
     * order addFormat was called.
     */
    private List<String> m_fmt;

    public MediaDescriptionField() {
        super(NAME);
        m_portCount = 1;
        m_protocol  = "RTP/AVP";
        m_media     = "audio";
        m_fmt       = new LinkedList<>();
    }

    /**
     * The raw text is not parsed, so the getters still return the defaults.
     */
    public MediaDescriptionField(String field) {
        super(NAME);
        m_field     = field;
        m_portCount = 1;
        m_protocol  = "RTP/AVP";
        m_media     = "audio";
        m_fmt       = new LinkedList<>();
    }

    public void setMedia(String media) throws IllegalArgumentException {
        if (media == null) {
            throw new IllegalArgumentException("MediaDescriptionField::setMedia: null media");
        }
        m_media = media;
    }

    public String getMedia() {
        return m_media;
    }

    public void setPort(int port) throws IllegalArgumentException {
        if (port < 0) {
            throw new IllegalArgumentException(
                            "MediaDescriptionField::setPort: negative port: " + port);
        }

        m_port = port;
    }

    public int getPort() {
        return m_port;
    }

    /**
     * Zero is accepted. Because encodeBody writes the count only when it exceeds one, counts of 0
     * and 1 both produce a bare port.
     */
    public void setPortCount(int portCount) throws IllegalArgumentException {
        if (portCount < 0) {
            throw new IllegalArgumentException(
                            "MediaDescriptionField::setPortCount: negative port count: "
                                            + portCount);
        }
        m_portCount = portCount;
    }

    public int getPortCount() {
        return m_portCount;
    }

    public void setProtocol(String protocol) throws IllegalArgumentException {
        if (protocol == null) {
            throw new IllegalArgumentException(
                            "MediaDescriptionField::setProtocol: null protocol");
        }
        m_protocol = protocol;
    }

    public String getProtocol() {
        return m_protocol;
    }

    public void addFormat(String format) throws IllegalArgumentException {
        if (format == null) {
            throw new IllegalArgumentException(
                            "MediaDescriptionField::addFormat: null format");
        }
        m_fmt.add(format);
    }

    public void addFormat(int format) throws IllegalArgumentException {
        // Stores the decimal text, so addFormat(8) and addFormat("8") produce the same entry.
        m_fmt.add("" + format);
    }

    /**
     * Returns the internal list itself, so additions or removals a caller makes through it show up
     * in getFormatCount and in the body if the first encode has not yet happened.
     */
    public List<String> getFormats() {
        return m_fmt;
    }

    /**
     * Only the upper bound is checked here; a negative index fails inside LinkedList.get with
     * IndexOutOfBoundsException.
     */
    public String getFormat(int index) {
        if (index >= m_fmt.size()) {
            throw new IllegalArgumentException(
                            "MediaDescriptionField::getFormat: invalid index :" + index + " size: " + m_fmt.size());
        }

        return m_fmt.get(index);
    }

    public int getFormatCount() {
        return m_fmt.size();
    }

    /**
     * Example: media "audio", port 49170, count 2, protocol "RTP/AVP" and formats 0 and 8 give
     * "audio 49170/2 RTP/AVP 0 8". With no formats the line ends at the protocol. The result is
     * cached.
     */
    protected String encodeBody() {
        if (m_field != null) {
            return m_field;
        }

        StringBuilder encoding = new StringBuilder();

        encoding.append(m_media).append(" ");
        encoding.append(Integer.toString(m_port));
        if (m_portCount > 1) {
            encoding.append('/').append(Integer.toString(m_portCount));
        }
        encoding.append(" ").append(m_protocol);

        for (String fmt : m_fmt) {
            encoding.append(" ");
            encoding.append(fmt);
        }

        m_field = encoding.toString();
        return m_field;
    }
}

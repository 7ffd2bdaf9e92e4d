package com.normetro.rtsp.message;

import com.normetro.mimemessage.SDPMessage;
import com.normetro.mimemessage.entityheaders.ContentTypeEntityHeader;
import com.normetro.mimemessage.entityheadersparser.EntityHeaderParser;
import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.ExtensionHeader;
import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.ContentLengthHeaderImpl;
import com.normetro.rtsp.header.impl.ExtensionHeaderImpl;
import com.normetro.rtsp.header.impl.ExtensionHeaderList;
import com.normetro.rtsp.header.impl.RTSPHeaderList;
import com.normetro.rtsp.util.Separators;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start line, headers and body shared by requests and responses. Headers are kept in the
 * order first added, one entry per name (matched ignoring case). Extension headers of a name are
 * gathered in an ExtensionHeaderList, and lists of the same name are joined.
 */
public abstract class Message {

    private Map<String, Header> m_headers = new LinkedHashMap<String, Header>();
    private String m_content;

    protected abstract String encodeFirstLine();

    public void addHeader(Header header) {
        String key = header.getName().toLowerCase();
        Header old = m_headers.get(key);
        if (header instanceof ExtensionHeader) {
            ExtensionHeaderList list = (old instanceof ExtensionHeaderList)
                    ? (ExtensionHeaderList) old : new ExtensionHeaderList(header.getName());
            list.add(header);
            header = list;
        } else if (old instanceof RTSPHeaderList && header instanceof RTSPHeaderList) {
            ((RTSPHeaderList) old).concatenate((RTSPHeaderList) header, false);
            return;
        }
        m_headers.put(key, header);
    }

    public void addHeader(String name, String value) {
        addHeader(new ExtensionHeaderImpl(name, value));
    }

    /**
     * Null when the message has no header of that name.
     */
    public Header getHeader(String name) {
        return m_headers.get(name.toLowerCase());
    }

    public ContentLengthHeader getContentLength() {
        return (ContentLengthHeader) getHeader("Content-Length");
    }

    public void setMessageContent(String content) {
        m_content = content;
    }

    /**
     * Sets the body and writes its Content-Type and Content-Length (in UTF-8 bytes) headers.
     */
    public void setContent(SDPMessage sdp, Header contentType) {
        m_content = sdp.encode();
        addHeader(contentType);
        addHeader(new ContentLengthHeaderImpl(m_content.getBytes(StandardCharsets.UTF_8).length));
    }

    /**
     * The body as an SDPMessage when its Content-Type is application/sdp, else the body text;
     * null without a body.
     */
    public Object getMIMEContent() throws ParseException {
        Header type = getHeader("Content-Type");
        if (m_content != null && type != null) {
            ContentTypeEntityHeader contentType =
                    (ContentTypeEntityHeader) EntityHeaderParser.parseEntityHeader(type.encode());
            if (contentType.getType().equalsIgnoreCase("application")
                    && contentType.getSubType().equalsIgnoreCase("sdp")) {
                return SDPMessage.parse(m_content);
            }
        }
        return m_content;
    }

    public String encode() {
        StringBuilder encoding = new StringBuilder(encodeFirstLine());
        for (Header header : m_headers.values()) {
            encoding.append(header.encode());
        }
        encoding.append(Separators.NEWLINE);
        if (m_content != null) {
            encoding.append(m_content);
        }
        return encoding.toString();
    }
}

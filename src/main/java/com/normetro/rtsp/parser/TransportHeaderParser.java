/*
 * After matching the Transport name and colon, each pass builds one transport element. It reads
 * the protocol, '/', the profile, an optional '/lower' part and the parameters, then lifts a
 * valueless unicast or multicast parameter into the transport type. The element then finishes its
 * own parsing and joins the list, and a comma starts the next spec.
 */
package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.TransportHeaderImpl;
import com.normetro.rtsp.header.impl.TransportHeaderList;

import java.text.ParseException;

/**
 * Parses the comma separated transport specs "protocol/profile[/lower];parameters" of a Transport
 * header into a TransportHeaderList.
 */
public class TransportHeaderParser extends ParametersParser {

    public TransportHeaderParser(String header) {
        super(header);
    }

    @Override
    public Header parse() throws ParseException {
        headerName(2102);
        TransportHeaderList list = new TransportHeaderList();
        while (true) {
            TransportHeaderImpl transport = new TransportHeaderImpl();
            transport.setTransportProtocol(m_lexer.match(Lexer.ID).getTokenValue());
            m_lexer.match('/');
            transport.setProfile(m_lexer.match(Lexer.ID).getTokenValue());
            // Only a '/' directly after the profile, with no whitespace before it, marks a lower
            // transport.
            if (m_lexer.lookAhead(0) == '/') {
                m_lexer.consume(1);
                transport.setLowerTransport(m_lexer.match(Lexer.ID).getTokenValue());
            }
            parseParameters(transport);
            // unicast or multicast is read as a parameter without a value
            for (String type : new String[] { "unicast", "multicast" }) {
                // For "RTP/AVP;unicast;client_port=8000-8001", unicast is held as "", which is not
                // null, so it becomes the type and client_port stays a parameter. If both are
                // present, multicast is set last and wins.
                if (transport.getParameter(type) != null) {
                    transport.setTransportType(type);
                    transport.removeParameter(type);
                }
            }
            transport.internalParse();
            list.add(transport);
            // parseParameters has already skipped trailing whitespace, so a comma here begins the
            // next spec. Whitespace after the comma is skipped before reading its protocol.
            if (m_lexer.lookAhead(0) != ',') {
                break;
            }
            m_lexer.consume(1);
            m_lexer.SPorHT();
        }
        m_lexer.trailingWS();
        return list;
    }
}

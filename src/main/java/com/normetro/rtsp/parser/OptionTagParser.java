/*
 * Reads the header name and colon, then loops over the tags. Each tag becomes its own Require or
 * Unsupported element, added to one list of the same kind. The loop ends at the first tag not
 * followed by a comma.
 */
package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.OptionTagImpl;
import com.normetro.rtsp.header.impl.RTSPHeaderList;
import com.normetro.rtsp.header.impl.RequireHeaderImpl;
import com.normetro.rtsp.header.impl.RequireHeaderList;
import com.normetro.rtsp.header.impl.UnsupportedHeaderImpl;
import com.normetro.rtsp.header.impl.UnsupportedHeaderList;

import java.text.ParseException;

/**
 * Parses the comma separated option tags of a Require or Unsupported header into its list.
 */
public class OptionTagParser extends HeaderParser {

    public OptionTagParser(String header) {
        super(header);
    }

    @Override
    public Header parse() throws ParseException {
        // Any name other than Require, matched ignoring case, is treated as Unsupported.
        boolean require = m_lexer.match(Lexer.ID).getTokenValue().equalsIgnoreCase("Require");
        m_lexer.SPorHT();
        m_lexer.match(':');
        RTSPHeaderList list = require ? new RequireHeaderList() : new UnsupportedHeaderList();
        while (true) {
            m_lexer.SPorHT();
            OptionTagImpl optionTag = require ? new RequireHeaderImpl() : new UnsupportedHeaderImpl();
            optionTag.setOptionTag(m_lexer.match(Lexer.ID).getTokenValue());
            list.add(optionTag);
            m_lexer.SPorHT();
            // For example "Require: a, b" gives a RequireHeaderList with two elements, a and b;
            // after b there is no comma, so the loop stops.
            if (m_lexer.lookAhead(0) != ',') {
                break;
            }
            m_lexer.consume(1);
        }
        m_lexer.trailingWS();
        return list;
    }
}

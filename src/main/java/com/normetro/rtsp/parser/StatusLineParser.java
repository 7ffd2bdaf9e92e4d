/*
 * Splits a status line into the version text up to the first space, a numeric code, and the
 * trimmed rest of the line as the reason phrase.
 */
package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.impl.StatusLine;

import java.text.ParseException;

/**
 * Parses "RTSP/1.0 code reason".
 */
public class StatusLineParser {

    private Lexer m_lexer;

    public StatusLineParser(String statusLine) {
        m_lexer = new Lexer("rtsp_statusLineLexer", statusLine);
    }

    public StatusLine parse() throws ParseException {
        StatusLine statusLine = new StatusLine();
        statusLine.setRTSPVersion(m_lexer.getString(' '));
        m_lexer.SPorHT();
        // Integer.parseInt throws NumberFormatException, not ParseException, when the digits read
        // do not fit in an int.
        statusLine.setStatusCode(Integer.parseInt(m_lexer.number()));
        m_lexer.SPorHT();
        statusLine.setReasonPhrase(m_lexer.getLine().trim());
        return statusLine;
    }
}

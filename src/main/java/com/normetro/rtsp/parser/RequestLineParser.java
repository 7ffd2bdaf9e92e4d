/*
 * Splits a request line in a fixed order: the method token, then the URI text up to the next
 * space, then the trimmed rest as the RTSP version.
 */
package com.normetro.rtsp.parser;

import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.impl.RequestLine;

import java.text.ParseException;

/**
 * Parses "METHOD uri RTSP/1.0".
 */
public class RequestLineParser {

    private Lexer m_lexer;

    public RequestLineParser(String requestLine) {
        m_lexer = new Lexer("rtsp_requestLineLexer", requestLine);
    }

    public RequestLine parse() throws ParseException {
        String method = m_lexer.match(Lexer.ID).getTokenValue();
        m_lexer.SPorHT();
        // The URI is taken as a raw string up to the space rather than as a lexer token.
        URIImpl uri = new URIImpl(m_lexer.getString(' '));
        m_lexer.SPorHT();
        RequestLine requestLine = new RequestLine(uri, method);
        requestLine.setRTSPVersion(m_lexer.getLine().trim());
        return requestLine;
    }
}

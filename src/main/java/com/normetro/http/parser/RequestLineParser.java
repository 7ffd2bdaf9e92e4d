/*
 * Cuts a request line at spaces with the shared Lexer and fills a RequestLine from the three
 * parts.
 */
package com.normetro.http.parser;

import com.normetro.http.address.URIImpl;
import com.normetro.http.header.impl.RequestLine;

import java.text.ParseException;

/**
 * Parses "Method Request-URI HTTP-Version CRLF".
 */
public class RequestLineParser
{
    private Lexer m_lexer;

    public RequestLineParser(String requestLine)
    {
        m_lexer = new Lexer("method_keywordLexer", requestLine);
    }

    public RequestLine parse() throws ParseException
    {
        RequestLine requestLine = new RequestLine();
        // getString throws ParseException when no space follows, e.g. for "GET" alone. "GET /a
        // HTTP/1.0" gives GET, /a and HTTP/1.0, and SPorHT skips any extra blanks.
        requestLine.setMethod(m_lexer.getString(' '));
        m_lexer.SPorHT();
        requestLine.setURI(new URIImpl(m_lexer.getString(' ')));
        m_lexer.SPorHT();
        requestLine.setHTTPVersion(m_lexer.getLine().trim());
        return requestLine;
    }
}

/*
 * Fills a StatusLine from one line of text read with the shared Lexer.
 */
package com.normetro.http.parser;

import com.normetro.http.header.impl.StatusLine;

import java.text.ParseException;

/**
 * Parses "HTTP-Version Status-Code Reason-Phrase CRLF".
 */
public class StatusLineParser
{
    private Lexer m_lexer;

    public StatusLineParser(String statusLine)
    {
        m_lexer = new Lexer("status_lineLexer", statusLine);
    }

    public StatusLine parse() throws ParseException
    {
        StatusLine statusLine = new StatusLine();
        statusLine.setHTTPVersion(m_lexer.getString(' '));
        m_lexer.SPorHT();
        // number reads only digits, so "HTTP/1.0 abc OK" throws ParseException. A code too long
        // for an int throws NumberFormatException from parseInt instead.
        statusLine.setStatusCode(Integer.parseInt(m_lexer.number()));
        m_lexer.SPorHT();
        // The phrase runs to the end of the line, so "Not Found" is kept whole.
        statusLine.setReasonPhrase(m_lexer.getLine().trim());
        return statusLine;
    }
}

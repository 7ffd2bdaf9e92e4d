package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.ExtensionHeaderImpl;

import java.text.ParseException;

/**
 * Base parser. It is also the parser for header names with no dedicated parser, and then yields
 * an extension header holding the trimmed value.
 */
public class HeaderParser {

    protected Lexer m_lexer;

    public HeaderParser(Lexer lexer) {
        m_lexer = lexer;
    }

    public HeaderParser(String header) {
        m_lexer = new Lexer("rtsp_headerLexer", header);
    }

    public Header parse() throws ParseException {
        String name = m_lexer.getNextToken(':').trim();
        m_lexer.consume(1);
        String value = m_lexer.getLine().trim();
        return new ExtensionHeaderImpl(name, value);
    }

    /**
     * Expects the given header-name token, then ':' with optional whitespace on either side.
     */
    protected void headerName(int tok) throws ParseException {
        m_lexer.match(tok);
        m_lexer.SPorHT();
        m_lexer.match(':');
        m_lexer.SPorHT();
    }
}

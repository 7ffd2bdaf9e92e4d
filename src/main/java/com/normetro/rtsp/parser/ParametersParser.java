package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.impl.ParametersHeaderImpl;
import com.normetro.rtsp.util.QuotedObject;

import java.text.ParseException;

public class ParametersParser extends HeaderParser {

    public ParametersParser(String header) {
        super(header);
    }

    /**
     * Reads zero or more "; name[=value]" pairs, stopping at the first other character. A name
     * without a value is held with "", a quoted value as a QuotedObject.
     */
    protected void parseParameters(ParametersHeaderImpl header) throws ParseException {
        m_lexer.SPorHT();
        while (m_lexer.lookAhead(0) == ';') {
            m_lexer.consume(1);
            m_lexer.SPorHT();
            String name = m_lexer.match(Lexer.ID).getTokenValue();
            Object value = "";
            m_lexer.SPorHT();
            if (m_lexer.lookAhead(0) == '=') {
                m_lexer.consume(1);
                m_lexer.SPorHT();
                if (m_lexer.lookAhead(0) == '"') {
                    value = new QuotedObject(m_lexer.quotedString());
                } else {
                    value = m_lexer.match(Lexer.ID).getTokenValue();
                }
            }
            header.setParameter(name, value);
            m_lexer.SPorHT();
        }
    }
}

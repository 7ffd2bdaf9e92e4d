package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.SessionHeaderImpl;

import java.text.ParseException;

/**
 * Parses "Session: id[;timeout=n]".
 */
public class SessionHeaderParser extends ParametersParser {

    public SessionHeaderParser(String header) {
        super(header);
    }

    @Override
    public Header parse() throws ParseException {
        headerName(2103);
        SessionHeaderImpl session = new SessionHeaderImpl();
        // the id runs to ';' or the end of the line, as it may hold '$', which is no token char
        session.setSessionId(m_lexer.getNextToken(';').trim());
        parseParameters(session);
        m_lexer.trailingWS();
        return session;
    }
}

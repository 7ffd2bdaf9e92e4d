package com.normetro.rtsp.parser;

import java.text.ParseException;

public class ParserFactory {

    /**
     * Returns the parser for the header name of the line, matched ignoring case, and the generic
     * HeaderParser for other names. Throws ParseException when the line yields no name or value.
     */
    public static HeaderParser createParser(String line) throws ParseException {
        String name = Lexer.getHeaderName(line);
        if (name == null || Lexer.getHeaderValue(line) == null) {
            throw new ParseException("ParserFactory.createParser: no header name or value: " + line, 0);
        }
        switch (name.toLowerCase()) {
            case "user-agent": return new UserAgentHeaderParser(line);
            case "transport": return new TransportHeaderParser(line);
            case "session": return new SessionHeaderParser(line);
            case "content-length": return new ContentLengthHeaderParser(line);
            case "require":
            case "unsupported": return new OptionTagParser(line);
            default: return new HeaderParser(line);
        }
    }
}

/*
 * Parses a Content-Length line by passing the lexer's line to the MIME entity header parser, then
 * copying the length it found into an RTSP Content-Length header.
 */
package com.normetro.rtsp.parser;

import com.normetro.mimemessage.entityheaders.ContentLengthEntityHeader;
import com.normetro.mimemessage.entityheadersparser.EntityHeaderParser;
import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.ContentLengthHeaderImpl;

import java.text.ParseException;

/**
 * Hands the line to the entity header parser.
 */
public class ContentLengthHeaderParser extends HeaderParser {

    public ContentLengthHeaderParser(String header) {
        super(header);
    }

    @Override
    public Header parse() throws ParseException {
        // If the entity parser returns a header of another type, this cast throws
        // ClassCastException rather than ParseException.
        ContentLengthEntityHeader contentLength =
                (ContentLengthEntityHeader) EntityHeaderParser.parseEntityHeader(m_lexer.getLine());
        return new ContentLengthHeaderImpl(contentLength.getContentLength());
    }
}

/*
 * Parses a Content-Length line into a ContentLengthEntityHeader that holds the decimal value as an
 * int.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ContentLengthEntityHeader;
import com.normetro.mimemessage.entityheaders.EntityHeader;

import java.text.ParseException;

public class ContentLengthEntityHeaderParser extends EntityHeaderParser {

    public ContentLengthEntityHeaderParser(final Lexer lexer) {
        super(lexer);
    }

    public ContentLengthEntityHeaderParser(final String header) {
        super(header);
    }

    public EntityHeader parse() throws ParseException {
        ContentLengthEntityHeader contentLength = new ContentLengthEntityHeader();
        this.headerName(2053);
        String number = this.m_lexer.number();
        try {
            // Digits beyond the int range, such as 3000000000, make parseInt throw. That error is
            // rethrown as a ParseException with error offset 0, so callers see only one exception
            // type.
            contentLength.setContentLength(Integer.parseInt(number));
        } catch (NumberFormatException ex) {
            throw new ParseException("ContentLengthEntityHeaderParser::parse: " + ex.getMessage(), 0);
        }
        this.m_lexer.trailingWS();
        return contentLength;
    }
}

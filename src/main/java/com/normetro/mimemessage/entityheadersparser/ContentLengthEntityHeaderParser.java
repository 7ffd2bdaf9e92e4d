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
        // Integer.parseInt throws NumberFormatException, not ParseException, for digits past
        // Integer.MAX_VALUE such as 2147483648.
        contentLength.setContentLength(Integer.parseInt(number));
        this.m_lexer.trailingWS();
        return contentLength;
    }
}

/*
 * Parses a Content-Description header line into a ContentDescriptionEntityHeader. The description
 * is the raw text after the colon, read by the lexer up to a carriage return.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ContentDescriptionEntityHeader;
import com.normetro.mimemessage.entityheaders.EntityHeader;

import java.text.ParseException;

public class ContentDescriptionEntityHeaderParser extends EntityHeaderParser {

    public ContentDescriptionEntityHeaderParser(final Lexer lexer) {
        super(lexer);
    }

    public ContentDescriptionEntityHeaderParser(final String header) {
        super(header);
    }

    public EntityHeader parse() throws ParseException {
        this.headerName(2057);
        ContentDescriptionEntityHeader cd = new ContentDescriptionEntityHeader();
        // The text is not split into tokens here. Whatever getString yields for the
        // carriage-return delimiter is stored as it is.
        String description = this.m_lexer.getString('\r');
        cd.setDescription(description);
        this.m_lexer.trailingWS();
        return cd;
    }
}

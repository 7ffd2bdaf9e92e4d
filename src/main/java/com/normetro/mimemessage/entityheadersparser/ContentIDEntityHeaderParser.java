/*
 * Parses a Content-ID line whose value must start with '<', and keeps the bracketed form in the
 * stored ID.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ContentIDEntityHeader;
import com.normetro.mimemessage.entityheaders.EntityHeader;

import java.text.ParseException;

public class ContentIDEntityHeaderParser extends EntityHeaderParser {

    public ContentIDEntityHeaderParser(final Lexer lexer) {
        super(lexer);
    }

    public ContentIDEntityHeaderParser(final String header) {
        super(header);
    }

    public EntityHeader parse() throws ParseException {
        this.headerName(2056);
        ContentIDEntityHeader contentId = new ContentIDEntityHeader();
        this.m_lexer.match('<');
        String id = this.m_lexer.getString('>');
        // The opening bracket was consumed by match and the closing one served as getString's
        // delimiter, so both are put back around the text.
        contentId.setID("<" + id + ">");
        this.m_lexer.trailingWS();
        return contentId;
    }
}

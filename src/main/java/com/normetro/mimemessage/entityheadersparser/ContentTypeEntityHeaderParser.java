/*
 * Parses a Content-Type line into type, subtype and parameters. For example, "text/plain;
 * charset=utf-8" gives type text, subtype plain and a charset parameter.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ContentTypeEntityHeader;
import com.normetro.mimemessage.entityheaders.EntityHeader;

import java.text.ParseException;

public class ContentTypeEntityHeaderParser extends EntityParametersParser {

    public ContentTypeEntityHeaderParser(final Lexer lexer) {
        super(lexer);
    }

    public ContentTypeEntityHeaderParser(final String header) {
        super(header);
    }

    public EntityHeader parse() throws ParseException {
        this.headerName(2054);
        Token type = this.m_lexer.match(Lexer.ID);
        this.m_lexer.SPorHT();
        ContentTypeEntityHeader contentType = new ContentTypeEntityHeader();
        contentType.setContentType(type.getTokenValue());
        // SPorHT is called before the slash but not between the slash and the subtype match.
        this.m_lexer.match('/');
        Token subType = this.m_lexer.match(Lexer.ID);
        contentType.setContentSubType(subType.getTokenValue());
        // Parameters are read only after the type and subtype are set, and they go into the same
        // object.
        super.parse(contentType);
        this.m_lexer.trailingWS();
        return contentType;
    }
}

/*
 * Parses a Content-Disposition line into a disposition-type identifier plus optional ";name=value"
 * parameters, all stored on the same header object.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ContentDispositionEntityHeader;
import com.normetro.mimemessage.entityheaders.EntityHeader;

import java.text.ParseException;

public class ContentDispositionEntityHeaderParser extends EntityParametersParser {

    public ContentDispositionEntityHeaderParser(final Lexer lexer) {
        super(lexer);
    }

    public ContentDispositionEntityHeaderParser(final String header) {
        super(header);
    }

    public EntityHeader parse() throws ParseException {
        this.headerName(2055);
        ContentDispositionEntityHeader cd = new ContentDispositionEntityHeader();
        Token token = this.m_lexer.match(Lexer.ID);
        cd.setDispositionType(token.getTokenValue());
        // This reaches the protected overload in EntityParametersParser. For "attachment;
        // filename=a.txt" the type is attachment and filename becomes a parameter.
        super.parse(cd);
        this.m_lexer.trailingWS();
        return cd;
    }
}

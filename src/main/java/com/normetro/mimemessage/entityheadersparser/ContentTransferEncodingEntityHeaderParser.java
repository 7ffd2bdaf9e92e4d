/*
 * Parses a Content-Transfer-Encoding line: the header name and colon, then exactly one identifier
 * such as base64, stored as the encoding.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ContentTransferEncodingEntityHeader;
import com.normetro.mimemessage.entityheaders.EntityHeader;

import java.text.ParseException;

public class ContentTransferEncodingEntityHeaderParser extends EntityHeaderParser {

    public ContentTransferEncodingEntityHeaderParser(final Lexer lexer) {
        super(lexer);
    }

    public ContentTransferEncodingEntityHeaderParser(final String header) {
        super(header);
    }

    public EntityHeader parse() throws ParseException {
        this.headerName(2052);
        ContentTransferEncodingEntityHeader transferEncoding = new ContentTransferEncodingEntityHeader();
        // Unlike the Content-Type and Content-Disposition parsers, no parameter loop follows. Any
        // ";name=value" after the encoding is left for trailingWS to meet.
        Token token = this.m_lexer.match(Lexer.ID);
        transferEncoding.setEncoding(token.getTokenValue());
        this.m_lexer.trailingWS();
        return transferEncoding;
    }
}

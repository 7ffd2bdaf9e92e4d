/*
 * Parses a Content-Language line into a ContentLanguageEntityHeaderList. The list holds one
 * ContentLanguageEntityHeader per comma-separated tag, each turned into a Locale with the US
 * country code.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ContentLanguageEntityHeader;
import com.normetro.mimemessage.entityheaders.ContentLanguageEntityHeaderList;
import com.normetro.mimemessage.entityheaders.EntityHeader;

import java.text.ParseException;
import java.util.Locale;

public class ContentLanguageEntityHeaderParser extends EntityHeaderParser {

    public ContentLanguageEntityHeaderParser(final Lexer lexer) {
        super(lexer);
    }

    public ContentLanguageEntityHeaderParser(final String header) {
        super(header);
    }

    public EntityHeader parse() throws ParseException {
        ContentLanguageEntityHeaderList list = new ContentLanguageEntityHeaderList();
        this.headerName(2051);
        // The loop stops at the carriage return. If the value is empty it never runs, and an empty
        // list is returned.
        while (this.m_lexer.lookAhead(0) != '\r') {
            list.add(this.parseLanguageTag());
            while (this.m_lexer.lookAhead(0) == ',') {
                this.m_lexer.match(',');
                list.add(this.parseLanguageTag());
            }
        }
        this.m_lexer.trailingWS();
        return list;
    }

    private EntityHeader parseLanguageTag() throws ParseException {
        ContentLanguageEntityHeader cl = new ContentLanguageEntityHeader();
        // SPorHT runs before each tag, including the one after a comma, so "fr, de" is read the
        // same way as "fr,de".
        this.m_lexer.SPorHT();
        Token token = this.m_lexer.match(Lexer.ID);
        // Every tag gets country US whatever the input, so "fr, de" yields the locales fr_US and
        // de_US.
        cl.setContentLanguage(new Locale(token.getTokenValue(), Locale.US.getCountry()));
        return cl;
    }
}

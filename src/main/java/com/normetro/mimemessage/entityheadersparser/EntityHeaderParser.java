/*
 * Serves as the base class for the entity header parsers and as the parser for headers the factory
 * does not know. parseEntityHeader picks a parser through EntityParserFactory and calls its parse.
 * Subclasses start with headerName, read their value through the shared m_lexer, and use nameValue
 * for parameter pairs.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.EntityHeader;
import com.normetro.mimemessage.entityheaders.ExtensionEntityHeader;
import com.normetro.rtsp.util.NameValueList;
import com.normetro.rtsp.util.QuotedObject;

import java.text.ParseException;

public class EntityHeaderParser {

    protected Lexer m_lexer;

    public EntityHeaderParser(final Lexer lexer) {
        this.m_lexer = lexer;
    }

    public EntityHeaderParser(final String header) {
        this.m_lexer = new Lexer("command_keywordLexer", header);
    }

    public EntityHeader parse() throws ParseException {
        // For an unknown header, the name is read up to the colon, the colon is skipped, and the
        // value is the rest of the line trimmed. So "X-Foo: bar" gives X-Foo and bar.
        String name = this.m_lexer.getNextToken(':');
        this.m_lexer.consume(1);
        String value = this.m_lexer.getLine().trim();
        ExtensionEntityHeader retval = new ExtensionEntityHeader(name);
        retval.setValue(value);
        return retval;
    }

    public static EntityHeader parseEntityHeader(final String header) throws ParseException {
        EntityHeaderParser hp = EntityParserFactory.createParser(header);
        if (hp == null) {
            throw new ParseException(
                    "EntityHeaderParser::parseEntityHeader: Cannot create parser",
                    0);
        } else {
            return hp.parse();
        }
    }

    /**
     * Each header-specific parser calls this first with its own token code: the name token, then
     * the colon, with SPorHT called after each.
     */
    protected void headerName(final int tok) throws ParseException {
        this.m_lexer.match(tok);
        this.m_lexer.SPorHT();
        this.m_lexer.match(':');
        this.m_lexer.SPorHT();
    }

    protected void nameValue(final char separator, final NameValueList nvList) throws ParseException {
        this.m_lexer.match(Lexer.ID);
        Token name = this.m_lexer.getMatch();
        this.m_lexer.SPorHT();
        // Only failures after the name are caught, and they become a null value. A missing name
        // makes the match above throw to the caller.
        try {
            char la = this.m_lexer.lookAhead(0);
            if (la == separator) {
                this.m_lexer.consume(1);
                this.m_lexer.SPorHT();
                if (this.m_lexer.lookAhead(0) == '"') {
                    nvList.setValue(name.m_tokenValue, new QuotedObject(this.m_lexer.quotedString()));
                } else {
                    this.m_lexer.match(Lexer.ID);
                    Token value = this.m_lexer.getMatch();
                    nvList.setValue(name.m_tokenValue, value.m_tokenValue);
                }
            } else {
                // A bare name with no separator after it is stored with a null value.
                nvList.setValue(name.m_tokenValue, null);
            }
        } catch (ParseException ex) {
            nvList.setValue(name.m_tokenValue, null);
        }
    }
}

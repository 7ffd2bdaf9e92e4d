package com.normetro.http.parser;

import com.normetro.mimemessage.LexerCore;
import com.normetro.mimemessage.entityheadersparser.Token;

/**
 * The shared lexer; the HTTP parsers match no keywords.
 */
public class Lexer extends LexerCore<Token>
{
    public Lexer(String name, String input)
    {
        super(name, input);
    }

    @Override
    protected Token createToken(String value, int type)
    {
        return new Token(value, type);
    }
}

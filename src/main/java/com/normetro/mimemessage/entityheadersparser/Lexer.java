/*
 * Registers the seven Content-* header names as keywords with token types 2051 to 2057, and makes
 * LexerCore build this package's Token objects while it scans the named input.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.LexerCore;

/**
 * Lexer for entity header lines; the header names are its keywords.
 */
public class Lexer extends LexerCore<Token> {

    public Lexer(final String name, final String input) {
        super(name, input);
        addKeyword("Content-Language", 2051);
        addKeyword("Content-Transfer-Encoding", 2052);
        addKeyword("Content-Length", 2053);
        addKeyword("Content-Type", 2054);
        addKeyword("Content-Disposition", 2055);
        addKeyword("Content-ID", 2056);
        addKeyword("Content-Description", 2057);
    }

    /**
     * Override that makes each scanned value come out as this package's Token, carrying its text
     * and type code.
     */
    @Override
    protected Token createToken(final String value, final int type) {
        return new Token(value, type);
    }
}

/*
 * A lexer over one input string that registers three RTSP header names as keywords, so parsers can
 * match them as single tokens, and creates plain Token objects.
 */
package com.normetro.rtsp.parser;

import com.normetro.mimemessage.LexerCore;
import com.normetro.mimemessage.entityheadersparser.Token;

/**
 * The RTSP header names its parsers match: 2101 User-Agent, 2102 Transport, 2103 Session.
 */
public class Lexer extends LexerCore<Token> {

    public Lexer(String name, String input) {
        super(name, input);
        addKeyword("User-Agent", 2101);
        addKeyword("Transport", 2102);
        addKeyword("Session", 2103);
    }

    @Override
    protected Token createToken(String value, int type) {
        return new Token(value, type);
    }
}

/*
 * Pairs a token's text with its integer type, as returned by the lexer's match. The no-argument
 * constructor leaves the value null and the type 0.
 */
package com.normetro.mimemessage.entityheadersparser;

public class Token {

    protected String m_tokenValue;
    protected int m_tokenType;

    public Token() {
    }

    public Token(String value, int type) {
        this.m_tokenValue = value;
        this.m_tokenType = type;
    }

    public String getTokenValue() {
        return this.m_tokenValue;
    }

    public int getTokenType() {
        return this.m_tokenType;
    }

    @Override
    public String toString() {
        return "tokenValue = " + this.m_tokenValue + "/tokenType = " + this.m_tokenType;
    }
}

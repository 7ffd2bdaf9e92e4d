/*
 * Maps the ten single-letter SDP field names to TokenTypes constants as keywords, and makes
 * LexerCore produce this package's Token objects for the given named input.
 */
package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.LexerCore;

/** Lexer for SDP field lines; the field names are its keywords.
 */
public class Lexer extends LexerCore<Token>
{
	public Lexer(String name, String input)
	{
		super(name, input);
		addKeyword("v", TokenTypes.FIELD_VERSION);
		addKeyword("o", TokenTypes.FIELD_ORIGIN);
		addKeyword("s", TokenTypes.FIELD_SESSION_NAME);
		addKeyword("a", TokenTypes.FIELD_ATTRIBUTE);
		addKeyword("t", TokenTypes.FIELD_TIME);
		addKeyword("m", TokenTypes.FIELD_MEDIA);
		addKeyword("i", TokenTypes.FIELD_INFORMATION);
		addKeyword("c", TokenTypes.FIELD_CONNECTION);
		addKeyword("b", TokenTypes.FIELD_BANDWIDTH);
		addKeyword("k", TokenTypes.FIELD_KEY);
	}

	/**
	 * Builds each token from its scanned text and its type code.
	 */
	protected Token createToken(String value, int type)
	{
		return new Token(value, type);
	}
}

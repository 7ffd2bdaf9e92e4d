package com.normetro.mimemessage.sdp.fieldsparser;

/** Class representing a token used while lexing and parsing the SDP strnas.
 * It contains two members, a value and the type.
 */
public class Token {
	/**
	 * There are no setters, so these are set only through the constructor or by subclasses and
	 * this package.
	 */
	protected String m_tokenValue;
	protected int m_tokenType;

	/** Constructor.
	 */
	public Token() {
	}

	/** Constructor.
     * @param value The token's string representation.
     * @param type The token's type.
	 */
	public Token(String value, int type) {
		m_tokenValue = value;
		m_tokenType = type;
	}

    /** Returns the token's string.
     * @return The token's string.
     */
	public String getTokenValue() {
		return m_tokenValue;
	}
	
	/** Returns the token's type.
     * @return The token's type.
	 */
	public int getTokenType() {
		return m_tokenType;
	}
	
	/**
	 * With the no-argument constructor this prints a null value and type 0.
	 */
	public String toString() {
		return "tokenValue = " + m_tokenValue + "/tokenType = " + m_tokenType;
	}
}

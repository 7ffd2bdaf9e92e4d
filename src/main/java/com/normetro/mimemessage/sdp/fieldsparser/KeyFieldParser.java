package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.KeyField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

/** Parser for the Key('k') field.
 * @see com.normetro.mimemessage.sdp.fields.KeyField
 */
public class KeyFieldParser extends FieldParser {
	/** Creates a new Parser.
	 * @param lexer The lexer.
	 */
	public KeyFieldParser(Lexer lexer) {
		super(lexer);
	}

	/** Creates a new Parser.
	 * @param field The field strant to be parsed.
	 */
	public KeyFieldParser(String field) {
		super(field);
	}

	/** Parses the field string.
	 * @return SDP encryption field object.
	 * @throws ParseException if the string does not have the correct syntax.
	 */	
	public SDPField parse() throws java.text.ParseException {
		fieldName(TokenTypes.FIELD_KEY);

		KeyField k = new KeyField();

		// The key methods are prompt, clear, base, and uri
		Token token = m_lexer.match(TokenTypes.ID);
		// The method name is always required. Key text is read only when a colon follows.
		k.setMethod(token.getTokenValue());

		// look for key/value
		if (m_lexer.lookAhead(0) == ':') {
			m_lexer.match(':');
			m_lexer.SPorHT();
			
			// normally uri is the only method that has key text (URI).
			if(token.getTokenValue().equals("uri")) {
				String uri = m_lexer.getNextToken(' ');
				k.setURI(uri);
				m_lexer.SPorHT();
			}
			
			token = m_lexer.match(TokenTypes.ID);
			k.setKey(token.getTokenValue());
		}
		
		m_lexer.trailingWS();
		return k;
	}
}

package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.mimemessage.sdp.fields.SessionNameField;

import java.text.ParseException;

/** Parser for the Session Name('s') field.
 * @see com.normetro.mimemessage.sdp.fields.SessionNameField
 */
public class SessionNameFieldParser extends FieldParser {
	/** Creates a new Parser.
	 * @param lexer The lexer.
	 */
	public SessionNameFieldParser(Lexer lexer) {
		super(lexer);
	}

	/** Creates a new Parser.
	 * @param field The field strant to be parsed.
	 */
	public SessionNameFieldParser(String field) {
		super(field);
	}

	/** Parses the field string.
	 * @return SDP session name field object.
	 * @throws ParseException if the string does not have the correct syntax.
	 */	
	public SDPField parse() throws java.text.ParseException {
		fieldName(TokenTypes.FIELD_SESSION_NAME);

		SessionNameField s = new SessionNameField();
		// The session name is everything up to the carriage return, untrimmed, so inner spaces are
		// kept.
		String name = m_lexer.getNextToken('\r');
		s.setSessionName(name);

		m_lexer.trailingWS();
		return s;
	}
}

package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.mimemessage.sdp.fields.TimeField;

import java.text.ParseException;

/** Parser for the Time('t') field.
 * @see com.normetro.mimemessage.sdp.fields.TimeField
 */
public class TimeFieldParser extends FieldParser {
	/** Creates a new Parser.
	 * @param lexer The lexer.
	 */
	public TimeFieldParser(Lexer lexer) {
		super(lexer);
	}

	/** Creates a new Parser.
	 * @param field The time field strant to be parsed.
	 */
	public TimeFieldParser(String field) {
		super(field);
	}

	/** Parses the field string.
	 * @return SDP time field object.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public SDPField parse() throws java.text.ParseException {
		fieldName(TokenTypes.FIELD_TIME);

		TimeField t = new TimeField();

		// Two numbers separated by whitespace: "t=0 0" gives start 0 and stop 0.
		String number = m_lexer.number();
		t.setStartTime(Long.parseLong(number));
		m_lexer.SPorHT();

		number = m_lexer.number();
		t.setStopTime(Long.parseLong(number));

		m_lexer.trailingWS();
		return t;
	}
}

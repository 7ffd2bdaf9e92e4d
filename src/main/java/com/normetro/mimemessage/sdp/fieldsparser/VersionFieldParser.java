package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.mimemessage.sdp.fields.VersionField;

import java.text.ParseException;

/** Parser for the Version('v') field.
 * @see com.normetro.mimemessage.sdp.fields.VersionField
 */
public class VersionFieldParser extends FieldParser 
{
	/** Creates a new Parser.
	 * @param lexer The lexer.
	 */
	public VersionFieldParser(Lexer lexer) 
	{
		super(lexer);
	}

	/** Creates a new Parser.
	 * @param field The version field strant to be parsed.
	 */	
	public VersionFieldParser(String field) 
	{
		super(field);
	}

	/** Parses the field string.
	 * @return SDP version field object.
	 * @throws ParseException if the string does not have the correct syntax.
	 */	
	public SDPField parse() throws java.text.ParseException 
	{
		fieldName(TokenTypes.FIELD_VERSION);
		
		VersionField v = new VersionField();
		// Only digits are read: "v=0" gives version 0.
		String version = m_lexer.number();
		v.setVersion( Integer.parseInt(version) );
		
		m_lexer.trailingWS();
		return v;
	}
}

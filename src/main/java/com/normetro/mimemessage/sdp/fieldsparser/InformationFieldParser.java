package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.InformationField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

/** Parser for the Information('i') field.
 * @see com.normetro.mimemessage.sdp.fields.InformationField
 */
public class InformationFieldParser extends FieldParser 
{
	/** Creates a new Parser.
	 * @param lexer The lexer.
	 */
	public InformationFieldParser(Lexer lexer) 
	{
		super(lexer);
	}
	
	/** Creates a new Parser.
	 * @param field The field strant to be parsed.
	 */
	public InformationFieldParser(String field) 
	{
		super(field);
	}

	/** Parses the field string.
	 * @return SDP session information field object.
	 * @throws ParseException if the string does not have the correct syntax.
	 */	
	public SDPField parse() throws java.text.ParseException 
	{
		fieldName(TokenTypes.FIELD_INFORMATION);
		
		InformationField i = new InformationField();
		// Everything up to the carriage return is kept, including inner spaces. Only the outer
		// whitespace is trimmed.
		String info = m_lexer.getString('\r');
		i.setInformation( info.trim() );
		
		m_lexer.trailingWS();
		return i;	
	}
}

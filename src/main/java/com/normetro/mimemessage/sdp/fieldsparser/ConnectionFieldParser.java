package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.ConnectionField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

/** Parser for the Connection('c') field.
 * @see com.normetro.mimemessage.sdp.fields.ConnectionField
 */
public class ConnectionFieldParser extends FieldParser 
{
	/** Creates a new Parser.
	 * @param lexer The lexer.
	 */
	public ConnectionFieldParser(Lexer lexer) 
	{
		super(lexer);
	}
	
	/** Creates a new Parser.
	 * @param field The connection field strant to be parsed.
	 */
	public ConnectionFieldParser(String field) 
	{
		super(field);
	}
	
	/** Parses the field string.
	 * @return SDP connection field object.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public SDPField parse() throws java.text.ParseException 
	{
		fieldName(TokenTypes.FIELD_CONNECTION);
		
		ConnectionField c = new ConnectionField();
		// There must be exactly three tokens in fixed order: network type, address type, address.
		// Each step skips the whitespace that follows its token.
		Token token = m_lexer.match(TokenTypes.ID);
		c.setNetType( token.getTokenValue() );
		m_lexer.SPorHT();
		
		// For "c=IN IP4 …" this reads "IP4" after "IN".
		token = m_lexer.match(TokenTypes.ID);
		c.setAddressType( token.getTokenValue() );
		m_lexer.SPorHT();
		
		token = m_lexer.match(TokenTypes.ID);
		c.setAddress( token.getTokenValue() );
		
		m_lexer.trailingWS();
		return c;	
	}
}

package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.BandwidthField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

/** Parser for the Bandwidth('b') field.
 * <br>
 * @see com.normetro.mimemessage.sdp.fields.BandwidthField
 */
public class BandwidthFieldParser extends FieldParser 
{
	/** Creates a new Parser.
	 * @param lexer The lexer.
	 */
	public BandwidthFieldParser(Lexer lexer) 
	{
		super(lexer);
	}
	
	/** Creates a new Parser.
	 * @param field The bandwidth field strant to be parsed.
	 */
	public BandwidthFieldParser(String field) 
	{
		super(field);
	}
	
	/** Parses the field string.
	 * @return SDP bandwidth field object.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public SDPField parse() throws java.text.ParseException 
	{
		fieldName(TokenTypes.FIELD_BANDWIDTH);
		
		BandwidthField b = new BandwidthField();
		Token token = m_lexer.match(TokenTypes.ID);
		b.setType( token.getTokenValue() );
		// The colon must follow the type directly, because no whitespace is skipped before it.
		m_lexer.match(':');
		// Example: "b=AS:64" gives type "AS" and bandwidth 64.
		String value = m_lexer.number();
		b.setBandwidth( Integer.parseInt(value) );
		
		m_lexer.trailingWS();
		return b;	
	}
}

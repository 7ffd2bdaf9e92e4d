package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.OriginField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

/** Parser for the Origin('o') field.
 * @see com.normetro.mimemessage.sdp.fields.OriginField
 */
public class OriginFieldParser extends FieldParser 
{
	/** Creates a new Parser.
	 * @param lexer The lexer.
	 */
	public OriginFieldParser(Lexer lexer) 
	{
		super(lexer);
	}
	
	/** Creates a new Parser.
	 * @param field The origin field strant to be parsed.
	 */
	public OriginFieldParser(String field) 
	{
		super(field);
	}
	
	/** Parses the field string.
	 * @return SDP session origin field object.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public SDPField parse() throws java.text.ParseException 
	{
		try
		{
			fieldName(TokenTypes.FIELD_ORIGIN);
	
			OriginField o = new OriginField();
			
			// Any ParseException from here on is swallowed. An OriginField is still returned, with
			// only the fields read so far set.
			try		// a try block is used here to catch problems with some soft phones.
			{
				Token token = m_lexer.match(TokenTypes.ID);
				o.setUsername( token.getTokenValue() );
				m_lexer.SPorHT();
				
				String number = m_lexer.number();
				// A NumberFormatException from the session id is not caught by the inner block. It
				// reaches the outer catch and becomes a ParseException.
				o.setSessionId( Long.parseLong(number) );
				m_lexer.SPorHT();
				
				// Some SIP test clients don't send the 'sess-version' field
				try
				{
					number = m_lexer.number();
					o.setSessionVersion( Long.parseLong(number) );
				}
				catch(NumberFormatException ex)
				{
					// When no session version number is present, one ID token is consumed here and
					// the version stays unset.
					token = m_lexer.match(TokenTypes.ID);	
				}
				
				m_lexer.SPorHT();
				
				token = m_lexer.match(TokenTypes.ID);
				o.setNetType( token.getTokenValue() );
				m_lexer.SPorHT();
				
				token = m_lexer.match(TokenTypes.ID);
				o.setAddressType( token.getTokenValue() );
				m_lexer.SPorHT();
				
				token = m_lexer.match(TokenTypes.ID);
				o.setAddress( token.getTokenValue() );
			}
			catch(ParseException ex)
			{
				// Some vendors add other fields makring them no compliant to  the RFC 2327
			}
			
			m_lexer.trailingWS();
			return o;
		}
		catch(NumberFormatException ex)
		{
			throw new ParseException("OriginFieldParser::parse: "+ex,0);
		}
	}
}

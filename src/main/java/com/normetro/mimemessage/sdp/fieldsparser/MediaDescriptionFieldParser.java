package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

/** Parser for the Media('m') field.
 * <br>
 * @see com.normetro.mimemessage.sdp.fields.MediaDescriptionField
 * @see com.normetro.mimemessage.sdp.fields.SDPField
 */
public class MediaDescriptionFieldParser extends FieldParser 
{
	/** Creates a new Parser.
	 * @param lexer The lexer.
	 */
	public MediaDescriptionFieldParser(Lexer lexer) 
	{
		super(lexer);
	}
	
	/** Creates a new Parser.
	 * @param field The media filed strant to be parsed.
	 */
	public MediaDescriptionFieldParser(String field) 
	{
		super(field);
	}
	
	/** Parses the field string.
	 * @return SDP field object.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public SDPField parse() throws java.text.ParseException 
	{
		fieldName(TokenTypes.FIELD_MEDIA);
		
		MediaDescriptionField m = new MediaDescriptionField();
		Token token = m_lexer.match(TokenTypes.ID);
		m.setMedia( token.getTokenValue() );
		m_lexer.SPorHT();
		
		// Example: "m=audio 49170/2 RTP/AVP 0 8" gives port 49170, port count 2, protocol
		// "RTP/AVP" and formats "0" and "8".
		String temp = m_lexer.number();
		m.setPort( Integer.parseInt(temp) );
		m_lexer.SPorHT();
		
		// The port count is optional and set only when '/' directly follows the port.
		if ( m_lexer.lookAhead(0) == '/' )
		{
			m_lexer.match('/');
			temp = m_lexer.number();
			m.setPortCount( Integer.parseInt(temp) );
			m_lexer.SPorHT();
		}
		
		// The protocol is read up to a space rather than as an ID, so a value like "RTP/AVP" stays
		// one piece.
		temp = m_lexer.getNextToken(' ');
		m.setProtocol( temp );
		m_lexer.SPorHT();
		
		// At least one format is required.
		token = m_lexer.match(TokenTypes.ID);
		m.addFormat( token.getTokenValue() );
		
		while ( m_lexer.lookAhead(0) == ' ' )
		{
			m_lexer.SPorHT();
			token = m_lexer.match(TokenTypes.ID);
			String fmt = token.getTokenValue();
			// An empty token after a trailing space ends the list instead of adding an empty
			// format.
			if ( fmt.length() == 0 ) break;
			m.addFormat( fmt );
		}
		
		m_lexer.trailingWS();
		return m;	
	}
}

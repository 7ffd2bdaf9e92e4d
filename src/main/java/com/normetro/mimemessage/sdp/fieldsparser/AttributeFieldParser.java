package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.AttributeField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.HashMap;

/** Parser for the Attribute('a') field.
 * Attribute value is parsed into a AttrValue object using reflection.  Each
 * attibute has a Method to parse the value.  At the time the class is created
 * a look up table (m_attrTable) is created, allowing the Method to be looked
 * up using the attribute name.  A method is added for each known attribute.
 * <br>
 * If the attribute value does not hava have a known parsing Method, the method
 * parseExtension is invoked to parse the value.  This parse method simply
 * extracts the string for the attribute value.
 * @see com.normetro.mimemessage.sdp.fields.AttributeField
 */
public class AttributeFieldParser extends FieldParser 
{
	// the  m_attrField is initialized in the 'parse' method.
	private AttributeField m_attrField;
	
	/** Creates a new Parser.
	 * @param lexer The lexer.
	 */
	public AttributeFieldParser(Lexer lexer) 
	{
		super(lexer);
	}

	/** Creates a new Parser.
	 * @param field The attribute field strant to be parsed.
	 */
	public AttributeFieldParser(String field) 
	{
		super(field);
	}

	/** Parses the field string, this includes field name, attribute name, and
	 * attribute value.
	 * @return SDP attribute field object.
	 * @throws ParseException if the string does not have the correct syntax or
	 * attribute value cannot be obtained by the method specified in the 
	 * lookup table (m_attrTable).
	 * @throws Error if the parse method from the lookup table cannot be accessed.
	 */
	public SDPField parse() throws java.text.ParseException 
	{
		fieldName(TokenTypes.FIELD_ATTRIBUTE);
		Token token = m_lexer.match(TokenTypes.ID);
		// m_attrField must be created before the value parsers run: each one builds its result as
		// an inner-class instance of this field through m_attrField.new.
		m_attrField = new AttributeField();
		m_attrField.setAttributeField(token.getTokenValue());
		
		// Only need to check for attribute value if there is a colon
		if ( m_lexer.lookAhead(0) == ':' )
		{
			m_lexer.match(':');
			m_lexer.SPorHT();
			// The lookup uses the name exactly as written. Table keys are lower case, so a
			// differently cased name falls through to parseExtension.
			Method pm = m_attrTable.get( token.getTokenValue() );
			AttributeField.AttrValue av = null;
			if ( pm != null )
			{
				try
				{
					// Table methods take no arguments. They read from the shared m_lexer, which is
					// already positioned just after the colon and any whitespace.
					av = (AttributeField.AttrValue)pm.invoke(this,(Object[])null);
				}
				catch(IllegalAccessException ex)
				{
					// getMethod only returns public methods, so this is raised only when a table
					// entry cannot be called reflectively.
					throw new Error("AttributeFieldParser::parse: "+ex);
				}
				catch(InvocationTargetException ex)
				{
						// Any exception from the value parser, including its own ParseException,
						// is replaced by this one. The original message is dropped and the offset
						// is always 0.
						throw new ParseException("AttributeFieldParser::parse: Attribute: "+m_attrField+":"+token.getTokenValue(),0);
				}
			}
			else
			{
				// no parse method for this field use format;
				// <field-name> ':' <token> <text>
				av = parseExtension();
			}
			m_attrField.setParsedAttributeValue(av);			
		}
		
		// trailingWS consumes what is left at the end of the line, whichever branch ran.
		m_lexer.trailingWS();
		return m_attrField;
	}
	
	/** Parses attributes with the following format;
	 * <fieldname> : <payload type> <encoding name>/<clock rate>[/<encoding parameters>]
	 * @return SDP attribute value OBJECT.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public AttributeField.AttrValue parseRTPMap() throws ParseException
	{
		try
		{
			// Example: "0 PCMU/8000" gives payload type 0, codec "PCMU", clock rate 8000 and null
			// parameters.
			String number = m_lexer.number();
			int payloadType = Integer.parseInt( number );
			
			m_lexer.SPorHT();
			
			// encoding name
			String codec = m_lexer.getNextToken('/');
			// Clock rate
			m_lexer.match('/');
			number = m_lexer.number();
			int clockRate = Integer.parseInt( number );
			
			// encoding paramaters, after their '/'
			if ( m_lexer.lookAhead(0) == '/' ) m_lexer.consume(1);
			String parameters = m_lexer.getString( '\r' );
			parameters = parameters.trim();
			// An empty remainder becomes null, so a missing parameter part is told apart from a
			// present one.
			if ( parameters.length() == 0 ) parameters = null;
			
			return m_attrField.new AttrValueRTPMap(payloadType,codec,clockRate,parameters);
		}
		catch(NumberFormatException ex)
		{
			// Only NumberFormatException is converted here. Lexer ParseExceptions pass straight
			// through and are then rewrapped by parse.
			throw new ParseException("AttributeFieldParser::parseRTPMap: "+ex,0);
		}
	}
	
	/** Parses attributes with the following format;
	 * <fieldname> : <digits>
	 * @return SDP attribute value OBJECT.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public AttributeField.AttrValue parsePTime() throws ParseException
	{
		try
		{
			String ptime = m_lexer.number();
			return m_attrField.new AttrValuePTime(Integer.parseInt(ptime));
		}
		catch(NumberFormatException ex)
		{
			throw new ParseException("AttributeFieldParser::parsePTime: "+ex,0);
		}
	}
	
	/** Parses attributes with the following format;
	 * <fieldname> <CRLF>
	 * Since no value follows the attribute name, there is no value the parsing.
	 * @return SDP attribute value OBJECT.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public AttributeField.AttrValue parseRecvOnly()  throws ParseException
	{
		return m_attrField.new AttrValueRecvOnly();
	}
	
	/** Parses attributes with the following format;
	 * <fieldname> <CRLF>
	 * Since no value follows the attribute name, there is no value the parsing.
	 * @return SDP attribute value OBJECT.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public AttributeField.AttrValue parseSendOnly()  throws ParseException
	{
		return m_attrField.new AttrValueSendOnly();
	}
	
	/** Parses attributes with the following format;
	 * <fieldname> <CRLF>
	 * Since no value follows the attribute name, there is no value the parsing.
	 * @return SDP attribute value OBJECT.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public AttributeField.AttrValue parseSendRecv() throws ParseException
	{
		return m_attrField.new AttrValueSendRecv();
	}
	
	/** Parses attributes with the following format;
	 * <fieldname> : <digits>
	 * @return SDP attribute value OBJECT.
	 * @throws ParseException if the string does not have the correct syntax.
	 */	
	public AttributeField.AttrValue parseRecvSSRC() throws ParseException
	{
		String hexSsrc = m_lexer.getString( '\r' );
		try
		{
			// The hex value is parsed as a long so values up to ffffffff are accepted. The cast to
			// int then wraps anything above 7fffffff, e.g. "ffffffff" becomes -1.
			int ssrc = (int)Long.parseLong(hexSsrc,16);
			return m_attrField.new AttrValueRecvSSRC(ssrc);
		}
		catch(NumberFormatException ex)
		{
			throw new ParseException("AttributeFieldParser::parseRecvSSRC: "+ex,0);
		}
	}
	
	/** Parses attributes with the following format;
	 * <fieldname> : <type>
	 * @return SDP attribute value OBJECT.
	 * @throws ParseException if the string does not have the correct syntax.
	 */	
	public AttributeField.AttrValue parseType() throws ParseException
	{
		Token token = m_lexer.match(TokenTypes.ID);
		return m_attrField.new AttrValueType(token.getTokenValue());
	}
	
	/** Parses attributes with the following format;
	 * <fieldname> : <format> <format specific parameters>
	 * @return SDP attribute value OBJECT.
	 * @throws ParseException if the string does not have the correct syntax.
	 */	
	public AttributeField.AttrValue parseFMTP() throws ParseException
	{
		try
		{
			String number = m_lexer.number();
			int format = Integer.parseInt( number );
			
			m_lexer.SPorHT();
			
			// encoding paramaters
			String parameters = m_lexer.getString( '\r' );
			
			// Unlike rtpmap, the parameters are kept exactly as read, without trimming or null for
			// empty.
			return m_attrField.new AttrValueFMTP(format,parameters);
		}
		catch(NumberFormatException ex)
		{
			throw new ParseException("AttributeFieldParser::parseFMTP: "+ex,0);
		}
	}

	/** Parses attributes with the following format;
	 * <field-name> ':' <token> <text>
	 * @return SDP attribute value OBJECT.
	 * @throws ParseException if the string does not have the correct syntax.
	 */		
	public AttributeField.AttrValue parseExtension() throws ParseException
	{
		// Everything up to the carriage return becomes the value, with no further structure.
		String attrValue = m_lexer.getNextToken('\r');
		return m_attrField.new AttrValueExtension(attrValue);
	}
	
	// Table of method's used to parse attibutes values based on the field name
	// The methods use reflection to get the appropriate method.  
	private static HashMap<String, Method> m_attrTable = new HashMap<String,Method>();
	
	static
	{
		try
		{
			// Methods are found by name string, so renaming one of these methods breaks class
			// loading instead of compilation.
			m_attrTable.put("rtpmap",AttributeFieldParser.class.getMethod("parseRTPMap"));
			m_attrTable.put("ptime",AttributeFieldParser.class.getMethod("parsePTime"));
			m_attrTable.put("recvonly",AttributeFieldParser.class.getMethod("parseRecvOnly"));
			m_attrTable.put("sendonly",AttributeFieldParser.class.getMethod("parseSendOnly"));
			m_attrTable.put("sendrecv",AttributeFieldParser.class.getMethod("parseSendRecv"));
			m_attrTable.put("recvssrc",AttributeFieldParser.class.getMethod("parseRecvSSRC"));
			m_attrTable.put("type",AttributeFieldParser.class.getMethod("parseType"));
			m_attrTable.put("fmtp",AttributeFieldParser.class.getMethod("parseFMTP"));
		}
		catch(NoSuchMethodException ex)
		{
			// An Error thrown from a static initializer makes the class fail to load, so no
			// attribute line can be parsed at all.
			throw new Error("AttributeFieldParser (static)"+ex);
		}
	}
}

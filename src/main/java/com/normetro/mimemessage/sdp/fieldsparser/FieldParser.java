package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.ExtensionField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

/** Basic parser for SDP fields.
 * Fields that do not have a parser, are considered extensions.  Extensions
 * fields are parsed into an ExtensionField bacuse the field name is known
 * but the value is unknown.
 * @see com.normetro.mimemessage.sdp.fields.ExtensionField
 */
public class FieldParser 
{
	/** Creates a new Parser
	 * @param lexer The lexer.
	 */
	public FieldParser(Lexer lexer) 
	{
		m_lexer = lexer;
	}
	
	/** Creates a new Parser.
	 * @param field The field strant to be parsed.
	 */
	public FieldParser(String field) 
	{
		m_lexer = new Lexer("fieldLexer",field);
	}
	
	/** Parses the field string.
	 * @return SDP ExtensionField field object.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	public SDPField parse() throws java.text.ParseException 
	{
		// This is the fallback for unknown field names. The name is the text before '=', and
		// consume(1) skips the '=' itself.
		String name = m_lexer.getNextToken('=');
		m_lexer.consume(1);
		// The rest of the line is stored trimmed, so "x= foo " gives value "foo".
		String value = m_lexer.getLine().trim();
		
		ExtensionField retval = new ExtensionField(name);
		retval.setValue(value);
		
		return retval;
	}
	
	/** Internal method to remove the <field Name>=<whitespace> part of the
	 * line, using the lexer.
	 * @param tok The token igntifying the filed.
	 * @throws ParseException if the string does not have the correct syntax.
	 */
	protected void fieldName(int tok) throws java.text.ParseException
	{
		// Whitespace is allowed on both sides of '='. After this call the lexer sits on the first
		// character of the value.
		m_lexer.match(tok);
		m_lexer.SPorHT();
		m_lexer.match('=');
		m_lexer.SPorHT();
	}
	
	/**
	 * When a parser is built from a Lexer, it shares that lexer and its position with the caller.
	 */
	protected Lexer m_lexer;
}

package com.normetro.mimemessage.sdp.fieldsparser;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.HashMap;

/** Factory class used to get an intance of a Parser for the appropriate
 * field type (i.e. A, M, R, ...).  This class holds a HashMap table called
 * m_parserTable.  This table is used to hold information about which Parser
 * is used for each field.
 * @see Lexer
 */
public class FieldParserFactory 
{	
	/** Factory method to get the createed Parser.
	 * @param line String of a field line in a strans desciption.
	 * @return A FieldParser.
	 * @throws ParseException if the field name or value is null.
	 */
	public static FieldParser createParser(String line) throws java.text.ParseException
	{
		String fieldName = Lexer.getFieldName( line );
		String fieldValue = Lexer.getFieldValue( line );
		// Rejects lines from which no name or value can be split, before any parser is built.
		if ( fieldName == null || fieldValue == null )
		{
			throw new java.text.ParseException("FieldParserFactory::createParser: The filed name or value is null",0);
		}
		// The name is lower-cased, so "A=" and "a=" pick the same parser. Keys are stored
		// lower-cased to match.
		Class parserClass = m_parserTable.get( fieldName.toLowerCase() );
		
		if ( parserClass != null )
		{
			try
			{
				// Every registered class must have a public constructor taking one String.
				// Otherwise createParser throws an Error for that field type.
				Constructor constructor = parserClass.getConstructor(m_constructorArgs);
				Object[] args = new Object[1];
				args[0] = line;
				return (FieldParser)constructor.newInstance(args);
			}
			catch(Exception ex)
			{
				// This covers reflection failures and any exception thrown inside the chosen
				// constructor. Both surface as Error, not ParseException.
				throw new Error("FieldParserFactory::createParser: "+ex);
			}
		}
		
		// Names not in the table are parsed generically into an ExtensionField.
		return new FieldParser( line );
	}
	
	private static Class[] m_constructorArgs = new Class[1];
	private static HashMap<String, Class> m_parserTable = new HashMap<String,Class>();
	
	// Initialize m_parserTable
	static
	{
		// This must be set before any createParser call. The static block guarantees that.
		m_constructorArgs[0] = String.class;
		m_parserTable.put(  "v".toLowerCase(), VersionFieldParser.class);
		m_parserTable.put(  "o".toLowerCase(), OriginFieldParser.class );
		m_parserTable.put(  "s".toLowerCase(), SessionNameFieldParser.class );
		m_parserTable.put(  "a".toLowerCase(), AttributeFieldParser.class );
		m_parserTable.put(  "t".toLowerCase(), TimeFieldParser.class );
		m_parserTable.put(  "m".toLowerCase(), MediaDescriptionFieldParser.class );
		m_parserTable.put(  "i".toLowerCase(), InformationFieldParser.class );
		m_parserTable.put(  "c".toLowerCase(), ConnectionFieldParser.class );
		m_parserTable.put(  "b".toLowerCase(), BandwidthFieldParser.class );
		m_parserTable.put(  "k".toLowerCase(), KeyFieldParser.class );
	}
}

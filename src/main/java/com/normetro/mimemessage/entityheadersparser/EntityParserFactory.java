/*
 * Chooses a parser for one header line by its name, looked up case-insensitively in a static table
 * of the seven Content-* parser classes. The parser is built by reflection through its String
 * constructor, which receives the whole line. Names not in the table get a plain
 * EntityHeaderParser, which keeps the header as an extension name/value pair.
 */
package com.normetro.mimemessage.entityheadersparser;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.HashMap;

public class EntityParserFactory {

    public static EntityHeaderParser createParser(final String line) throws ParseException {
        EntityHeaderParser retval;
        String headerName = Lexer.getHeaderName(line);
        String headerValue = Lexer.getHeaderValue(line);
        // A line without a name or value is rejected here, before any lookup.
        if (headerName == null || headerValue == null) {
            throw new ParseException("EntityParserFactory::createParser: The header name or value is null", 0);
        }
        // Keys are stored lowercased, so "CONTENT-TYPE" and "content-type" select the same class.
        Class<?> parserClass = m_parserTable.get(headerName.toLowerCase());
        if (parserClass != null) {
            try {
                // getConstructor finds only public constructors, so any class added to the table
                // needs a public one that takes a single String.
                Constructor<?> cons = parserClass.getConstructor(m_constructorArgs);
                Object[] args = new Object[1];
                args[0] = line;
                retval = (EntityHeaderParser) cons.newInstance(args);
            } catch (Exception ex) {
                // Reflection failures come out as an Error, not a ParseException, so callers that
                // catch ParseException will not see them.
                throw new Error("EntityParserFactory::createParser: " + ex);
            }
        } else {
            retval = new EntityHeaderParser(line);
        }
        return retval;
    }
    private static Class<?>[] m_constructorArgs = new Class[1];
    private static HashMap<String, Class<?>> m_parserTable = new HashMap<String, Class<?>>();

    static {
        m_constructorArgs[0] = String.class;
        m_parserTable.put(
                "Content-Type".toLowerCase(),
                ContentTypeEntityHeaderParser.class);
        m_parserTable.put(
                "Content-Description".toLowerCase(),
                ContentDescriptionEntityHeaderParser.class);
        m_parserTable.put(
                "Content-ID".toLowerCase(),
                ContentIDEntityHeaderParser.class);
        m_parserTable.put(
                "Content-Transfer-Encoding".toLowerCase(),
                ContentTransferEncodingEntityHeaderParser.class);
        m_parserTable.put(
                "Content-Disposition".toLowerCase(),
                ContentDispositionEntityHeaderParser.class);
        m_parserTable.put(
                "Content-Language".toLowerCase(),
                ContentLanguageEntityHeaderParser.class);
        m_parserTable.put(
                "Content-Length".toLowerCase(),
                ContentLengthEntityHeaderParser.class);
    }
}

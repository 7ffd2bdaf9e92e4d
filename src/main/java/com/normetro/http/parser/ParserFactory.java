package com.normetro.http.parser;

import java.text.ParseException;

public class ParserFactory
{
    /**
     * Throws ParseException when the line yields no header name or no value.
     */
    public static HeaderParser createParser(String line) throws ParseException
    {
        if (Lexer.getHeaderName(line) == null || Lexer.getHeaderValue(line) == null)
            throw new ParseException("ParserFactory::createParser: The header name or value is null", 0);
        return new HeaderParser(line);
    }
}

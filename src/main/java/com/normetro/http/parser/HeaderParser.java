package com.normetro.http.parser;

import com.normetro.http.header.ContentLengthHeader;
import com.normetro.http.header.Header;
import com.normetro.mimemessage.entityheaders.ContentLengthEntityHeader;
import com.normetro.mimemessage.entityheadersparser.EntityHeaderParser;

import java.text.ParseException;

/**
 * Parses one header line into its name and value. Content-Length is read by the entity header
 * parser and answered as a ContentLengthHeader.
 */
public class HeaderParser
{
    private String m_header;

    public HeaderParser(String header)
    {
        m_header = header;
    }

    public Header parse() throws ParseException
    {
        String name = Lexer.getHeaderName(m_header);
        if (name.equalsIgnoreCase("Content-Length"))
        {
            ContentLengthEntityHeader contentLength = 
                (ContentLengthEntityHeader) EntityHeaderParser.parseEntityHeader(m_header);
            return new ContentLengthHeader(contentLength.getContentLength());
        }
        return new Header(name, Lexer.getHeaderValue(m_header));
    }
}

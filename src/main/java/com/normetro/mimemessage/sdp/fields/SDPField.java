/*
 * Base for every SDP line type. Each subclass supplies the text that follows "name=", and encode
 * wraps that text into a full line ending in CRLF. parseField passes a raw line to a parser chosen
 * by FieldParserFactory and turns a missing parser into a ParseException at offset 0.
 */
package com.normetro.mimemessage.sdp.fields;

import com.normetro.mimemessage.sdp.fieldsparser.FieldParser;
import com.normetro.mimemessage.sdp.fieldsparser.FieldParserFactory;

import java.text.ParseException;

/**
 * Base class for SDP fields.
 */
public abstract class SDPField {

    protected String m_name;

    public SDPField(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public static SDPField parseField(String field) throws ParseException {
        FieldParser parser = FieldParserFactory.createParser(field);
        if (parser == null) {
            throw new ParseException("SDPField::parseField: Cannot create parser", 0);
        }
        return parser.parse();
    }

    public String encode() {
        // Example: a field named "v" whose body is "0" encodes as "v=0" followed by CR and LF.
        return m_name + "=" + encodeBody() + "\r\n";
    }

    protected abstract String encodeBody();
}

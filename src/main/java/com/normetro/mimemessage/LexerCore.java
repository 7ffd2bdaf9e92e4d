/*
 * Reads a string through one cursor, m_position, that each reading method moves forward. Parsers
 * call getString, SPorHT, number and getLine in the order their syntax needs. A failed read throws
 * ParseException carrying the start offset and leaves the cursor where the read began: match and
 * comment rewind it, and the other methods move only on success. The static name and value helpers
 * split a whole line without a lexer instance.
 */
package com.normetro.mimemessage;

import java.text.ParseException;
import java.util.HashMap;

/**
 * Character lexer shared by the rtsp, http, SDP field and entity header parsers. Each package's
 * Lexer registers its keywords and makes its own Token type.
 */
public abstract class LexerCore<T>
{
    /** Type of a run of token characters. */
    public static final int ID = 4095;

    /**
     * Characters besides letters and digits that may appear in an ID run.
     */
    private static final String TOKEN_CHARS = "-.!%*_+`'~";

    private String m_name;
    private String m_input;
    private int m_position;
    private T m_match;
    /**
     * The map is keyed by token id, so registering a second keyword under the same id replaces the
     * first.
     */
    private HashMap<Integer, String> m_keywords = new HashMap<Integer, String>();

    protected LexerCore(String name, String input)
    {
        m_name = name;
        m_input = input;
    }

    protected void addKeyword(String keyword, int id)
    {
        m_keywords.put(id, keyword);
    }

    protected abstract T createToken(String value, int type);

    /**
     * ID matches a run of token characters, a keyword id an ID run equal to the keyword (ignoring
     * case), any other value that single character.
     */
    public T match(int tok) throws ParseException
    {
        int start = m_position;
        // A tok that is neither ID nor a keyword id is read as a character code, so match('"')
        // expects a double quote.
        if (tok != ID && !m_keywords.containsKey(tok))
        {
            // At the end of the input lookAhead gives '\0', so this check fails there unless tok
            // is 0.
            if (lookAhead(0) != (char) tok)
                throw new ParseException(m_name + ": expected '" + (char) tok + "' in " + m_input, start);
            m_position++;
            m_match = createToken(String.valueOf((char) tok), tok);
            return m_match;
        }
        // The whole run is consumed even when a keyword is wanted, so "getx" fails against the
        // keyword "get" instead of matching a prefix.
        while (m_position < m_input.length() && isTokenChar(m_input.charAt(m_position)))
            m_position++;
        String value = m_input.substring(start, m_position);
        if (value.length() == 0 || (tok != ID && !value.equalsIgnoreCase(m_keywords.get(tok))))
        {
            // The cursor is rewound so the caller can try another token at the same place.
            m_position = start;
            throw new ParseException(m_name + ": expected token " + tok + " in " + m_input, start);
        }
        m_match = createToken(value, tok);
        return m_match;
    }

    public T getMatch()
    {
        return m_match;
    }

    public char lookAhead(int k) throws ParseException
    {
        int i = m_position + k;
        // '\0' stands for a position past the end; lookAhead never moves the cursor.
        return i < m_input.length() ? m_input.charAt(i) : '\0';
    }

    public void consume(int n)
    {
        // The cursor is clamped so that consume never moves past the end of the input.
        m_position = Math.min(m_position + n, m_input.length());
    }

    public void SPorHT()
    {
        skip(" \t");
    }

    public void trailingWS()
    {
        skip(" \t\r\n");
    }

    public String number() throws ParseException
    {
        int start = m_position;
        while (m_position < m_input.length() && Character.isDigit(m_input.charAt(m_position)))
            m_position++;
        if (m_position == start)
            throw new ParseException(m_name + ": expected a number in " + m_input, start);
        return m_input.substring(start, m_position);
    }

    /** Text up to, not including, delim (the rest of the input when delim does not occur). */
    public String getNextToken(char delim) throws ParseException
    {
        // Unlike getString, the delimiter is left unconsumed and a missing one is no error, e.g.
        // "a,b" with ',' gives "a" with the cursor on the comma.
        int end = m_input.indexOf(delim, m_position);
        if (end < 0)
            end = m_input.length();
        String retval = m_input.substring(m_position, end);
        m_position = end;
        return retval;
    }

    /** Text up to c, c consumed. */
    public String getString(char c) throws ParseException
    {
        int end = m_input.indexOf(c, m_position);
        if (end < 0)
            throw new ParseException(m_name + ": '" + c + "' not found in " + m_input, m_position);
        String retval = m_input.substring(m_position, end);
        // The delimiter is skipped, e.g. "GET /a" with a space gives "GET" with the cursor on the
        // slash.
        m_position = end + 1;
        return retval;
    }

    /** Rest of the current line, its CRLF or LF consumed. */
    public String getLine()
    {
        // For "abc\r\ndef" this returns "abc" and leaves the cursor on 'd'.
        int end = m_input.indexOf('\n', m_position);
        String retval = m_input.substring(m_position, end < 0 ? m_input.length() : end);
        m_position = end < 0 ? m_input.length() : end + 1;
        return retval.endsWith("\r") ? retval.substring(0, retval.length() - 1) : retval;
    }

    public String quotedString() throws ParseException
    {
        match('"');
        // Escapes are not handled: the value ends at the very next quote character.
        return getString('"');
    }

    /** At '(': the text between the parentheses, nesting allowed. */
    public String comment() throws ParseException
    {
        int start = m_position;
        match('(');
        // "(a(b)c)d" returns "a(b)c" with the cursor on 'd'.
        int depth = 1;
        for (int i = m_position; i < m_input.length(); i++)
        {
            char c = m_input.charAt(i);
            if (c == '(')
                depth++;
            else if (c == ')' && --depth == 0)
            {
                String retval = m_input.substring(m_position, i);
                m_position = i + 1;
                return retval;
            }
        }
        // Rewinds to before the '(' that match consumed.
        m_position = start;
        throw new ParseException(m_name + ": unclosed comment in " + m_input, start);
    }

    public int getPosition()
    {
        return m_position;
    }

    public void rewindInputPosition(int position)
    {
        // No bounds check is made; the value should come from getPosition.
        m_position = position;
    }

    public static String getFieldName(String line)
    {
        return part(line, '=', true);
    }

    public static String getFieldValue(String line)
    {
        return part(line, '=', false);
    }

    public static String getHeaderName(String line)
    {
        return part(line, ':', true);
    }

    public static String getHeaderValue(String line)
    {
        return part(line, ':', false);
    }

    private static String part(String line, char separator, boolean name)
    {
        // A null line gives null, the same as a line with no separator.
        int i = line == null ? -1 : line.indexOf(separator);
        if (i < 0)
            return null;
        // Splits at the first separator only, so "Host: a:80" gives name "Host" and value "a:80",
        // both trimmed.
        return (name ? line.substring(0, i) : line.substring(i + 1)).trim();
    }

    private void skip(String chars)
    {
        while (m_position < m_input.length() && chars.indexOf(m_input.charAt(m_position)) >= 0)
            m_position++;
    }

    private static boolean isTokenChar(char c)
    {
        // isLetterOrDigit also accepts non-ASCII letters and digits.
        return Character.isLetterOrDigit(c) || TOKEN_CHARS.indexOf(c) >= 0;
    }
}

package com.normetro.http.header;

/**
 * An HTTP header line: a name and its value text.
 */
public class Header
{
    protected String m_name;
    protected String m_value;

    public Header(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }

    public String encode()
    {
        return m_name + ": " + m_value + "\r\n";
    }
}

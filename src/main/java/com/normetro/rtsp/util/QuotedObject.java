package com.normetro.rtsp.util;

import com.normetro.rtsp.address.URI;
import com.normetro.rtsp.address.URIImpl;

import java.text.ParseException;
import java.util.Objects;

/**
 * Wrapper around a value that may be held either as text or as a native
 * Java type, with conversions to the common types.
 */

public class QuotedObject
{
    private Object m_value;

    public QuotedObject(Object value)
    {
        m_value = value;
    }

    public Object getValue()
    {
        return m_value;
    }

    @Override
    public boolean equals(Object otherObject)
    {
        if (otherObject == null || !otherObject.getClass().equals(getClass())) return false;

        QuotedObject other = (QuotedObject)otherObject;
        return other.m_value.equals(m_value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_value);
    }

    /**
     * Converts the underlying value to an int. 32 bit signed
     *
     * @throws NumberFormatException if the value cannot be converted
     */
    public int getAsInt() throws NumberFormatException
    {
        if (m_value instanceof Integer)
            return ((Integer)m_value).intValue();
        else if (m_value instanceof String)
            return Integer.parseInt((String)m_value);
        return -1;
    }
    
    /**
     * Converts the hex text string underlying value to an int. 32 bit signed
     *
     * @throws NumberFormatException if the value cannot be converted
     */
    public int getAsHexInt() throws NumberFormatException
    {
        if (m_value instanceof Integer) {
            return ((Integer)m_value).intValue();
        }
        else if (m_value instanceof String) {
            return Integer.parseInt((String)m_value, 16);
        }
        return -1;
    }

    /**
     * Only Float converts directly. A Double or Integer value gives -1.
     */
    public float getAsFloat()
    {
        if (m_value instanceof Float)
            return ((Float)m_value).floatValue();
        else if (m_value instanceof String)
            return Float.parseFloat((String)m_value);
        return -1;
    }

    public long getAsLong()
    {
        if (m_value instanceof Long)
            return ((Long)m_value).longValue();
        else if (m_value instanceof String)
            return Long.parseLong((String)m_value);
        return -1;
    }

    public URI getAsURI() throws ParseException
    {
        if (m_value instanceof URI)
            return (URI)m_value;
        else if (m_value instanceof String)
            return new URIImpl((String)m_value);
        return null;
    }

    /**
     * Any string other than "true", in any case, gives false.
     */
    public boolean getAsBoolean()
    {
        if (m_value instanceof Boolean)
            return ((Boolean)m_value).booleanValue();
        else if (m_value instanceof String)
            return ((String)m_value).equalsIgnoreCase("true");
        return false;
    }

    /**
     * Returns null unless the value was stored as a String.
     */
    public String getAsString()
    {
        return (m_value instanceof String ? ((String)m_value) : null);
    }

    /**
     * Returns the String rep of the underlying value in double-quotes
     */
    @Override
    public String toString()
    {
        return "\"" + m_value.toString() + "\"";
    }
}

/*
 * Stores name/value pairs with case-insensitive names by lowercasing every name on write, read,
 * lookup and removal. It renders the pairs as name=value text joined by a separator chosen at
 * construction. A clone gets its own map, and equality compares the stored pairs.
 */
package com.normetro.rtsp.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NameValueList implements Cloneable
{
    public final static String HEADER_PARAMS = "hdrParams";

    /**
     * Keys are always lowercase, so a second setValue with the same name in any case replaces the
     * earlier value.
     */
    private Map<String,Object> m_map;
    /**
     * Placed between entries by encode, never before the first entry or after the last.
     */
    private String m_separator;

    public NameValueList(String listName, String separator)
    {
        m_map = new HashMap<String,Object>();
        m_separator = separator;
    }

    public void setValue(String name, Object value)
    {
        m_map.put(name.toLowerCase(), value);
    }

    public Object getValue(String name)
    {
        return m_map.containsKey(name.toLowerCase()) ? m_map.get(name.toLowerCase()) : null;
    }

    public String getValueAsString(String name)
    {
        if (false == m_map.containsKey(name.toLowerCase())) return null;

        Object value = m_map.get(name.toLowerCase());
        return value.toString();
    }

    public Iterator<String> getNames()
    {
        return m_map.keySet().iterator();
    }

    public void removeName(String name)
    {
        if (m_map.containsKey(name.toLowerCase()))
            m_map.remove(name.toLowerCase());
    }

    public boolean hasName(String name)
    {
        return m_map.containsKey(name.toLowerCase());
    }

    public boolean isEmpty()
    {
        return m_map.isEmpty();
    }

    public String encode()
    {
        if (m_map.isEmpty()) return "";

        StringBuilder encoding = new StringBuilder();
        boolean bFirst = true;

        // Entries come out in HashMap order, not insertion order; e.g. ttl→5 and unicast→"" with
        // separator ";" can give "ttl=5;unicast" or "unicast;ttl=5".
        for (Map.Entry<String,Object> entry : m_map.entrySet())
        {
            if (!bFirst)
                encoding.append(m_separator);

            encoding.append(entry.getKey());

            String value = entry.getValue().toString();

            // if there's a value, append the "=value" string
            if (value.length() != 0)
                encoding.append("=").append(value);

            bFirst = false;
        }

        return encoding.toString();
    }

    @Override
    public Object clone()
    {
        try
        {
            NameValueList retval = (NameValueList)super.clone();
            // super.clone copies the field reference, so the copy needs a fresh map or its changes
            // would reach this list; the values are still the same objects.
            retval.m_map = new HashMap<String,Object>();

            for (Map.Entry<String,Object> entry : this.m_map.entrySet())
            {
                retval.m_map.put(entry.getKey(), entry.getValue());
            }

            return retval;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new Error("Cannot clone NameValueList");
        }
    }

    @Override
    public boolean equals(Object otherObject)
    {
        if (!otherObject.getClass().equals(getClass()))
            return false;

        NameValueList other = (NameValueList)otherObject;

        // Equal sizes, together with every key here being present in the other map, mean the two
        // key sets match.
        if (this.m_map.size() != other.m_map.size())
            return false;

        for (Map.Entry<String,Object> entry : this.m_map.entrySet())
        {
            if (false == other.m_map.containsKey(entry.getKey()))
                return false;

            if (false == other.m_map.get(entry.getKey()).equals(this.m_map.get(entry.getKey())))
                return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        return encode();
    }
}

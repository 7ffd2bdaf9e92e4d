/*
 * Both methods build plain Header objects; the Accept value joins type and subtype with a slash,
 * so text and html give "text/html".
 */
package com.normetro.http.header.impl;

import com.normetro.http.header.Header;
import com.normetro.http.header.HeaderFactory;

/**
 * Loaded by name by HttpFactory.
 */
public class HeaderFactoryImpl implements HeaderFactory
{
    public HeaderFactoryImpl()
    {}

    public Header createHeader(String name, String value)
    {
        return new Header(name, value);
    }

    public Header createAcceptHeader(String type, String subType)
    {
        return new Header("Accept", type + "/" + subType);
    }
}

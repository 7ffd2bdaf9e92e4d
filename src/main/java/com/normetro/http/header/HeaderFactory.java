/*
 * Creates headers from a name and value, with a dedicated builder for Accept.
 */
package com.normetro.http.header;

public interface HeaderFactory
{
    public Header createHeader(String name, String value);

    // Accept: type/subtype
    public Header createAcceptHeader(String type, String subType);
}

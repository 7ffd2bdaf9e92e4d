/*
 * Holds the package name where HTTP header implementations are located.
 */
package com.normetro.http;

public interface PackageNames
{
    public static final String HTTP_HEADERS_PACKAGE =  "com.normetro.http.header.impl";
    
}

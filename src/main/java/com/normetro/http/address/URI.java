/*
 * Declares the scheme, cloning and HTTP-URL check shared by URI implementations.
 */
package com.normetro.http.address;

public interface URI extends Cloneable {

    public String getScheme();
    
    public Object clone();

    public boolean isHttpURL();
    
    public String toString();
}

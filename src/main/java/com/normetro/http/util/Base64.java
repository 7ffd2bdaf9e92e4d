/*
 * Static Base64 helpers backed by java.util.Base64.
 */
package com.normetro.http.util;

/**
 * Base64 over java.util.Base64.
 */
public class Base64
{
    private Base64()
    {}

    public static String encodeBytes(byte[] source)
    {
        return encodeBytes(source, 0);
    }

    /**
     * @param options 8: no line breaks; otherwise lines of 76 characters.
     */
    public static String encodeBytes(byte[] source, int options)
    {
        if ((options & 8) != 0)
            return java.util.Base64.getEncoder().encodeToString(source);
        // The MIME encoder breaks lines every 76 characters with CRLF; option bit 8 gives one
        // unbroken line instead.
        return java.util.Base64.getMimeEncoder().encodeToString(source);
    }

    public static byte[] decode(String s)
    {
        // The MIME decoder ignores line breaks and other characters outside the alphabet, so
        // output from either encoder decodes.
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}

/*
 * Encodes a multi-line DESCRIBE request, longer than one 76-character base64 line, with options
 * value 8. It checks that the output has no CR or LF and that decoding it gives back the original
 * text.
 */
package com.normetro.http.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class Base64Test
{
    @Test
    void rtspRequestRoundTripsWithoutLineBreaks()
    {
        String describe = "DESCRIBE rtsp://relay.example:554/cam1 RTSP/1.0\r\n"
            + "CSeq: 2\r\n"
            + "Accept: application/sdp\r\n"
            + "User-Agent: player/1.0\r\n"
            + "\r\n";
        String encoded = Base64.encodeBytes(describe.getBytes(), 8);

        assertFalse(encoded.contains("\n") || encoded.contains("\r"));
        assertEquals(describe, new String(Base64.decode(encoded)));
    }
}

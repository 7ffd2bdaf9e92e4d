/*
 * Parses HTTP text that looks like RTSP-over-HTTP tunnel traffic with MessageParser, then builds
 * requests through Request and HeaderFactory and encodes them. The checks cover the type of
 * message returned, its method or status, how header lookup treats case, bodies framed by
 * Content-Length, how many characters were consumed, and whether encoding a parsed request
 * reproduces the same text.
 */
package com.normetro.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.normetro.http.address.HttpURLImpl;
import com.normetro.http.address.URIImpl;
import com.normetro.http.header.HeaderFactory;
import com.normetro.http.message.Message;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;

import java.util.List;

import org.junit.jupiter.api.Test;

class MessageParserTest
{
    @Test
    void tunnelGetRequestGivesMethodAndCookie() throws Exception
    {
        String get = "GET /cam1 HTTP/1.0\r\n"
            + "User-Agent: player\r\n"
            + "x-sessioncookie: 7f3a9c\r\n"
            + "Accept: application/x-rtsp-tunnelled\r\n"
            + "\r\n";
        MessageParser parser = new MessageParser();
        List<Message> messages = parser.parseStream(get, true);

        assertEquals(1, messages.size());
        Request request = assertInstanceOf(Request.class, messages.get(0));
        assertEquals("GET", request.getMethod());
        // The header was sent as "x-sessioncookie" but is found as "X-SessionCookie", so lookup
        // ignores case.
        assertEquals("7f3a9c", request.getHeader("X-SessionCookie").getValue());
        // Consuming the whole text shows that the final blank line ended the request.
        assertEquals(get.length(), parser.getCharsConsumed());
    }

    @Test
    void responseBodyIsReadByContentLength() throws Exception
    {
        String ok = "HTTP/1.0 200 OK\r\n"
            + "Content-Type: text/plain\r\n"
            + "Content-Length: 5\r\n"
            + "\r\n"
            + "hello";
        MessageParser parser = new MessageParser();
        // The leading CRLF is skipped. The body "hello" is exactly the 5 characters Content-Length
        // gives, so the 404 that follows is parsed as a second response with no body.
        String stream = "\r\n" + ok + "HTTP/1.0 404 Not Found\r\n\r\n";
        List<Message> messages = parser.parseStream(stream, false);

        assertEquals(2, messages.size());
        Response response = assertInstanceOf(Response.class, messages.get(0));
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getReasonPhrase());
        assertEquals("Not Found", ((Response) messages.get(1)).getReasonPhrase());
        assertEquals(stream.length(), parser.getCharsConsumed());
    }

    @Test
    void getBuiltLikeClientSessionIsReadBack() throws Exception
    {
        HeaderFactory headerFactory = HttpFactory.getInstance().createHeaderFactory();
        Request get = new Request();
        get.setMethod("GET");
        get.setRequestURI(new URIImpl("/cam1"));
        get.setHTTPVersion("HTTP/1.0");
        get.addHeader(headerFactory.createHeader("x-sessioncookie", "7f3a9c"));
        get.addHeader(headerFactory.createAcceptHeader("application", "x-rtsp-tunnelled"));
        get.addHeader(headerFactory.createHeader("Pragma", "no-cache"));

        String encoded = get.encode();
        assertEquals("GET /cam1 HTTP/1.0\r\n", encoded.substring(0, encoded.indexOf('\n') + 1));

        Request read = (Request) new MessageParser().parse(encoded);
        assertEquals("GET", read.getMethod());
        assertEquals("7f3a9c", read.getHeader("x-sessioncookie").getValue());
        assertEquals("application/x-rtsp-tunnelled", read.getHeader("Accept").getValue());
        // Encoding the parsed request must give back the same text, so header order and spelling
        // survive the round trip.
        assertEquals(encoded, read.encode());
    }

    @Test
    void absoluteUrlRequestLineHasTheAuthorityMarker() throws Exception
    {
        HttpURLImpl url = new HttpURLImpl();
        url.setHost("relay.example");
        url.setPort(8080);
        url.setPath("/cam1");
        Request get = new Request();
        get.setMethod("GET");
        get.setRequestURI(url);

        // When the request URI is an absolute URL, the request line carries it in full. HTTP/1.0
        // appears although no version was set, and with no headers the line is followed only by
        // the blank line.
        assertEquals("GET http://relay.example:8080/cam1 HTTP/1.0\r\n\r\n", get.encode());
    }
}

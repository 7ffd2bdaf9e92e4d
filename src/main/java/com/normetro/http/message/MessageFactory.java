package com.normetro.http.message;

import com.normetro.http.header.impl.StatusLine;

/**
 * Loaded by name by HttpFactory.
 */
public class MessageFactory
{
    public MessageFactory()
    {}

    /**
     * @return a Response with the status line "HTTP/1.0 statusCode reasonPhrase" and no headers.
     */
    public Response createResponse(int statusCode, String reasonPhrase)
    {
        StatusLine statusLine = new StatusLine();
        statusLine.setStatusCode(statusCode);
        statusLine.setReasonPhrase(reasonPhrase);
        Response response = new Response();
        response.setStatusLine(statusLine);
        return response;
    }
}

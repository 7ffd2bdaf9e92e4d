/*
 * Builds responses to requests. createResponse fills a new status line with the code and its
 * reason phrase, then adds the request's own CSeq header object to the response so the reply
 * carries the same sequence number.
 */
package com.normetro.rtsp.message;

import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.StatusLine;

/**
 * Loaded by name through RtspFactory.
 */
public class MessageFactory {

    public MessageFactory() {
    }

    /**
     * A response to the request, carrying its CSeq.
     */
    public Response createResponse(int statusCode, Request request) {
        StatusLine statusLine = new StatusLine();
        statusLine.setStatusCode(statusCode);
        statusLine.setReasonPhrase(reasonPhrase(statusCode));

        Response response = new Response();
        response.setStatusLine(statusLine);
        Header cseq = request.getHeader("CSeq");
        // A request without CSeq yields a response without one.
        if (cseq != null) {
            response.addHeader(cseq);
        }
        return response;
    }

    private static String reasonPhrase(int statusCode) {
        switch (statusCode) {
            case 200: return "OK";
            case 500: return "Internal Server Error";
            // Any code other than 200 or 500 gets a null reason phrase.
            default: return null;
        }
    }
}

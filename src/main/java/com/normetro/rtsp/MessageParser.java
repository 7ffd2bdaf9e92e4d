package com.normetro.rtsp;

import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.RequestLine;
import com.normetro.rtsp.header.impl.StatusLine;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.Request;
import com.normetro.rtsp.message.Response;
import com.normetro.rtsp.parser.HeaderParser;
import com.normetro.rtsp.parser.ParserFactory;
import com.normetro.rtsp.parser.RequestLineParser;
import com.normetro.rtsp.parser.StatusLineParser;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * The MessageParser class implements methods to read a String
 * object and then parse the textual String object that must represent a
 * stringified RTSP Message Structure. In the process of parsing the message, a
 * corresponding Structured RTSP Object is created.
 */
public class MessageParser {

    /**
     * Characters consumed by the last parseStream call, counting only complete messages and the
     * whitespace before them.
     */
    private int m_bufferPosition;

    /**
     * Parse the given message and return the corresponding RTSP Object.
     * @param data stringified RTSP message.
     * @return The first parsed RTSP Message object, or null if none was found.
     */
    public Message parse(String data) throws ParseException {

        List<Message> list = parseStream(data);

        // Only the first message is returned. Any further complete messages in data are parsed and
        // dropped, though getCharsConsumed still counts them.
        return(list == null)? null : list.get(0);
    }

    /**
     * Get the number of characters consumed by the last call to
     * parseStream().
     * @return int the current parsed offset into the input buffer.
     */
    public int getCharsConsumed() {
        
        return m_bufferPosition;
    }

    /**
     * Parse the given data into a list of complete messages.
     * @return List of messages, or null if no complete message was found.
     */
    public List<Message> parseStream(String data) throws ParseException {
        Message rtspMsg;
        int messageBoundary = 0, whiteSpace = 0;
        LinkedList<String> messageHeaders;

        // Reset on every call. The caller should drop getCharsConsumed() characters from its input
        // and pass the remainder plus new data next time.
        m_bufferPosition = 0;
        StringBuilder message = new StringBuilder(data);
        List<Message> list = new LinkedList<Message>();

        while(message.length() != 0) {

            /*
             * Be tolerant of extra new-lines or whitespace before the next
             * message, counting them as consumed.
             */
            whiteSpace = 0;
            while(message.length() != 0) {
                char first = message.charAt(0);
                if(first != '\r' && first != '\n' && first != ' ' && first != '\t')
                    break;
                whiteSpace++;
                message.deleteCharAt(0);
            }

            // Trailing whitespace with no message after it is not added to m_bufferPosition, so it
            // stays unconsumed.
            if(message.length() == 0)
                break;

            messageBoundary = message.indexOf("\r\n\r\n");
            // No blank line yet means the headers are incomplete; stop and leave the rest
            // unconsumed.
            if(messageBoundary == -1)
                break;

                // Passes the header block including the CRLF of its last line, which
                // prepareMessage relies on.
                messageHeaders = prepareMessage(message.substring(0,
                                                             messageBoundary+2));
                rtspMsg = parseHeaders(messageHeaders);

                ContentLengthHeader clh = rtspMsg.getContentLength();
                /*
                 * Obtain the Content Length of the Body part of the message
                 * from the "Content-Length" header. And if we do have a body
                 * part, we call getMessageBody to copy the body out of the
                 * input buffer.
                 */
                if ((clh != null) && (clh.getContentLength() != 0)) {
                    String body = getMessageBody(message,
                                                 messageBoundary + 4,
                                                 clh.getContentLength());
                    // The body has not fully arrived. The message is dropped and not counted, so
                    // it is parsed again when more data is supplied.
                    if (body == null)
                        break;
                    rtspMsg.setMessageContent(body);
                    // Content-Length is applied as a count of String chars, which matches the byte
                    // count only for single-byte encoded bodies.
                    messageBoundary += body.length();
                }

            // For example, with 2 leading whitespace chars, the blank line at index 40 and a
            // 5-char body, messageBoundary is 45 and 2 + 4 + 45 = 51 chars are consumed.
            m_bufferPosition = m_bufferPosition + whiteSpace + 4 +
                               messageBoundary;
            list.add(rtspMsg);
            message = new StringBuilder(message.subSequence(messageBoundary + 4,
                                                    message.length()));
        }

        // Null, not an empty list, when no complete message was found.
        return (list.size() == 0)? null : list;
    }


    /**
     * Expects a non-empty block ending in CRLF; each returned header keeps its trailing CRLF.
     */
    private LinkedList<String> prepareMessage(String msg)
                                                        throws ParseException {
        int start = 0;
        StringBuilder message = new StringBuilder(msg);

        /* Skip leading whitespace */
        while(message.charAt(0) == '\r' || message.charAt(0) == '\n' ||
                    message.charAt(0) == ' ' || message.charAt(0) == '\t')
            message.deleteCharAt(0);

        LinkedList<String> messageHeaders = new LinkedList<String>();
        int end;
        String header;

        /*
         * This code unfolds multiline headers. Here it checks if the header
         * starts with whitespace and if so, appends the line to the previous
         * line which is the previous header
         */
        while(start < message.length()) {
            end = message.indexOf("\r\n", start);
            if(end == -1)
                end = message.length();

            // Because the block ends in CRLF, end + 2 never passes the end of the string.
            header = message.substring(start, end+2);
            start = end + 2;

            /* Bail if we hit an empty line */
            if((header.length() == 0) || header.equals("\r\n"))
                break;

            /*
             * A line starting with whitespace continues the previous header.
             */
            if(header.charAt(0) == ' ' || header.charAt(0) == '\t') {
                // Leading whitespace is stripped and the line is joined to the previous header
                // with one space, e.g. "Session: 12\r\n" and "  ;timeout=60\r\n" become "Session:
                // 12 ;timeout=60\r\n". A continuation with no previous header stays a line of its
                // own.
                while(header.charAt(0) == ' ' || header.charAt(0) == '\t')
                    header = header.substring(1, header.length());
                /* Delete the \r\n at the end of the preceeding header */
                if(messageHeaders.size() != 0) {
                    String last =
                            messageHeaders.remove(messageHeaders.size()-1);
                    header = last.substring(0, last.length() - 2) +
                             " " + header;
                }
            }
            messageHeaders.add(header);
        }

        return messageHeaders;
    }

    /*
     * Parse a message listed as a list of string headers
     */
    private Message parseHeaders(LinkedList<String> messageHeaders)
                                                        throws ParseException {
        
        String hdrstring;
        Header header;
        HeaderParser hdrParser;

        /*
         * The first line is the Request line or, if it starts with
         * "RTSP/1.0", the Status line.
         */
        String firstLine = messageHeaders.get(0);
        Message rtspMsg;
        // Any first line not starting with "RTSP/1.0" is parsed as a request line.
        if(false == firstLine.startsWith("RTSP/1.0")) {
            rtspMsg = new Request();
            RequestLine rl = new RequestLineParser(firstLine).parse();
            ((Request)rtspMsg).setRequestLine(rl);
        } else {
            rtspMsg = new Response();
            StatusLine sl = new StatusLineParser(firstLine).parse();
            ((Response)rtspMsg).setStatusLine(sl);
        }

        // Starts at 1 because the first line was parsed above.
        for(int i = 1; i < messageHeaders.size(); i++) {
            hdrstring = messageHeaders.get(i);
            /*
             * Ignore empty header lines; headers for which no parser can be
             * created are logged and skipped.
             */
            if(hdrstring == null || hdrstring.trim().equals(""))
                continue;

            hdrParser = null;
            try {
                hdrParser =
                        ParserFactory.createParser(hdrstring);
            } catch(ParseException ex) {
                RTSPLogger.m_logger.info(
                        "MessageParser.parseHeaders: " + ex.getMessage());
                continue;
            }

            header = hdrParser.parse(); 
            rtspMsg.addHeader(header);
        }

        return rtspMsg;
    }

    /*
     * Read the message body and return it as a string, or null if not enough
     * characters are available.
     */
    private String getMessageBody(StringBuilder currentMessage, int consumed,
                                  int contentLength) throws ParseException {
        // Callers only pass non-zero lengths; a null here reads the same as an incomplete body.
        if (contentLength == 0) 
            return null;

        int endIndex = consumed + contentLength;
        if(endIndex > currentMessage.length()) {
            RTSPLogger.m_logger.info(
                    "MessageParser::getMessageBody: No enough bytes: " + 
                    "expecting: " + endIndex + " got: " + currentMessage.length());
            return null;
        }

        return currentMessage.substring(consumed, endIndex);
    }

}

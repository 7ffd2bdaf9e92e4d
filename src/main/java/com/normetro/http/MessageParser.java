package com.normetro.http;

import com.normetro.http.header.ContentLengthHeader;
import com.normetro.http.header.Header;
import com.normetro.http.header.impl.RequestLine;
import com.normetro.http.header.impl.StatusLine;
import com.normetro.http.message.Message;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;
import com.normetro.http.parser.HeaderParser;
import com.normetro.http.parser.ParserFactory;
import com.normetro.http.parser.RequestLineParser;
import com.normetro.http.parser.StatusLineParser;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class MessageParser
{
    private int m_bufferPointer;
    
    public MessageParser()
    {}

    /**
     * Parses a single Message.
     * 
     * @return - HttpMessage, or null if a complete message is not found in the
     * stream.
     */
    public Message parse(String data) throws ParseException
    {
        List<Message> list = parseStream(data, false);
        return (list == null ? null : list.get(0));
    }

    /**
     * Returns the number of buffer chars consumed by the last parse operation.
     */
    public int getCharsConsumed() {
        return m_bufferPointer;
    }

    /**
     * Parse data and return a list of parsed messages. It is assumed the 
     * buffer contains no truncated messages. An incomplete message is 
     * thrown out without generating an error, so this instance must be re-used
     * if successive calls to parseStream() are needed.
     * 
     * @param data - message data.
     * @param ignoreLength - boolean bodies are terminated by Content-Length
     * if one is found. Otherwise the body is ignored. Set this to true if you
     * use a streaming response.
     * @return a list of parsed messages.
     * @throws ParseException if flaky data is detected in the buffer.
     */
    public List<Message> parseStream(String data, boolean ignoreLength) 
        throws ParseException
    {
        m_bufferPointer = 0;

        int whiteSpace = 0;
        StringBuilder message = new StringBuilder(data);

        List<Message> list = new LinkedList<Message>();
                
        int consume = 0;

        while (0 != message.length()) {

            while (message.length() != 0)
            {
                char c = message.charAt(0);
                if (c == '\r' || c == '\n' || c == ' ' || c == '\t')
                {
                    ++whiteSpace;
                    message.deleteCharAt(0);
                    continue;
                }
                break;
            }
            if (message.length() == 0)
                break;

            // find end of this message
            consume = message.indexOf("\r\n\r\n");
            if (consume == -1) 
                break;  
        
            LinkedList<String> headers = prepareMessage(message.substring(0, consume+2));
            Message httpMsg = parseHeaders(headers);
        
            // if no content-length ignore body
            if (!ignoreLength)
            {
                // assumes Content-Length header is present if body is expected.
                ContentLengthHeader clh = httpMsg.getContentLength();
                if (clh != null && clh.getContentLength() != 0)
                {
                    String body = getMessageBody(
                        message, 
                        4+consume, 
                        httpMsg.getContentLength().getContentLength());
                    
                    httpMsg.setMessageContent(body);
                    
                    consume += body.length(); // update consume
                }
            }

            m_bufferPointer += (whiteSpace + 4 + consume);
            whiteSpace = 0;

            list.add(httpMsg);
            
            message = new StringBuilder(message.subSequence(consume+4, message.length()));
        }   

        return (list.size() == 0 ? null : list);
    }
    
    // prepare message headers for parsing
    private LinkedList<String> prepareMessage(String msg) throws ParseException
    {
        int start = 0;

        StringBuilder message = new StringBuilder(msg);

        // remove white spaces  
        while (message.charAt(0) == '\r' || message.charAt(0) == '\n' 
            || message.charAt(0) == ' ' || message.charAt(0) == '\t') {
            message.deleteCharAt(0);
        }

        LinkedList<String> messageHeaders = new LinkedList<String>();
        while (start < message.length())
        {
            // CR LF sequence terminates current header
            int end = message.indexOf("\r\n", start);
            if (end == -1) // possibly last header
                end = message.length();

            String header = message.substring(start, end+2);
            start = end + 2; // next header

            // end of headers ?
            if (header.length() == 0 || header.equals("\r\n"))
                break;

            // white space continues previous header?
            if (header.charAt(0) == ' ' || header.charAt(0) == '\t')
            {
                // remove leading white space
                while (header.charAt(0) == ' ' || header.charAt(0) == '\t')
                    header = header.substring(1, header.length());
                // fold into the previous header, if any
                if (messageHeaders.size() != 0) 
                {
                    String last = messageHeaders.remove(messageHeaders.size()-1);                    
                    // remove CRLF and add header
                    header = (last.substring(0, last.length() - 2)) + " " + header;
                }
            }

            messageHeaders.add(header);
        }
        return messageHeaders;
    }
    
    // parse HTTP headers
    private Message parseHeaders(LinkedList<String> messageHeaders) throws ParseException
    {
        // is this a request or response?
        Message httpMsg = null;
        String firstLine = messageHeaders.get(0);
        if (false == firstLine.startsWith("HTTP/1.0") && false == firstLine.startsWith("HTTP/1.1"))            
        {
            httpMsg = new Request();     
            // parse request line
            RequestLine rl = new RequestLineParser(firstLine).parse();
            ((Request)httpMsg).setRequestLine(rl);
        }
        else 
        {                    
            httpMsg = new Response();
            // parse status line
            StatusLine sl = new StatusLineParser(firstLine).parse();
            ((Response)httpMsg).setStatusLine(sl);
        }
        
        for (int i = 1; i < messageHeaders.size(); i++)
        {
            // parse headers
            String hdrstring = messageHeaders.get(i);

            if (hdrstring == null || hdrstring.trim().equals(""))
                continue;
            HeaderParser hdrParser = null;
            try
            {
                hdrParser = ParserFactory.createParser(hdrstring);
            }
            catch (ParseException ex) {
                // not a header, some flaky data ...
                HTTPLogger.m_logger.info("MessageParser.parseHeaders: " + ex.getMessage());
                continue;
            } 
            Header header = hdrParser.parse();
            httpMsg.addHeader(header);
        }        

        return httpMsg;
    }

    // extract the message body of the given length
    private String getMessageBody(StringBuilder currentMessage, int consumed, int contentLength) 
        throws ParseException
    {
        if (contentLength == 0)
            return null;

        int endIndex = consumed + contentLength;
        if (endIndex > currentMessage.length())
                throw new ParseException("MessageParser::getMessageBody: No enough bytes: expecting: " + 
                    endIndex + " got: " + currentMessage.length(), 0);
        
        return currentMessage.substring(consumed, endIndex);
    }
}

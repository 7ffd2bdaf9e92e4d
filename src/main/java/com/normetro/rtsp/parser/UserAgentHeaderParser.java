/*
 * Reads a header's value into a list of product tokens until the carriage return that ends the
 * line. Parenthesized comments keep their parentheses, and slash-delimited pieces are read one at
 * a time.
 */
package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.UserAgentHeaderImpl;

import java.text.ParseException;

public class UserAgentHeaderParser extends HeaderParser {
    
    public UserAgentHeaderParser(Lexer lexer) {
        super(lexer);
    }
    
    public UserAgentHeaderParser(String header) {
        super(header);
    }
    
    @Override
    public Header parse() throws ParseException {
        headerName(2101);
        UserAgentHeaderImpl userAgent = new UserAgentHeaderImpl();
        
        while (m_lexer.lookAhead(0) != '\r') {
            if (m_lexer.lookAhead(0) == '(') {
                String comment = m_lexer.comment();
                userAgent.addProductToken('(' + comment + ')');
                continue;
            }

            int marker = 0;
            String tok;
            try {
                marker = m_lexer.getPosition();
                tok = m_lexer.getString('/');
                // A token that ran to the line end still carries the '\r', so it is trimmed before
                // it is stored.
                if (tok.charAt(tok.length()-1) == '\r') tok = tok.trim();
                userAgent.addProductToken(tok);
                continue;
            } catch (ParseException ex) {
                // no '/' left: the rest of the line is the last token
                m_lexer.rewindInputPosition(marker);
                // Rewinding to the saved marker restarts this read at the token's first character,
                // not where the failed attempt stopped.
                tok = m_lexer.getString('\r');
                userAgent.addProductToken(tok);
            }
            // The last token has been consumed, so the loop ends without testing the lookahead
            // again.
            break;
        }
        
        m_lexer.trailingWS();
        return userAgent;
    }
}

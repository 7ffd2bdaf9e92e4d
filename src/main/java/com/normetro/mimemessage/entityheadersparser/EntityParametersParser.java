/*
 * Handles the parameter syntax shared by Content-Type and Content-Disposition, passing each pair
 * through nameValue into the header's parameter list. parse reads zero or more pairs, each led by
 * ';'. parseNameValueList clears the list and reads one or more pairs separated by ';'.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ParametersEntityHeader;

import java.text.ParseException;

public class EntityParametersParser extends EntityHeaderParser {

    public EntityParametersParser(final Lexer lexer) {
        super(lexer);
    }

    public EntityParametersParser(final String header) {
        super(header);
    }

    protected void parse(final ParametersEntityHeader parametersHeader) throws ParseException {
        this.m_lexer.SPorHT();
        // With no ';' after the main value, the loop does not run and no pairs are read.
        while (this.m_lexer.lookAhead(0) == ';') {
            this.m_lexer.consume(1);
            this.m_lexer.SPorHT();
            this.nameValue('=', parametersHeader.getParameters());
            this.m_lexer.SPorHT();
        }
    }

    protected void parseNameValueList(final ParametersEntityHeader parametersHeader) throws ParseException {
        // The list is cleared first, so pairs read earlier on this header are dropped.
        parametersHeader.removeParameters();
        while (true) {
            this.m_lexer.SPorHT();
            this.nameValue('=', parametersHeader.getParameters());
            this.m_lexer.SPorHT();
            if (this.m_lexer.lookAhead(0) == ';') {
                this.m_lexer.consume(1);
            } else {
                return;
            }
        }
    }
}

/*
 * A Session header holding a session id plus generic parameters. The timeout is kept as one of
 * those parameters rather than as a field.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.SessionHeader;

public class SessionHeaderImpl extends ParametersHeaderImpl implements SessionHeader {

    private String m_sessionId;

    public SessionHeaderImpl() {
        super("Session");
    }

    @Override
    public String getSessionId() {
        return m_sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.m_sessionId = sessionId;
    }

    @Override
    public int getTimeout() {
        return getParameterAsInt("timeout");
    }

    @Override
    public void setTimeout(int timeout) {
        // A value of -1 clears the timeout by removing the parameter, so it is no longer encoded.
        if (timeout == -1) {
            removeParameter("timeout");
        } else {
            setParameter("timeout", timeout);
        }
    }

    @Override
    public String encodeBody() {
        // The id comes first if it is set. A ';' and the parameters follow only when some
        // parameters exist, so with no id and some parameters the body starts with ';'.
        StringBuilder encoding = new StringBuilder();
        if (m_sessionId != null) {
            encoding.append(m_sessionId);
        }

        if (false == m_parameters.isEmpty()) {
            encoding.append(";").append(m_parameters.encode());
        }

        return encoding.toString();
    }
}

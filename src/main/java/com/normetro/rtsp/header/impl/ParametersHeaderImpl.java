package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.util.NameValueList;
import com.normetro.rtsp.util.Separators;

/**
 * A header with ';' separated name=value parameters. A parameter without a value is held as "".
 */
public abstract class ParametersHeaderImpl extends RTSPHeader {

    protected NameValueList m_parameters;

    protected ParametersHeaderImpl(String name) {
        super(name);
        m_parameters = new NameValueList(NameValueList.HEADER_PARAMS, Separators.SEMICOLON);
    }

    public void setParameter(String name, Object value) {
        m_parameters.setValue(name, value);
    }

    /**
     * Null when the parameter is absent.
     */
    public String getParameter(String name) {
        return m_parameters.getValueAsString(name);
    }

    /**
     * -1 when the parameter is absent.
     */
    public int getParameterAsInt(String name) {
        String value = m_parameters.getValueAsString(name);
        return (value == null) ? -1 : Integer.parseInt(value);
    }

    public void removeParameter(String name) {
        m_parameters.removeName(name);
    }
}

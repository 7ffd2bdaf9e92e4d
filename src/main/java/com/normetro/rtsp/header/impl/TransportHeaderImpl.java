/*
 * Models a Transport header, keeping the protocol, profile, optional lower transport, transport
 * type and the client and server port ranges in fields. Any other parameters stay in the inherited
 * parameter list. internalParse moves client_port and server_port out of that list into the port
 * fields. encodeBody then writes the fields followed by the remaining parameters, so each range
 * appears once. The setters store values without checks.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.TransportHeader;

import java.text.ParseException;

public class TransportHeaderImpl extends ParametersHeaderImpl implements TransportHeader {

    private String m_transportProtocol;
    private String m_profile;
    private String m_lowerTransport;
    private String m_transportType;
    /**
     * Each port is -1 when unset. A range is encoded only when neither its low nor its high is -1.
     */
    private int m_clientPortLow;
    private int m_clientPortHigh;
    private int m_serverPortLow;
    private int m_serverPortHigh;

    public TransportHeaderImpl() {
        super("Transport");

        // Until changed, these defaults encode as "UDP/AVP;multicast".
        m_transportProtocol = "UDP";
        m_profile = "AVP";
        m_lowerTransport = null;
        m_transportType = "multicast";
        m_clientPortLow = -1;
        m_clientPortHigh = -1;
        m_serverPortLow = -1;
        m_serverPortHigh = -1;
    }

    @Override
    public String getTransportProtocol() {
        return m_transportProtocol;
    }

    @Override
    public void setTransportProtocol(String transportProtocol) {
        m_transportProtocol = transportProtocol;
    }

    @Override
    public String getProfile() {
        return m_profile;
    }

    @Override
    public void setProfile(String profile) {
        m_profile = profile;
    }

    @Override
    public String getLowerTransport() {
        return m_lowerTransport;
    }

    @Override
    public void setLowerTransport(String lowerTransport) {
        m_lowerTransport = lowerTransport;
    }

    @Override
    public String getTransportType() {
        return m_transportType;
    }

    @Override
    public void setTransportType(String type) {
        m_transportType = type;
    }

    @Override
    public int getClientPortLow() {
        return m_clientPortLow;
    }

    @Override
    public void setClientPortLow(int port) {
        m_clientPortLow = port;
    }

    @Override
    public int getClientPortHigh() {
        return m_clientPortHigh;
    }

    @Override
    public void setClientPortHigh(int port) {
        m_clientPortHigh = port;
    }

    @Override
    public int getServerPortLow() {
        return m_serverPortLow;
    }

    @Override
    public void setServerPortLow(int port) {
        m_serverPortLow = port;
    }

    @Override
    public int getServerPortHigh() {
        return m_serverPortHigh;
    }

    @Override
    public void setServerPortHigh(int port) {
        m_serverPortHigh = port;
    }

    @Override
    public String encodeBody() {
        StringBuilder header = new StringBuilder();
        header.append(m_transportProtocol).append("/").append(m_profile);

        // A null lower transport or a null transport type is left out together with its separator.
        if (m_lowerTransport != null) {
            header.append("/").append(m_lowerTransport);
        }

        if (m_transportType != null) {
            header.append(";").append(m_transportType);
        }

        // With client ports 8000 and 8001 this adds ";client_port=8000-8001".
        if (m_clientPortLow != -1 && m_clientPortHigh != -1) {
            header.append(";").append("client_port").append("=")
                  .append(m_clientPortLow).append("-").append(m_clientPortHigh);
        }

        if (m_serverPortLow != -1 && m_serverPortHigh != -1) {
            header.append(";").append("server_port").append("=")
                  .append(m_serverPortLow).append("-").append(m_serverPortHigh);
        }

        // The remaining generic parameters follow the fixed fields after one ';'.
        if (false == m_parameters.isEmpty()) {
            header.append(";").append(m_parameters.encode());
        }

        return header.toString();
    }

    /**
     * Moves the generic client_port and server_port parameters into the port fields.
     */
    public void internalParse() throws ParseException {

        // Each value must be a String of the form low-high and is split at its first '-', so
        // "8000-8001" sets low to 8000 and high to 8001. A value with no '-' raises ParseException
        // at offset 0. A half that is not a decimal int raises NumberFormatException.
        String value;
        int sep;

        value = (String) m_parameters.getValue("client_port");
        if (value != null) {
            sep = value.indexOf("-");
            if (sep == -1) {
                throw new ParseException("Invalid client port parameter", 0);
            }
            m_clientPortLow = Integer.parseInt(value.substring(0, sep));
            m_clientPortHigh = Integer.parseInt(value.substring(sep + 1));
            // Removing the parameter keeps encodeBody from writing the range a second time through
            // m_parameters.
            removeParameter("client_port");
        }

        value = (String) m_parameters.getValue("server_port");
        if (value != null) {
            sep = value.indexOf("-");
            if (sep == -1) {
                throw new ParseException("Invalid server port parameter", 0);
            }
            m_serverPortLow = Integer.parseInt(value.substring(0, sep));
            m_serverPortHigh = Integer.parseInt(value.substring(sep + 1));
            removeParameter("server_port");
        }
    }

}

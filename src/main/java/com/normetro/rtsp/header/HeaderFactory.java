package com.normetro.rtsp.header;

import java.util.List;
import java.util.Locale;

public interface HeaderFactory
{
    public Header createAcceptLanguageHeader(Locale locale);
    public Header createCSeqHeader(int sequenceNumber);
    /**
     * lowerTransport may be null; a port pair is written only when both ends are not -1.
     */
    public TransportHeader createTransportHeader(String protocol, String profile, String lowerTransport,
                                                 String type, int clientPortLow, int clientPortHigh,
                                                 int serverPortLow, int serverPortHigh);
    public UserAgentHeader createUserAgentHeader(List<String> product);
    public ServerHeader createServerHeader(List<String> product);
    public Header createAcceptHeader(String type, String subType);
    /**
     * Basic authorization.
     */
    public Header createAuthorizationHeader(String user, String password);
    /**
     * A timeout of -1 writes no timeout parameter.
     */
    public SessionHeader createSessionHeader(String sessionId, int timeout);
    public Header createPublicHeader(String method);
    public Header createContentTypeHeader(String type, String subType);
}

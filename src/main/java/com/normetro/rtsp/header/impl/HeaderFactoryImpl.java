/*
 * Builds RTSP headers: Transport, Session, User-Agent and Server get their own implementation
 * classes filled through setters, while Accept-Language, CSeq, Accept, Authorization, Public and
 * Content-Type become ExtensionHeaderImpl instances with a preformatted value string. Each create
 * method builds a new header on every call, and the factory keeps no state.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.header.ServerHeader;
import com.normetro.rtsp.header.SessionHeader;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.header.UserAgentHeader;
import com.normetro.rtsp.util.Separators;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Loaded by name through RtspFactory. Headers without a class of their own are made as extension
 * headers.
 */
public class HeaderFactoryImpl implements HeaderFactory {

    public HeaderFactoryImpl() {
    }

    @Override
    public Header createAcceptLanguageHeader(Locale locale) {
        // toLanguageTag gives the BCP 47 form, so Locale.US becomes the value "en-US".
        return new ExtensionHeaderImpl("Accept-Language", locale.toLanguageTag());
    }

    @Override
    public Header createCSeqHeader(int sequenceNumber) {
        // The value is the decimal sequence number, so 7 gives a CSeq header with the value "7".
        return new ExtensionHeaderImpl("CSeq", Integer.toString(sequenceNumber));
    }

    @Override
    public TransportHeader createTransportHeader(String protocol, String profile, String lowerTransport,
                                                 String type, int clientPortLow, int clientPortHigh,
                                                 int serverPortLow, int serverPortHigh) {
        // Every argument goes to its setter unchanged, so null strings and -1 ports reach the
        // header exactly as given.
        TransportHeaderImpl transport = new TransportHeaderImpl();
        transport.setTransportProtocol(protocol);
        transport.setProfile(profile);
        transport.setLowerTransport(lowerTransport);
        transport.setTransportType(type);
        transport.setClientPortLow(clientPortLow);
        transport.setClientPortHigh(clientPortHigh);
        transport.setServerPortLow(serverPortLow);
        transport.setServerPortHigh(serverPortHigh);
        return transport;
    }

    @Override
    public UserAgentHeader createUserAgentHeader(List<String> product) {
        UserAgentHeaderImpl userAgent = new UserAgentHeaderImpl();
        // Tokens are added in list order; a null product list throws NullPointerException from the
        // for-each loop.
        for (String token : product) {
            userAgent.addProductToken(token);
        }
        return userAgent;
    }

    @Override
    public ServerHeader createServerHeader(List<String> product) {
        ServerHeaderImpl server = new ServerHeaderImpl();
        for (String token : product) {
            server.addProductToken(token);
        }
        return server;
    }

    @Override
    public Header createAcceptHeader(String type, String subType) {
        // The value is the type and the subtype with Separators.SLASH between them.
        return new ExtensionHeaderImpl("Accept", type + Separators.SLASH + subType);
    }

    @Override
    public Header createAuthorizationHeader(String user, String password) {
        // Basic credentials: user and password are joined by Separators.COLON, turned into UTF-8
        // bytes, encoded as standard padded Base64, then prefixed with "Basic ".
        String credentials = user + Separators.COLON + password;
        return new ExtensionHeaderImpl("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public SessionHeader createSessionHeader(String sessionId, int timeout) {
        SessionHeaderImpl session = new SessionHeaderImpl();
        session.setSessionId(sessionId);
        session.setTimeout(timeout);
        return session;
    }

    @Override
    public Header createPublicHeader(String method) {
        // The method string becomes the whole value, so several methods must be passed already
        // joined in one string.
        return new ExtensionHeaderImpl("Public", method);
    }

    @Override
    public Header createContentTypeHeader(String type, String subType) {
        // Content-Type is built as an extension header, joining its parts the same way as
        // createAcceptHeader, rather than as a header class of its own.
        return new ExtensionHeaderImpl("Content-Type", type + Separators.SLASH + subType);
    }
}

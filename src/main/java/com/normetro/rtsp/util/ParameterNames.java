/*
 * Holds lowercase parameter names, including transport parameters. Because they are lowercase,
 * they match the keys NameValueList stores, since it lowercases every name.
 */
package com.normetro.rtsp.util;

/**
 * Parameter names.
 */

public interface ParameterNames
{
    public final static String TIMEOUT = "timeout";

    public final static String CHARSET = "charset";
    public final static String URL = "url";
    public final static String SEQ = "seq";

    public final static String RTPTIME = "rtptime";

    // Transport Parameters
    public final static String DESTINATION = "destination";
    public final static String INTERLEAVED = "interleaved";

    public final static String TTL = "ttl";
    public final static String LAYERS = "layers";

    /**
     * PORT, CLIENT_PORT and SERVER_PORT are distinct names, so each is stored and looked up as its
     * own key.
     */
    public final static String PORT = "port";
    public final static String CLIENT_PORT = "client_port";
    public final static String SERVER_PORT = "server_port";

    public final static String SSRC = "ssrc";
    public final static String MODE = "mode";

    public final static String Q = "q";
}

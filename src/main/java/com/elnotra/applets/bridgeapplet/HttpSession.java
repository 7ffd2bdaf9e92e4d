package com.elnotra.applets.bridgeapplet;

import com.normetro.http.HttpFactory;
import com.normetro.http.header.Header;
import com.normetro.http.message.Message;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;
import com.normetro.network.Socket;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The bridge's side of one connection of a media player's RTSP-over-HTTP tunnel: the GET, which
 * keeps its connection for the RTSP replies, or the POST, which carries the base64 RTSP. The
 * x-sessioncookie header joins the two.
 */
public class HttpSession {

    public HttpSession(com.normetro.core.Thread thread, Socket socket)
    {
        m_socket = socket;
        m_cookie = null;
    }

    /**
     * Keeps the cookie. A GET is answered 200 OK; a POST is not answered.
     */
    public void handleMessage(Message message) throws IOException
    {
        Header cookie = message.getHeader("x-sessioncookie");
        if (cookie != null)
            m_cookie = cookie.getValue();

        if (message instanceof Request && ((Request) message).getMethod().equals("GET"))
        {
            Response response = HttpFactory.getInstance().createMessageFactory().createResponse(200, "OK");
            response.addHeader("Content-Type", "application/x-rtsp-tunnelled");
            String encoded = response.encode();
            AppletLogger.m_logger.fine("HttpSession.handleMessage: send\n" + encoded);
            m_socket.send(ByteBuffer.wrap(encoded.getBytes("UTF-8")));
        }
    }

    public String getCookie()
    {
        return m_cookie;
    }

    public Socket getSocket()
    {
        return m_socket;
    }

    public void endSession()
    {
        m_socket.disconnect();
    }

    private Socket m_socket;
    private String m_cookie;
}

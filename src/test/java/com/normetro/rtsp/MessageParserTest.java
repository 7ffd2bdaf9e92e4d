/*
 * Tests MessageParser on RTSP requests and responses, and the header, address and SDP objects it
 * builds. Partial input goes through parseStream, which answers only whole messages, while
 * getCharsConsumed tells how much of that call's input they used. Other tests cover Transport,
 * Session and User-Agent headers, RTSP URL encoding, equals and hashCode of hosts and quoted
 * values, and messages built through RtspFactory that are encoded and parsed back. The value
 * helper reads a header with no dedicated type as the first ExtensionHeader of an
 * ExtensionHeaderList.
 */
package com.normetro.rtsp;

import com.normetro.mimemessage.SDPMessage;
import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.rtsp.address.Host;
import com.normetro.rtsp.address.HostPort;
import com.normetro.rtsp.address.RtspURLImpl;
import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.ExtensionHeader;
import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.header.SessionHeader;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.header.impl.ExtensionHeaderList;
import com.normetro.rtsp.header.impl.TransportHeaderImpl;
import com.normetro.rtsp.header.impl.TransportHeaderList;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.Request;
import com.normetro.rtsp.message.Response;
import com.normetro.rtsp.util.QuotedObject;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MessageParserTest {

    /**
     * Two media descriptions; the body is all ASCII, so SDP.length() is also its byte count and
     * serves as Content-Length.
     */
    private static final String SDP = "v=0\r\n"
            + "o=- 1 1 IN IP4 127.0.0.1\r\n"
            + "s=Camera\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "t=0 0\r\n"
            + "m=video 0 RTP/AVP 96\r\n"
            + "a=rtpmap:96 H264/90000\r\n"
            + "a=control:video0\r\n"
            + "m=audio 0 RTP/AVP 0\r\n"
            + "a=control:audio0\r\n";

    private static String value(Message message, String name) {
        // The casts assume the header was parsed as an ExtensionHeaderList; CSeq at the end of the
        // file is read this way too.
        return ((ExtensionHeader) ((ExtensionHeaderList) message.getHeader(name)).getFirst()).getValue();
    }

    @Test
    void describeResponseSplitAcrossTwoReads() throws Exception {
        String options = "RTSP/1.0 200 OK\r\nCSeq: 1\r\nPublic: DESCRIBE, SETUP\r\n\r\n";
        String describe = "RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Base: rtsp://cam/live/\r\n"
                + "Content-Type: application/sdp\r\nContent-Length: " + SDP.length() + "\r\n\r\n" + SDP;
        String stream = options + describe;
        MessageParser parser = new MessageParser();

        // Cutting 25 characters leaves the DESCRIBE body shorter than its Content-Length. Only the
        // OPTIONS response comes back, and the consumed count stops at its end.
        List<Message> first = parser.parseStream(stream.substring(0, stream.length() - 25));
        assertEquals(1, first.size());
        assertEquals(options.length(), parser.getCharsConsumed());

        // The caller passes in the input again from the consumed offset. The count afterwards is
        // describe.length(), not the running total, so it measures only this call's input.
        List<Message> second = parser.parseStream(stream.substring(parser.getCharsConsumed()));
        assertEquals(1, second.size());
        assertEquals(describe.length(), parser.getCharsConsumed());
        Response response = (Response) second.get(0);
        assertEquals(200, response.getStatusCode());
        assertEquals("rtsp://cam/live/", value(response, "Content-Base"));
        // The application/sdp Content-Type makes getMIMEContent answer the body parsed as an
        // SDPMessage.
        List<SDPMessage.MediaDescription> media = ((SDPMessage) response.getMIMEContent()).getMediaDescriptions();
        assertEquals(2, media.size());
        assertEquals("audio", ((MediaDescriptionField) media.get(1).getFields("m").get(0)).getMedia());
    }

    @Test
    void setupRequestWithInterleavedTransportAndUserAgentComment() throws Exception {
        String setup = "SETUP rtsp://127.0.0.1:8554/live/video0 RTSP/1.0\r\nCSeq: 3\r\n"
                + "User-Agent: Lavf/58.76.100 (Linux; x86_64)\r\n"
                + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";

        Request request = (Request) new MessageParser().parse(setup);

        assertEquals("SETUP", request.getMethod());
        assertEquals("rtsp://127.0.0.1:8554/live/video0", request.getRequestLine().getURI().toString());
        // The parenthesised User-Agent comment is kept and encodes exactly as it was read.
        assertEquals("User-Agent: Lavf/58.76.100 (Linux; x86_64)\r\n", request.getHeader("User-Agent").encode());
        TransportHeader transport = (TransportHeader) ((TransportHeaderList) request.getHeader("Transport")).getFirst();
        // "RTP/AVP/TCP" splits into protocol, profile and lower transport, and the third part
        // reads back as "TCP".
        assertEquals("TCP", transport.getLowerTransport());
        assertEquals("unicast", transport.getTransportType());
        assertEquals("Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", transport.encode());
    }

    @Test
    void parsedUdpTransportEncodesEachPortRangeOnce() throws Exception {
        String setup = "SETUP rtsp://127.0.0.1:8554/live/video0 RTSP/1.0\r\nCSeq: 3\r\n"
                + "Transport: RTP/AVP;unicast;client_port=8000-8001\r\n\r\n";

        TransportHeader transport = (TransportHeader) ((TransportHeaderList) new MessageParser().parse(setup)
                .getHeader("Transport")).getFirst();

        // From client_port=8000-8001 the high end is 8001, and encode writes the range once.
        assertEquals(8001, transport.getClientPortHigh());
        assertEquals("Transport: RTP/AVP;unicast;client_port=8000-8001\r\n", transport.encode());
    }

    @Test
    void rtspUrlEncodesWithAuthorityAndTheSchemeOfItsFlag() throws Exception {
        RtspURLImpl url = new RtspURLImpl();
        // Setting the scheme to rtsps makes the URL secure. Turning the flag off switches the
        // encoded scheme to rtsp, so the scheme text follows the flag.
        url.setScheme("rtsps");
        url.setHost("cam");
        url.setPort(554);
        url.setPath("/live");
        assertEquals("rtsps://cam:554/live", url.encode());

        url.setSecure(false);
        assertEquals("rtsp://cam:554/live", url.encode());
    }

    @Test
    void equalHostsAndQuotedValuesMeetInHashSets() {
        // equals answers false for null and for a Host built with no name.
        assertFalse(new Host("cam").equals(null) || new Host("cam").equals(new Host()));
        assertFalse(new HostPort("cam", 554).equals(null));
        // Two HostPorts built with no arguments are equal.
        assertEquals(new HostPort(), new HostPort());
        // Host equality ignores case, and hashCode agrees with it, so "cam" and "CAM" collapse
        // into one set entry.
        assertEquals(1, new HashSet<Object>(List.of(new Host("cam"), new Host("CAM"))).size());
        assertEquals(1, new HashSet<Object>(List.of(new HostPort("cam", 554), new HostPort("cam", 554))).size());
        // QuotedObjects with the same text are equal and hash alike.
        assertEquals(1, new HashSet<Object>(List.of(new QuotedObject("a b"), new QuotedObject("a b"))).size());
    }

    @Test
    void setupResponseSessionTimeout() throws Exception {
        String response = "RTSP/1.0 200 OK\r\nCSeq: 3\r\nSession: 4F2A91C3;timeout=60\r\n"
                + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";

        SessionHeader session = (SessionHeader) new MessageParser().parse(response).getHeader("Session");

        // The id is the text before ";", and the timeout parameter reads as the number 60.
        assertEquals("4F2A91C3", session.getSessionId());
        assertEquals(60, session.getTimeout());
    }

    @Test
    void builtMessagesReadBackByPeer() throws Exception {
        HeaderFactory headers = RtspFactory.getInstance().createHeaderFactory();
        Request setup = new Request();
        setup.setMethod("SETUP");
        setup.setRequestURI(new URIImpl("rtsp://cam/live/audio0"));
        setup.addHeader(headers.createCSeqHeader(4));
        TransportHeader transport = headers.createTransportHeader("RTP", "AVP", "TCP", "unicast", -1, -1, -1, -1);
        // The interleaved channel pair is set as a raw parameter string, and the check below reads
        // it back unchanged.
        transport.setParameter("interleaved", "10-11");
        setup.addHeader(transport);
        setup.addHeader(headers.createUserAgentHeader(Arrays.asList("Bridge 1.0")));

        // Round trip: the request encoded by the builder must parse back to the same URI and
        // Transport parameter.
        Request read = (Request) new MessageParser().parse(setup.encode());
        assertEquals("rtsp://cam/live/audio0", read.getRequestURI().toString());
        TransportHeaderImpl readTransport =
                (TransportHeaderImpl) ((TransportHeaderList) read.getHeader("Transport")).getFirst();
        assertEquals("10-11", readTransport.getParameter("interleaved"));

        // The response is built from the parsed request. The checks below show it copies CSeq 4
        // and reads with reason phrase "OK" for status 200.
        Response describe = RtspFactory.getInstance().createMessageFactory().createResponse(200, read);
        // setContent takes the body and its Content-Type. The encoded length must let the parser
        // consume exactly the whole encoded text, as checked below.
        describe.setContent(SDPMessage.parse(SDP), headers.createContentTypeHeader("application", "sdp"));
        MessageParser parser = new MessageParser();
        String encoded = describe.encode();
        Response readResponse = (Response) parser.parse(encoded);
        assertEquals(encoded.length(), parser.getCharsConsumed());
        assertEquals("OK", readResponse.getReasonPhrase());
        assertEquals("4", value(readResponse, "CSeq"));
        // The SDP body survives encode and parse with both media descriptions.
        assertEquals(2, ((SDPMessage) readResponse.getMIMEContent()).getMediaDescriptions().size());
    }
}

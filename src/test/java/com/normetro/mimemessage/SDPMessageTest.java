/*
 * Tests SDP parsing and encoding. A body is parsed into session fields and a list of media
 * descriptions, and each description is read back through the attributes helper into a map keyed
 * by attribute name, plus "m" for the media type. Encoding builds a message field by field and
 * checks the exact CRLF-ended text: session fields first, then each media description's fields in
 * the order they were added. Single lines go through SDPField.parseField and encode back
 * unchanged, and a malformed media line makes parse throw ParseException.
 */
package com.normetro.mimemessage;

import com.normetro.mimemessage.sdp.fields.AttributeField;
import com.normetro.mimemessage.sdp.fields.BandwidthField;
import com.normetro.mimemessage.sdp.fields.ConnectionField;
import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.OriginField;
import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.mimemessage.sdp.fields.SessionNameField;
import com.normetro.mimemessage.sdp.fields.TimeField;
import com.normetro.mimemessage.sdp.fields.VersionField;
import org.junit.jupiter.api.Test;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SDPMessageTest
{
	// the attribute values of one media description, read as ClientSession reads them
	private static Map<String, String> attributes(SDPMessage.MediaDescription md)
	{
		// Keyed by attribute name, so if a description repeats an attribute, put keeps only the
		// last value.
		Map<String, String> retval = new HashMap<String, String>();
		// get(0) assumes each media description's field list holds at least one m= field, and the
		// cast assumes it is a MediaDescriptionField.
		retval.put("m", ((MediaDescriptionField) md.getFields("m").get(0)).getMedia());
		for (SDPField sd : md.getFields("a"))
		{
			AttributeField af = (AttributeField) sd;
			// The key is the attribute name before the colon and the value is the re-encoded rest,
			// so "a=control:trackID=1" gives control to trackID=1.
			retval.put(af.getAttributeField(), af.getParsedAttributeValue().encode());
		}
		return retval;
	}

	@Test
	void parseSplitsMediaDescriptionsAndReadsTheirAttributes() throws ParseException
	{
		// Session and video lines end in CRLF but the audio lines end in bare LF, so parse must
		// accept both endings. The a=control:* before the first m= line belongs to the session,
		// which is why the video map later shows trackID=1 for control.
		String body = "v=0\r\n"
			+ "o=- 1234 1 IN IP4 192.168.1.10\r\n"
			+ "s=Camera 1\r\n"
			+ "c=IN IP4 0.0.0.0\r\n"
			+ "t=0 0\r\n"
			+ "a=control:*\r\n"
			+ "m=video 0 RTP/AVP 96\r\n"
			+ "b=AS:500\r\n"
			+ "a=rtpmap:96 H264/90000\r\n"
			+ "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0IAH5WoFAFuQA==,aM48gA==\r\n"
			+ "a=control:trackID=1\r\n"
			+ "m=audio 0 RTP/AVP 97\n"
			+ "a=rtpmap:97 MPEG4-GENERIC/16000/2\n"
			+ "a=control:trackID=2\n";

		List<SDPMessage.MediaDescription> mediaList = SDPMessage.parse(body).getMediaDescriptions();

		// Each m= line opens a new media description, and the following b= and a= lines go to it:
		// two m= lines give two descriptions.
		assertEquals(2, mediaList.size());
		Map<String, String> video = attributes(mediaList.get(0));
		assertEquals("video", video.get("m"));
		assertEquals("trackID=1", video.get("control"));
		assertEquals("96 H264/90000", video.get("rtpmap"));
		// The fmtp value keeps its '=', ';' and ',' characters unchanged through parse and encode.
		assertEquals("96 packetization-mode=1;sprop-parameter-sets=Z0IAH5WoFAFuQA==,aM48gA==", video.get("fmtp"));
		Map<String, String> audio = attributes(mediaList.get(1));
		assertEquals("audio", audio.get("m"));
		assertEquals("trackID=2", audio.get("control"));
		assertEquals("97 MPEG4-GENERIC/16000/2", audio.get("rtpmap"));
	}

	@Test
	void encodeWritesSessionFieldsThenMediaDescriptions()
	{
		SDPMessage sdp = new SDPMessage();
		// Fields left unset take defaults: VersionField gives "v=0", an origin with no user gives
		// "-" and "IN IP4", and TimeField gives "t=0 0".
		sdp.addGenericField(new VersionField());
		OriginField o = new OriginField();
		o.setSessionId(5);
		o.setSessionVersion(5);
		o.setAddress("127.0.0.1");
		sdp.addGenericField(o);
		SessionNameField sn = new SessionNameField();
		sn.setSessionName("RTSP Stream");
		sdp.addGenericField(sn);
		ConnectionField cf = new ConnectionField();
		cf.setAddress("0.0.0.0");
		sdp.addGenericField(cf);
		sdp.addGenericField(new TimeField());
		AttributeField af = new AttributeField();
		// The attribute is set as one "name:value" string, and encode writes it back after "a=".
		af.setAttributeField("control:*");
		sdp.addGenericField(af);

		SDPMessage.MediaDescription vmd = new SDPMessage.MediaDescription();
		MediaDescriptionField vmdf = new MediaDescriptionField();
		vmdf.setMedia("video");
		// Only media, port and format are set, yet the expected line reads "m=video 0 RTP/AVP 96",
		// so the transport protocol defaults to RTP/AVP.
		vmdf.setPort(0);
		vmdf.addFormat("96");
		vmd.addField(vmdf);
		BandwidthField bf = new BandwidthField();
		// Bandwidth 0 encodes as "b=AS:0": AS is the default bandwidth type.
		bf.setBandwidth(0);
		vmd.addField(bf);
		af = new AttributeField();
		af.setAttributeField("rtpmap:96 H264/90000");
		vmd.addField(af);
		af = new AttributeField();
		af.setAttributeField("control:trackID=1");
		vmd.addField(af);
		sdp.addMediaDescription(vmd);

		assertEquals("v=0\r\n"
			+ "o=- 5 5 IN IP4 127.0.0.1\r\n"
			+ "s=RTSP Stream\r\n"
			+ "c=IN IP4 0.0.0.0\r\n"
			+ "t=0 0\r\n"
			+ "a=control:*\r\n"
			+ "m=video 0 RTP/AVP 96\r\n"
			+ "b=AS:0\r\n"
			+ "a=rtpmap:96 H264/90000\r\n"
			+ "a=control:trackID=1\r\n", sdp.encode());
	}

	@Test
	void ntpTimesAndAPortCountEncodeAsParsed() throws ParseException
	{
		// 3034423619 and 3042462419 are above Integer.MAX_VALUE (2147483647), so time fields must
		// hold wider values to round trip. "49170/2" is a port with a port count that must survive
		// encode.
		for (String line : new String[] { "t=3034423619 3042462419\r\n", "m=audio 49170/2 RTP/AVP 0 8\r\n" })
			assertEquals(line, SDPField.parseField(line).encode());
	}

	@Test
	void parseRejectsAMalformedField()
	{
		// The m= line lacks its port, so "RTP/AVP" sits where the port belongs and parsing the
		// whole message fails.
		assertThrows(ParseException.class, () -> SDPMessage.parse("v=0\r\nm=video RTP/AVP 96\r\n"));
	}
}

/*
 * Runs the server side of an RTSP session and forwards media to the connected player.
 * handleMessage answers OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE and TEARDOWN, building an SDP
 * description from the properties and choosing UDP socket pairs or TCP interleaving. A DESCRIBE
 * that arrives before properties exist is held and replayed from setProperties. Once PLAY moves
 * the state to PLAYING, sourceData counts received video packets and sends each buffer to the
 * player with the transport SETUP chose. Any failure while handling a request sends a 500 and ends
 * the session through release.
 */
package com.normetro.rtsp;

import com.normetro.mimemessage.SDPMessage;
import com.normetro.mimemessage.sdp.fields.AttributeField;
import com.normetro.mimemessage.sdp.fields.BandwidthField;
import com.normetro.mimemessage.sdp.fields.ConnectionField;
import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.OriginField;
import com.normetro.mimemessage.sdp.fields.SessionNameField;
import com.normetro.mimemessage.sdp.fields.TimeField;
import com.normetro.mimemessage.sdp.fields.VersionField;
import com.normetro.network.Socket;
import com.normetro.rtsp.address.URI;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.header.impl.TransportHeaderList;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.Request;
import com.normetro.rtsp.message.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ServerSession extends Session {

	/**
	 * Control names advertised in the DESCRIBE reply; SETUP decides which stream a request is for
	 * by checking whether its URL ends with one of them.
	 */
	private static String m_videoId = "video0";
	private static String m_audioId = "audio0";

	/**
	 * Only PLAYING changes behaviour: sourceData forwards media only in that state. The two SETUP
	 * states record whichever stream was set up last.
	 */
	private enum RtspState {
		IDLE, 
		SETUP_AUDIO_COMPLETE, 
		SETUP_VIDEO_COMPLETE, 
		PLAYING, 
		PAUSED
	}

	private RtspState m_rtspState = RtspState.IDLE;
	private boolean m_disableAudio;
	/**
	 * A DESCRIBE held back because no properties were set yet; setProperties replays it and then
	 * clears it.
	 */
	private Request m_describeRequest;
	private static final List<String> SERVER = new ArrayList<String>();
	private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();
	private String m_requestURI = null;

	static {
		SERVER.add("MF 1.0");
	}
	
	/**
	 * Next expected 16-bit video RTP sequence number; 0 means unknown, so the next packet sets it
	 * without counting drops.
	 */
	public int m_expectedVideoSeqNum;
	/**
	 * The m_total counters run for the whole session, while the m_n counters cover one interval
	 * and are zeroed by resetStats.
	 */
	public int m_totalRxPktDropped;
	public int m_totalRxPkts;
	public int m_nRxPktDropped;
	public int m_nRxPkts;
	public int m_nRxFrames;
	public int m_nTxPkts;
	public int m_nTxBytes;		
	
	public ServerSession(com.normetro.core.Thread thread, Socket recvSocket, Socket sendSocket, RTSPListener listener, boolean disableAudio) {
		super(thread, recvSocket, sendSocket, listener);

		m_disableAudio = disableAudio;

		m_expectedVideoSeqNum = 0;
		m_totalRxPktDropped = 0;
		m_totalRxPkts = 0;
		m_nRxPkts = 0;
		m_nRxPktDropped = 0;				
	}

	/**
	 * Builds a 200 response with a Server header, fills it by method, then sends it in the finally
	 * block. If any step throws, the response is dropped and a 500 is sent instead, and release
	 * ends the session. A deferred DESCRIBE sets send to false, so nothing goes out until
	 * setProperties replays it.
	 */
	public void handleMessage(Message message, InetSocketAddress srcAddr) {
		if (message instanceof Request) {
			Request request = (Request) message;

			Response response = null;
			boolean send = true;
			boolean playrequest = false;

			try {
				response = m_messageFactory.createResponse(200, request);
				response.addHeader(m_headerFactory.createServerHeader(SERVER));

				String method = request.getMethod();

				// Methods not listed below still get a bare 200 with only the Server header.
				if (method.equals("OPTIONS")) {
					// The first OPTIONS or DESCRIBE fixes the URI returned by GetRequestURI; later
					// requests never change it.
					if (m_requestURI == null) {
						m_requestURI = request.getRequestURI().toString();
					}

					response.addHeader(m_headerFactory.createPublicHeader("DESCRIBE"));
					response.addHeader(m_headerFactory.createPublicHeader("SETUP"));
					response.addHeader(m_headerFactory.createPublicHeader("PLAY"));
					response.addHeader(m_headerFactory.createPublicHeader("PAUSE"));
					response.addHeader(m_headerFactory.createPublicHeader("TEARDOWN"));

					m_listener.rtspSessionCommandReceived(this, request);
				}

				else if (method.equals("DESCRIBE")) {
					if (m_requestURI == null) {
						m_requestURI = request.getRequestURI().toString();
					}

					//
					// If no properties set, notify listener to set it. If
					// the listener replies before DESCRIBE response is
					// sent, then a DESCRIBE response will be generated.
					//
					if (m_properties == null) {
						m_listener.rtspSessionDescriptionNeeded(this);
					}

					//
					// If properties have been set, create an SDP reply now
					// and a DESCRIBE response; otherwise send is set to false
					// so that the DESCRIBE request can be processed when the
					// properties have been set.
					//
					if (m_properties != null) {
						SDPMessage sdp = new SDPMessage();

						VersionField v = new VersionField();
						sdp.addGenericField(v);

						OriginField o = new OriginField();
						// One timestamp serves as origin session id, session version and etag, so
						// all three match in a single reply.
						long time = System.currentTimeMillis();
						o.setSessionId(time);
						o.setSessionVersion(time);
						o.setAddress(m_recvSocket.getLocalAddress().getAddress().getHostAddress());
						sdp.addGenericField(o);

						SessionNameField sn = new SessionNameField();
						sn.setSessionName("RTSP Stream");
						sdp.addGenericField(sn);

						ConnectionField cf = new ConnectionField();
						cf.setAddress("0.0.0.0");
						sdp.addGenericField(cf);

						TimeField tf = new TimeField();
						sdp.addGenericField(tf);

						AttributeField af = new AttributeField();
						af.setAttributeField("range:npt=0-");
						sdp.addGenericField(af);

						af = new AttributeField();
						af.setAttributeField("control:*");
						sdp.addGenericField(af);

						af = new AttributeField();
						af.setAttributeField("etag:" + time);
						sdp.addGenericField(af);

						// The format is expected as payload type, a space, then the rtpmap
						// encoding; for "96 H264/90000" the m= line gets format "96" and the full
						// string goes into rtpmap.
						String videoFormat = (String) m_properties.get("video_format");
						if (videoFormat != null && videoFormat.length() > 0) {
							videoFormat = videoFormat.trim();

							SDPMessage.MediaDescription vmd = new SDPMessage.MediaDescription();

							MediaDescriptionField vmdf = new MediaDescriptionField();
							vmdf.setMedia("video");
							vmdf.setPort(0);
							vmdf.addFormat(videoFormat.substring(0, videoFormat.indexOf(' ')));
							vmd.addField(vmdf);

							BandwidthField bf = new BandwidthField();
							bf.setBandwidth(0);
							vmd.addField(bf);

							af = new AttributeField();
							af.setAttributeField("rtpmap:" + videoFormat);
							vmd.addField(af);

							af = new AttributeField();
							af.setAttributeField("control:" + m_videoId);
							vmd.addField(af);

							String videoFmtp = (String) m_properties.get("video_fmtp");
							if (videoFmtp != null && videoFmtp.length() > 0) {
								af = new AttributeField();
								af.setAttributeField("fmtp:" + videoFmtp);
								vmd.addField(af);
							}

							String videoFramerate = (String) m_properties.get("video_framerate");
							if (videoFramerate != null && videoFramerate.length() > 0) {
								af = new AttributeField();
								af.setAttributeField("framerate:" + videoFramerate);
								vmd.addField(af);
							}

							sdp.addMediaDescription(vmd);
						}

						// Audio is described whenever audio_format is set, even if m_disableAudio
						// is true; disabling only drops audio buffers in sourceData.
						String audioFormat = (String) m_properties.get("audio_format");
						if (audioFormat != null && audioFormat.length() > 0) {
							audioFormat = audioFormat.trim();

							SDPMessage.MediaDescription amd = new SDPMessage.MediaDescription();

							MediaDescriptionField amdf = new MediaDescriptionField();
							amdf.setMedia("audio");
							amdf.setPort(0);
							amdf.addFormat(audioFormat.substring(0, audioFormat.indexOf(' ')));
							amd.addField(amdf);

							BandwidthField bf = new BandwidthField();
							bf.setBandwidth(16);
							amd.addField(bf);

							af = new AttributeField();
							af.setAttributeField("rtpmap:" + audioFormat);
							amd.addField(af);

							af = new AttributeField();
							af.setAttributeField("control:" + m_audioId);
							amd.addField(af);

							String audioFmtp = (String) m_properties.get("audio_fmtp");
							if (audioFmtp != null && audioFmtp.length() > 0) {
								af = new AttributeField();
								af.setAttributeField("fmtp:" + audioFmtp);
								amd.addField(af);
							}

							String audioPtime = (String) m_properties.get("audio_ptime");
							if (audioPtime != null && audioPtime.length() > 0) {
								af = new AttributeField();
								af.setAttributeField("ptime:" + audioPtime);
								amd.addField(af);
							}

							sdp.addMediaDescription(amd);
						}

						response.setContent(sdp, m_headerFactory.createContentTypeHeader("application", "sdp"));
					} else {
						// Reached only when the listener did not supply properties during
						// rtspSessionDescriptionNeeded.
						RTSPLogger.m_logger.info("SesrverSession.handleMessage: Session description not yet available");
						// Will generate a DESCRIBE response after the
						// properties have been set.
						m_describeRequest = request;
						send = false;
					}
				}

				else if (method.equals("SETUP")) {
					// One id is made on the first SETUP and reused for both streams and for PLAY,
					// PAUSE and TEARDOWN.
					if (m_sessionId == null) {
						m_sessionId = generateSessionId();
					}

					URI url = request.getRequestLine().getURI();
					String urlString = url.toString();

					response.addHeader(m_headerFactory.createSessionHeader(m_sessionId, m_sessionTimeout));

					// Choose between TCP or UDP
					TransportHeaderList thl = (TransportHeaderList) request.getHeader("Transport");
					// A Transport header whose list has no first entry is rejected; the
					// IOException leads to a 500 and the end of the session.
					TransportHeader th = (TransportHeader) thl.getFirst();

					if (th == null) {
						RTSPLogger.m_logger.severe("ServerSession.handleMessage: [SETUP] missing transport header");
						throw new IOException("Missing transport header");
					}

					// A missing lower transport is treated as UDP, the RTP/AVP default.
					if (th.getLowerTransport() == null || th.getLowerTransport().equals("UDP")) {
						int client_port = th.getClientPortLow();
						int server_port;

						if (urlString.endsWith(m_audioId)) {
							// Element 0 of the pair carries RTP and element 1 RTCP, matching the
							// routing in sourceData; the peer address is the request's source host
							// with the client's RTP port.
							m_audioSocketPair = createUDPSocketPair(new InetSocketAddress(srcAddr.getAddress().getHostAddress(), client_port));
							server_port = m_audioSocketPair[0].getLocalAddress().getPort();
							m_rtspState = RtspState.SETUP_AUDIO_COMPLETE;
						} else if (urlString.endsWith(m_videoId)) {
							m_videoSocketPair = createUDPSocketPair(new InetSocketAddress(srcAddr.getAddress().getHostAddress(), client_port));
							server_port = m_videoSocketPair[0].getLocalAddress().getPort();
							m_rtspState = RtspState.SETUP_VIDEO_COMPLETE;
						} else {
							RTSPLogger.m_logger.severe("ServerSession.handleMessage: [SETUP] invalid URL: " + urlString);
							throw new IOException("Invalid URL: " + urlString);
						}

						// Create the transport header for response
						response.addHeader(m_headerFactory.createTransportHeader("RTP", "AVP", "UDP", "unicast", client_port, client_port + 1, server_port, server_port + 1));
					} else if (th.getLowerTransport().equals("TCP")) {
						// Ports are -1 here because interleaved data shares the RTSP connection;
						// the channel pair goes into the interleaved parameter instead, such as
						// channel-to-channel+1.
						int channel;
						if (urlString.endsWith(m_audioId)) {
							channel = AUDIO_CHANNEL_ID;
							m_rtspState = RtspState.SETUP_AUDIO_COMPLETE;
						} else if (urlString.endsWith(m_videoId)) {
							channel = VIDEO_CHANNEL_ID;
							m_rtspState = RtspState.SETUP_VIDEO_COMPLETE;
						} else {
							RTSPLogger.m_logger.severe("ServerSession.handleMessage: [SETUP] invalid URL: " + urlString);
							throw new IOException("Invalid URL: " + urlString);
						}

						// Create the transport header for response
						TransportHeader sth = m_headerFactory.createTransportHeader("RTP", "AVP", "TCP", "unicast", -1, -1, -1, -1);
						sth.setParameter("interleaved", channel + "-" + (channel + 1));
						response.addHeader(sth);
						m_interleaved = true;
					}

					// Interleaved frames start with '$', then a channel byte and a 16-bit length;
					// only the '$' is fixed here, and sourceData fills bytes 1 to 3 per packet.
					if (m_interleaved) {
						m_audioHeaderBuffer = ByteBuffer.allocate(4);
						m_audioHeaderBuffer.put(0, (byte) '$');
						
						m_videoHeaderBuffer = ByteBuffer.allocate(4);
						m_videoHeaderBuffer.put(0, (byte) '$');						
					} 
				}

				else if (method.equals("PLAY")) {
					// PLAY changes state before the response goes out, but the listener is told
					// the session started only after that response was sent.
					response.addHeader(m_headerFactory.createSessionHeader(m_sessionId, m_sessionTimeout));

					m_rtspState = RtspState.PLAYING;
					playrequest = true;
				}

				else if (method.equals("PAUSE")) {
					response.addHeader(m_headerFactory.createSessionHeader(m_sessionId, m_sessionTimeout));

					m_rtspState = RtspState.PAUSED;

					m_listener.rtspSessionCommandReceived(this, request);
					// Resetting to 0 makes the first packet after a resume set the expected number
					// again instead of counting the gap as drops.
					m_expectedVideoSeqNum = 0;
				}

				else if (method.equals("TEARDOWN")) {
					// Only the state is reset; the session and its sockets end when the player
					// closes its connection.
					response.addHeader(m_headerFactory.createSessionHeader(m_sessionId, m_sessionTimeout));
					m_rtspState = RtspState.IDLE;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				response = null;
				RTSPLogger.m_logger.severe("ServerSession.handleMessage[1]: " + ex);
			} finally {
				if (send) {
					boolean error = false;
					try {
						if (response == null) {
							response = m_messageFactory.createResponse(500, request);
							error = true;
						}
						send(response);

						if (playrequest) {
							m_listener.rtspSessionStarted(this);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						RTSPLogger.m_logger.severe("ServerSession.handleMessage[2]: " + ex);
						error = true;
					}

					if (error) {
						release();
					}
				}
			}
		}
	}
	
	/**
	 * Works on a slice so reading absolute offsets leaves the caller's position alone. Only video
	 * is counted: interleaved buffers whose channel byte is not the video RTP channel, and audio
	 * buffers, return at once.
	 */
	private void UpdateRxStats(RTSPListener.RTPChannel channel, ByteBuffer rxbuffer) {
	
		int offsetSN;
		ByteBuffer buffer = rxbuffer.slice();
		
		if (channel == RTSPListener.RTPChannel.INTERLEAVED) {
			// Interleaved buffers carry the 4-byte '$' header before the RTP header, so the
			// sequence number sits at 6 instead of 2.
			offsetSN = 6;
			byte channelID = buffer.get(1);
			if (channelID != (byte) VIDEO_CHANNEL_ID)
				return;
		}
		else if (channel == RTSPListener.RTPChannel.VIDEO) {
			offsetSN = 2;
		}
		else {
			return;
		}
				
		m_totalRxPkts++;
		m_nRxPkts++;
		
		// The byte before the sequence number holds the RTP marker bit; a set bit marks the last
		// packet of a frame.
		int markerByte = buffer.get(offsetSN-1);
		if ((markerByte & 0x80) == 0x80)
			m_nRxFrames++;
			
		int s1 = buffer.get(offsetSN) & 0xff;
		int s2 = buffer.get(offsetSN+1) & 0xff;
		int rxSN = (s1 << 8) + s2;

		if (m_expectedVideoSeqNum != rxSN) {
			if (m_expectedVideoSeqNum != 0) {
				RTSPLogger.m_logger.severe("ServerSession.sourceData: WARNING! rx SN " + rxSN + " != Expected SN " + m_expectedVideoSeqNum);

				// Only forward gaps count: expecting 100 and getting 103 adds 3, while a negative
				// difference, as after a wrap or a reordered packet, adds nothing.
				int nDropped = rxSN - m_expectedVideoSeqNum;
				if (nDropped > 0) {
					m_totalRxPktDropped += nDropped;
					m_nRxPktDropped += nDropped;
				}
			} 

			m_expectedVideoSeqNum = rxSN + 1;
		} else {
			m_expectedVideoSeqNum++;
		}

		// Handle wrap case.
		m_expectedVideoSeqNum &= 0xFFFF;
	}

	/**
	 * Data is forwarded only while PLAYING, and every exception is logged and swallowed, so one
	 * bad buffer never reaches the caller.
	 */
	public void sourceData(RTSPListener.RTPChannel channel, RTSPListener.ProtocolChannel protocol, ByteBuffer buffer) {
		try {
			int txBytes = 0;
			if ((m_rtspState == RtspState.PLAYING)) {
			
				UpdateRxStats(channel, buffer);
				
				// The byte count is taken before sending, since sending may move the buffer's
				// position.
				txBytes = buffer.limit() - buffer.position();
				
				if (m_interleaved) {
					if (channel == RTSPListener.RTPChannel.AUDIO) {	
						if (!m_disableAudio) {
							// The length is taken from the buffer's limit, high byte first; a
							// limit of 1400 gives bytes 0x05 and 0x78.
							m_audioHeaderBuffer.put(2, (byte) (buffer.limit() >> 8));
							m_audioHeaderBuffer.put(3, (byte) (buffer.limit() & 0xff));
							// RTP travels on the even channel id and RTCP on the next one.
							if (protocol == RTSPListener.ProtocolChannel.RTP)
								m_audioHeaderBuffer.put(1, (byte) AUDIO_CHANNEL_ID);
							else
								m_audioHeaderBuffer.put(1, (byte) (AUDIO_CHANNEL_ID + 1));
							m_sendSocket.send(m_audioHeaderBuffer);
							m_sendSocket.send(buffer);
						} else {
							// Clearing the buffer throws away the audio when audio is disabled.
							buffer.clear();
						}
					} else if (channel == RTSPListener.RTPChannel.VIDEO) {
						m_videoHeaderBuffer.put(2, (byte) (buffer.limit() >> 8));
						m_videoHeaderBuffer.put(3, (byte) (buffer.limit() & 0xff));
						if (protocol == RTSPListener.ProtocolChannel.RTP)
							m_videoHeaderBuffer.put(1, (byte) VIDEO_CHANNEL_ID);
						else
							m_videoHeaderBuffer.put(1, (byte) (VIDEO_CHANNEL_ID + 1));
						m_sendSocket.send(m_videoHeaderBuffer);
						m_sendSocket.send(buffer);
					} else {
						// Any other channel is sent as it is, assumed to be framed already.
						m_sendSocket.send(buffer);
					}
				} else {
					if (channel == RTSPListener.RTPChannel.AUDIO) {
						if (!m_disableAudio) {
							if (protocol == RTSPListener.ProtocolChannel.RTP)
								m_audioSocketPair[0].send(buffer);
							else
								m_audioSocketPair[1].send(buffer);
						} else {
							buffer.clear();
						}
					} else if (channel == RTSPListener.RTPChannel.VIDEO) {
						if (protocol == RTSPListener.ProtocolChannel.RTP)
							m_videoSocketPair[0].send(buffer);
						else
							m_videoSocketPair[1].send(buffer);
					} else {
						// Interleaved data: strip the 4-byte header and route by channel id
						ByteBuffer udpbfr = buffer.slice();
						byte channelID = udpbfr.get(1);
						udpbfr.position(4);
						if (channelID == (byte) VIDEO_CHANNEL_ID)
							m_videoSocketPair[0].send(udpbfr);
						else if (channelID == (byte) AUDIO_CHANNEL_ID) {
							if (!m_disableAudio)
								m_audioSocketPair[0].send(udpbfr);
							else
								udpbfr.clear();
						} else if (channelID == (byte) (VIDEO_CHANNEL_ID+1))
							m_videoSocketPair[1].send(udpbfr);
						else if (channelID == (byte) (AUDIO_CHANNEL_ID+1)) {
							if (!m_disableAudio)
								m_audioSocketPair[1].send(udpbfr);
							else
								udpbfr.clear();
						} else {
							RTSPLogger.m_logger.severe("ServerSession.sourceData: unknown channel id: " + channelID);
							// Caught below and logged, so the buffer is dropped but the session
							// stays up.
							throw new IOException("Unknown Channel ID");
						}
					}
				}

				// Counted on every PLAYING pass, even when audio was discarded instead of sent.
				m_nTxPkts++;
				m_nTxBytes += txBytes;
			} else {			
				// Ignored data is logged only while no video packet has been counted yet.
				if ((m_totalRxPkts == 0)) {					
					RTSPLogger.m_logger.severe("ServerSession.sourceData: ignored data while in state=" + m_rtspState + " buf len=" + buffer.limit());
				}
			}

		} catch (Exception ex) {
			RTSPLogger.m_logger.severe("ServerSession.sourceData: " + ex);
		}
	}

	@Override
	public void setProperties(Properties properties) {
		// Replaying the held DESCRIBE with a null source address works because that branch never
		// reads srcAddr.
		super.setProperties(properties);

		if (m_describeRequest != null) {
			handleMessage(m_describeRequest, null);

			m_describeRequest = null;
		}
	}

	@Override
	public void endSession() {
		
		RTSPLogger.m_logger.severe("ServerSession.endSession:stats: Video: Total Rx Pkts=" + m_totalRxPkts +
								" Dropped=" + m_totalRxPktDropped);
		
		m_rtspState = RtspState.IDLE;
		super.endSession();
	}

	/**
	 * Error path from handleMessage: same reset and teardown as endSession but without logging the
	 * statistics.
	 */
	private void release() {
		m_rtspState = RtspState.IDLE;
		super.endSession();
	}
	
	/**
	 * Zeroes only the interval counters, so totals and the expected sequence number carry on.
	 */
	public void resetStats() {
		m_nTxPkts = 0; 
		m_nTxBytes = 0; 
		m_nRxFrames = 0; 
		m_nRxPktDropped = 0; 
		m_nRxPkts = 0; 		
	}
	
	/**
	 * The average uses integer division and runs only when at least one packet was sent, which
	 * avoids dividing by zero; elapsedTime is not used.
	 */
	public void PrintStats(long elapsedTime) {
	
		RTSPLogger.m_logger.severe("Num Tx Media Buffers = " + m_nTxPkts);
		if (m_nTxPkts > 0) {
			RTSPLogger.m_logger.severe("Avg Tx Media Pkt Size = " + m_nTxBytes / m_nTxPkts);
		}
	}
	
	public String GetRequestURI() {
		return m_requestURI;
	}

	/**
	 * Joins the current milliseconds with the string form of a random double in [0, 1);
	 * synchronized so concurrent sessions share the generator one at a time.
	 */
	private static synchronized String generateSessionId() {
		return Long.toString(System.currentTimeMillis()) + Double.toString(SESSION_ID_RANDOM.nextDouble());
	}

}

package com.normetro.rtsp;

import com.normetro.rtsp.message.Request;

import java.nio.ByteBuffer;

/**
 * A listener for RTSP events.
 *
 * The RTSPListener.RTPChannel class enumerates channels over which RTSP 
 * listeners can interleave data.
 * 
 * RTSPListener.ProtocolChannel class enumerates the type of data being sent to 
 * the RTP channel; either the RTP protocol channel or the RTCP protocol channel.
 */
public interface RTSPListener {
    
    /**
     * Identifies the channel over which the data is to be sent to/received
     * from.
     */
    public enum RTPChannel {
        
        /**
         * rtspData receives one of these together with a ProtocolChannel, so each stream is
         * identified by the pair, e.g. VIDEO with RTCP. Reordering constants changes their
         * ordinal() values and the order returned by values().
         */
        AUDIO,          // Audio Channel
        VIDEO,          // Video Channel
        INTERLEAVED;    // Interleaved data over existing connection
    
    };
    
   /**
    * Type of data being sent to the RTP channel.
    */
    public enum ProtocolChannel {
        
        /**
         * Paired with an RTPChannel in rtspData so RTP and RTCP data on the same channel can be
         * told apart by the listener.
         */
        RTP,        // RTP Protocol Data Unit. 
        RTCP;       // RTCP Protocol Data Unit. 
        
    };

   /**
    * A Session has been created, but the SDP associated with the session has 
    * not yet been supplied or received.
    *
    * @param session A reference to the session that has been defined.
    */
    public void rtspSessionStarted(Session session);
    
   /**
    * A Session is about to be terminated.
    *
    * @param session A reference to the session that has been created
    *                using this listener.
    */
    public void rtspSessionEnded(Session session);
    
   /**
    * User data from an RTSP session.
    *
    * @param session A reference to the session to which the user data is 
    *                associated with.
    * @param channel The channel on which the data is received (or sent).
    * @param type The type (RTP/RTCP) of data being transmitted/received.
    * @param data Data to be sent or received.
    */
    public void rtspData(Session session, RTPChannel channel, 
                                                ProtocolChannel type, ByteBuffer data);
    
 
   /**
    * The session description of this session is available.
    *
    * @param session A reference to the current session object.
    */
    public void rtspSessionDescriptionAvailable(Session session);
    
   /**
    * A server has requested the session description of this session.
    *
    * @param session A reference to the current session object.
    */

    public void rtspSessionDescriptionNeeded(Session session);

   /**
    * Indicate that a server has sent an RTSP command for this session;
    * for example, a GET_PARAMETER request for maintaining connections 
    * with an RTSP Server.
    *
    * @param session A reference to the current session object.
    * @param request A reference to the Request that was received.
    */
    public void rtspSessionCommandReceived(Session session, Request request);
    
    /**
    * A SETUP from the user has received a 200 OK from the server 
    * indicating that the SETUP has been completed successfully. RTP may 
    * be sent at this point.
    *
    * @param session A reference to the current session object.
    *
    */

    public void rtspSessionSetupCompleted(Session session);
  
}

package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.Version;

public class StatusLine extends Version {


	private String m_reasonPhrase = null;
	/**
	 * The status code is 0 until it is set.
	 */
	private int m_statusCode;

	/**
	 * Provides the textual form of this StatusLine message
	 * 
	 * @return Returns the textual form of this StatusLine message.
	 */
	public String encode() {
		StringBuilder encoding = new StringBuilder();
		// For example, code 200 with phrase "OK" gives the version, then " 200 OK" and CRLF. A
		// null phrase drops the separating space as well.
		encoding.append(m_rtspVersion).append(" ").append(m_statusCode);
		if (m_reasonPhrase != null) {
			encoding.append(" ").append(m_reasonPhrase);
		}
		encoding.append("\r\n");
		return encoding.toString();
	}

	/**
	 * Gets the StatusCode from this StatusLine
	 * 
	 * @return StatusCode from this StatusLine
	 */
	public int getStatusCode() {
		return m_statusCode;
	}

	/**
	 * Gets the ReasonPhrase from this StatusLine
	 * 
	 * @return ReasonPhrase from this StatusLine
	 */
	public String getReasonPhrase() {
		return m_reasonPhrase;
	}

	/**
	 * Sets the StatusCode to this StatusLine
	 * 
	 * @param statusCode
	 *            New status code to set
	 */
	public void setStatusCode(int statusCode) {
		m_statusCode = statusCode;
	}

	/**
	 * Sets the ReasonPhrase to this StatusLine
	 * 
	 * @param reasonPhrase
	 *            New ReasonPhrase to set
	 */
	public void setReasonPhrase(String reasonPhrase) {
		m_reasonPhrase = reasonPhrase;
	}
}

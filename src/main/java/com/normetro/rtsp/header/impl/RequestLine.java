package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.Version;

/**
 * Represents the Request-Line of the Request Message
 */
public class RequestLine extends Version implements Cloneable {

	/**
	 * A no-argument line defaults to SETUP and has a null URI until one is set.
	 */
	private String m_method;
	private URIImpl m_uri;

	public RequestLine() {
		m_method = "SETUP";
	}

	/**
	 * Creates and initializes a new RequestLine object
	 * 
	 * @param requestURI
	 *            RequestURI of this RequestLine
	 * @param method
	 *            Method of this RequestLine
	 */
	public RequestLine(URIImpl requestURI, String method) {
		m_uri = requestURI;
		m_method = method;
	}

	/**
	 * A null method or URI is left out together with its trailing space. For example, PLAY with no
	 * URI gives "PLAY " followed by the version and CRLF.
	 */
	public String encode() {
		StringBuilder encoding = new StringBuilder();
		if (m_method != null) {
			encoding.append(m_method);
			encoding.append(" ");
		}
		if (m_uri != null) {
			encoding.append(m_uri.encode());
			encoding.append(" ");
		}

		encoding.append(m_rtspVersion + "\r\n");
		return encoding.toString();
	}

	/**
	 * Gets the RequestURI from this RequestLine
	 * 
	 * @return Returns the RequestURI from this RequestLine.
	 */
	public URIImpl getURI() {
		return m_uri;
	}

	/**
	 * Gets the Method from this RequestLine
	 * 
	 * @return Returns the Method from this RequestLine.
	 */
	public String getMethod() {
		return m_method;
	}

	/**
	 * Sets the RequestURI to this RequestLine
	 * 
	 * @param uri
	 *            New URI to set
	 */
	public void setURI(URIImpl uri) {
		m_uri = uri;
	}

	/**
	 * Sets the Method to this RequestLine
	 * 
	 * @param method
	 *            New method to set
	 */
	public void setMethod(String method) {
		m_method = method;
	}

	/**
	 * Checks whether this RequestLine is equal to the specified RequestLine
	 * 
	 * @param other
	 *            The object to be compared for equality
	 * @return Returns <code>true</code> if this RequestLine is equal to the
	 *         specified RequestLine; <code>false</code> otherwise
	 */
	@Override
	public boolean equals(Object other) {
		// The classes must match exactly, so a subclass instance never equals a plain RequestLine.
		if (other == null || false == other.getClass().equals(this.getClass())) {
			return false;
		}
		RequestLine that = (RequestLine) other;
		boolean retval;
		// A null method, URI or version on either side ends up here as false. Two lines that both
		// have a null URI are therefore unequal.
		try {
			retval = this.m_method.equals(that.m_method)
					&& this.m_uri.equals(that.m_uri)
					&& this.m_rtspVersion.equals(that.m_rtspVersion);
		} catch (NullPointerException ex) {
			retval = false;
		}
		return retval;
	}

	@Override
	public Object clone() {
		RequestLine retval = null;
		try {
			retval = (RequestLine) super.clone();
			if (this.m_uri != null) {
				// The URI is cloned so the copy and the original never share a mutable URI. The
				// method string is shared because strings are immutable.
				retval.m_uri = (URIImpl) m_uri.clone();
			}
			return retval;
		} catch (CloneNotSupportedException ex) {
			// Turns the checked exception into an unchecked Error, so clone() declares nothing.
			throw new Error("RequestLine::clone: cannot clone a RequestLine "
					+ ex);
		}
	}
}

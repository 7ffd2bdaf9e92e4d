package com.normetro.mimemessage;

import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * An SDP session description: its session-level fields, then its media descriptions, each opened
 * by an m= field.
 */
public class SDPMessage
{
	private List<SDPField> m_fields = new LinkedList<SDPField>();
	private List<MediaDescription> m_mediaDescriptions = new LinkedList<MediaDescription>();

	/** Parses a body line by line (CRLF or LF line ends); an m= line opens a media description.
	 * @param body The SDP text.
	 * @return The session description.
	 * @throws ParseException if a line is not a valid field.
	 */
	public static SDPMessage parse(String body) throws ParseException
	{
		SDPMessage sdp = new SDPMessage();
		MediaDescription md = null;
		for (String line : body.split("\r?\n"))
		{
			if (line.trim().length() == 0) continue;
			// the field parsers read up to the line's CR
			SDPField field = SDPField.parseField(line + "\r\n");
			if (MediaDescriptionField.NAME.equals(field.getName()))
			{
				md = new MediaDescription();
				sdp.addMediaDescription(md);
			}
			if (md != null)
				md.addField(field);
			else
				sdp.addGenericField(field);
		}
		return sdp;
	}

	public void addGenericField(SDPField field)
	{
		m_fields.add(field);
	}

	public void addMediaDescription(MediaDescription md)
	{
		m_mediaDescriptions.add(md);
	}

	public List<MediaDescription> getMediaDescriptions()
	{
		return m_mediaDescriptions;
	}

	/** Encodes the session fields, then each media description, each line ending in CRLF.
	 * @return The SDP text.
	 */
	public String encode()
	{
		StringBuilder encoding = new StringBuilder();
		for (SDPField field : m_fields)
			encoding.append(field.encode());
		for (MediaDescription md : m_mediaDescriptions)
			for (SDPField field : md.m_fields)
				encoding.append(field.encode());
		return encoding.toString();
	}

	/** The fields of one media description, its m= field first.
	 */
	public static class MediaDescription
	{
		private List<SDPField> m_fields = new LinkedList<SDPField>();

		public void addField(SDPField field)
		{
			m_fields.add(field);
		}

		/** @param name The field name, e.g. "a".
		 * @return The fields of that name, in order.
		 */
		public List<SDPField> getFields(String name)
		{
			List<SDPField> retval = new LinkedList<SDPField>();
			for (SDPField field : m_fields)
				if (field.getName().equals(name))
					retval.add(field);
			return retval;
		}
	}
}

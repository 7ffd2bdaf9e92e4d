package com.normetro.rtsp.header;

/**
 * A header kept as its name and raw value.
 */
public interface ExtensionHeader extends Header
{
    public String getValue();
}

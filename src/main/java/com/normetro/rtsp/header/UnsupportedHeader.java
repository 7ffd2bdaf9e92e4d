/*
 * Marker type that adds no members to Header.
 */
package com.normetro.rtsp.header;

public interface UnsupportedHeader extends Header
{
}

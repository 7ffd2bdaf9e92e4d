/*
 * Marker type for a Require header, adding nothing beyond Header's name and encoding.
 */
package com.normetro.rtsp.header;

public interface RequireHeader extends Header
{
}

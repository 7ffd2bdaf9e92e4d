package com.normetro.rtsp.header.impl;

/**
 * The extension headers of one name, each encoded on its own line.
 */
public class ExtensionHeaderList extends RTSPHeaderList {

    public ExtensionHeaderList(String name) {
        super(name);
    }
}

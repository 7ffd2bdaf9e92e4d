/*
 * A header list named "Unsupported", inheriting all list and encoding behaviour.
 */
package com.normetro.rtsp.header.impl;

public class UnsupportedHeaderList extends RTSPHeaderList {

    public UnsupportedHeaderList() {
        super("Unsupported");
    }

}

/*
 * A header named "Unsupported", with all behaviour inherited from OptionTagImpl.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.UnsupportedHeader;

public class UnsupportedHeaderImpl extends OptionTagImpl implements UnsupportedHeader {

    public UnsupportedHeaderImpl() {
        super("Unsupported");
    }

}

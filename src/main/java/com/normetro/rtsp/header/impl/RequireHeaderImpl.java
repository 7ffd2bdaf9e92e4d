/*
 * A header named "Require", with all behaviour inherited from OptionTagImpl.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.RequireHeader;

public class RequireHeaderImpl extends OptionTagImpl  implements RequireHeader {

    public RequireHeaderImpl() {
        super("Require");
    }

}

/*
 * A header list named "Require", inheriting all list and encoding behaviour.
 */
package com.normetro.rtsp.header.impl;

public class RequireHeaderList extends RTSPHeaderList {

    public RequireHeaderList() {
        super("Require");
    }

}

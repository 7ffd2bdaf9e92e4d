/*
 * A header list named "Transport" that encodes its entries through RTSPHeaderList.
 */
package com.normetro.rtsp.header.impl;

public class TransportHeaderList extends RTSPHeaderList {

    public TransportHeaderList() {
        super("Transport");
    }

}

package com.normetro.rtsp;

/**
 * This class allows one to reset the paths in one place if need be!
 */

public interface PackageNames {

/**
 * RTSP header class implementation package name.
 */

    String RTSP_HEADERS_PACKAGE =
                                "com.normetro.rtsp.header.impl";

}

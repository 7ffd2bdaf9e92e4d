/*
 * Receives a transport's readiness, status and error reports; BridgeControl forwards each one to
 * JavaScript.
 */
package com.elnotra.applets.bridgeapplet;

public interface BridgeTransportListener {

	public void ReadyCallback(String listenURL);

	public void StatusCallback(String status);

	public void ErrorCallback(String error);
}

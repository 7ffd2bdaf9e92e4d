/*
 * Callbacks a FwdProxy uses on its owner: report its end, look up a client port's remote server,
 * and share proxy credentials and the auth state across instances.
 */
package com.elnotra.applets.bridgeapplet;

import java.net.InetSocketAddress;

public interface FwdProxyListener {
	public enum	AuthState {UNAUTH, INPROGESS, COMPLETED}		// unauthenticated, or auth in progress, or completed 

	public void FwdProxyErrCallback(String err, String id);
	public InetSocketAddress getRemoteServerAddr(int clientPort);
	public void setProxyCredentials(String username, String password, boolean bSave);
	public String getProxyUsername();  
	public String getProxyPassword();
	public AuthState getAuthenState();
	public void setAuthenState(AuthState state);
}

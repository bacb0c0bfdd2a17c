/*
 * Holds a server host, port and authentication cookie as one value with public fields, filled
 * through the three-argument constructor or set directly after the no-argument one.
 */
package com.raltelin.androidim.freelite.protocol.oscar;

class BosInfo {
	public BosInfo() { }

	public BosInfo( String argBosServer_m, int argBosPort_m,
					byte [] argAuthCookie_m ) {
		bosServer = argBosServer_m;
		bosPort = argBosPort_m;
		authCookie = argAuthCookie_m;
	}

	/**
	 * Drops the references to the cookie and the host; bosPort keeps its value.
	 */
	public void cleanUp() {
		authCookie = null;
		bosServer = null;
	}

	@Override
	public String toString() {
		return "server - " + bosServer + " port - " + bosPort + " " + 
				authCookie;
	}

	public String bosServer;
	public int bosPort;
	public byte [] authCookie;
}

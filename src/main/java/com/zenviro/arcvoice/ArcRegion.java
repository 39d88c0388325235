/*
 * Control server regions. LOCAL's host and port can be overridden per process by system properties
 * that are read on every call.
 */
package com.zenviro.arcvoice;

/**
 * The control server a client connects to. Its address is a setting: the system properties
 * "arcvoice.server.host" and "arcvoice.server.port" override the region's own.
 */
public enum ArcRegion {
	LOCAL("127.0.0.1", 7480);

	private final String host;
	private final int port;

	ArcRegion(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return System.getProperty("arcvoice.server.host", host);
	}

	public int getPort() {
		// A missing or non-numeric property falls back to the region's own port, 7480 for LOCAL.
		return Integer.getInteger("arcvoice.server.port", port);
	}
}

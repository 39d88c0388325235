/*
 * Identity transform: undecorate returns each byte value unchanged and decorate returns the same
 * array.
 */
package mobi.normerio.lib.net.transport;

/**
 * The transform applied to session-control payloads on the data plane. Client and server here use
 * none: bytes pass unchanged.
 */
public enum DataPlaneDataDecorator {
	INSTANCE;

	public int undecorate(int b) {
		return b;
	}

	public byte[] decorate(byte[] data) {
		return data;
	}
}

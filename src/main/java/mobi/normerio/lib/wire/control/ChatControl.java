/*
 * Serializable holder that pairs one ChatKeyPair with four optional mute and block flags, each
 * null until it is set.
 */
package mobi.normerio.lib.wire.control;

import java.io.Serializable;

/**
 * Mute and block flags of one key. A null flag is not part of the request (or not known).
 */
public class ChatControl implements Serializable {
	private static final long serialVersionUID = 1L;

	public ChatKeyPair chatKeyPair;
	public Boolean isDeviceMuted;
	public Boolean isGenericMuted;
	public Boolean isDeviceBlocked;
	public Boolean isGenericBlocked;

	public ChatControl(ChatKeyPair chatKeyPair) {
		this.chatKeyPair = chatKeyPair;
	}
}

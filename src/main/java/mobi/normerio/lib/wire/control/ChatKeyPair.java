/*
 * Serializable key with a flag that tells whether chatKey names a chatroom or a user.
 */
package mobi.normerio.lib.wire.control;

import java.io.Serializable;

/**
 * A mute/block key: a chatroom id, or a user's gnum string.
 */
public class ChatKeyPair implements Serializable {
	private static final long serialVersionUID = 1L;

	public String chatKey;
	public boolean isChatroom;

	public ChatKeyPair(String chatKey, boolean isChatroom) {
		this.chatKey = chatKey;
		this.isChatroom = isChatroom;
	}
}

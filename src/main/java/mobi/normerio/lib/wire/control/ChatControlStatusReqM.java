/*
 * Control-server message that carries a request id and the list of keys whose flags are asked for.
 */
package mobi.normerio.lib.wire.control;

import java.util.List;

/**
 * Asks for the mute and block flags of each key.
 */
public class ChatControlStatusReqM extends TiklMessage {
	private static final long serialVersionUID = 1L;

	public int msgId;
	public List<ChatKeyPair> chatKeyPairs;

	public ChatControlStatusReqM(int msgId, List<ChatKeyPair> chatKeyPairs) {
		this.msgId = msgId;
		this.chatKeyPairs = chatKeyPairs;
	}
}

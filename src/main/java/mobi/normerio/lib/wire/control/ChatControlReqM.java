/*
 * Control-server message that carries a request id and the ChatControl whose set flags are to be
 * applied.
 */
package mobi.normerio.lib.wire.control;

/**
 * Sets the flags of chatControl that are not null.
 */
public class ChatControlReqM extends TiklMessage {
	private static final long serialVersionUID = 1L;

	public int msgId;
	public ChatControl chatControl;

	public ChatControlReqM(int msgId, ChatControl chatControl) {
		this.msgId = msgId;
		this.chatControl = chatControl;
	}
}

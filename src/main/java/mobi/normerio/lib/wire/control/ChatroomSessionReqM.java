/*
 * Control-server message that names the requesting number and the chatroom topic.
 */
package mobi.normerio.lib.wire.control;

import mobi.normerio.lib.phone.GlobalizedNumber;

/**
 * Asks for the voice session of a chatroom (topic), creating it if none is live.
 */
public class ChatroomSessionReqM extends TiklMessage {
	private static final long serialVersionUID = 1L;

	public GlobalizedNumber source;
	public String topic;
	/**
	 * Stays null unless it is set after construction.
	 */
	public DeliveryControl deliveryControl = null;

	public ChatroomSessionReqM(GlobalizedNumber source, String topic) {
		this.source = source;
		this.topic = topic;
	}
}

/*
 * Control-server message that names the acknowledged message id and the sender and recipient
 * numbers.
 */
package mobi.normerio.lib.wire.control;

import mobi.normerio.lib.phone.GlobalizedNumber;

/**
 * Delivery ack a recipient sends back to the sender of msgId.
 */
public class ChatMessageAck extends TiklMessage {
	private static final long serialVersionUID = 1L;

	public int msgId;
	public GlobalizedNumber from;
	public GlobalizedNumber to;
}

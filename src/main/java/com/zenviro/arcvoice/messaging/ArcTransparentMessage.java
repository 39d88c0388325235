/*
 * Immutable record of a received transparent message for onReceiveTransparentMessage; its fields
 * are public, final and set only by the constructor.
 */
package com.zenviro.arcvoice.messaging;

/**
 * A received message; chatroomId is null for a one-to-one message.
 */
public class ArcTransparentMessage {
	public final int msgId;
	public final String fromUserId;
	public final String message;
	public final String chatroomId;
	public final long timeStamp;

	public ArcTransparentMessage(int msgId, String fromUserId, String message, String chatroomId, long timeStamp) {
		this.msgId = msgId;
		this.fromUserId = fromUserId;
		this.message = message;
		this.chatroomId = chatroomId;
		this.timeStamp = timeStamp;
	}
}

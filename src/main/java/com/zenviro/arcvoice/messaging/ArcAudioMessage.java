/*
 * Immutable record of a received voice message, passed to onReceiveAudioMessage. All fields are
 * public, final and set once by the constructor, with the duration in whole seconds.
 */
package com.zenviro.arcvoice.messaging;

/**
 * A received voice message, already downloaded to localPath.
 */
public class ArcAudioMessage {
	public final int msgId;
	public final String localPath;
	public final String fromUserId;
	public final String chatroomId;
	public final int durationSeconds;
	public final long timeStamp;

	public ArcAudioMessage(int msgId, String localPath, String fromUserId, String chatroomId, int durationSeconds, long timeStamp) {
		this.msgId = msgId;
		this.localPath = localPath;
		this.fromUserId = fromUserId;
		this.chatroomId = chatroomId;
		this.durationSeconds = durationSeconds;
		this.timeStamp = timeStamp;
	}
}

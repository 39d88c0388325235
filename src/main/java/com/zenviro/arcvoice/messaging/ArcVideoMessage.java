/*
 * Immutable record of a received video message for onReceiveVideoMessage. Fetching url or
 * previewUrl to a file is reported through the video download callbacks.
 */
package com.zenviro.arcvoice.messaging;

/**
 * A received media message: its url and preview url are not downloaded.
 */
public class ArcVideoMessage {
	public final int msgId;
	public final String url;
	public final String previewUrl;
	public final String fromUserId;
	public final String chatroomId;
	public final long timeStamp;

	public ArcVideoMessage(int msgId, String url, String previewUrl, String fromUserId, String chatroomId, long timeStamp) {
		this.msgId = msgId;
		this.url = url;
		this.previewUrl = previewUrl;
		this.fromUserId = fromUserId;
		this.chatroomId = chatroomId;
		this.timeStamp = timeStamp;
	}
}

/*
 * Wraps exactly one of the two chat message types and gives them a single API. Every getter and
 * setter checks which one is held and reads or writes that object's field directly. MsgConverter
 * builds instances from inbound protobuf messages and then fills in the shared fields through the
 * setters. The timestamp is the only value kept here rather than in the wrapped message.
 */
package mobi.normerio.lib.net;

import mobi.normerio.lib.phone.GlobalizedNumber;
import mobi.normerio.lib.wire.control.ChatMessage;
import mobi.normerio.lib.wire.control.ChatroomChatMessage;
import mobi.normerio.lib.wire.control.DeliveryControl;

/**
 * One view over a wrapped ChatMessage or ChatroomChatMessage: every setter writes through to the
 * wrapped message, which is what goes on the wire.
 */
public class SuperChatMessage {
	/**
	 * Exactly one of these two is non-null when the constructor gets a non-null argument; a null
	 * argument leaves neither set, and every accessor would then fail.
	 */
	private final ChatMessage chatMessage;
	private final ChatroomChatMessage chatroomChatMessage;
	/**
	 * Not part of either wrapped message, so it stays 0 until setTimeStamp is called.
	 */
	private long timeStamp;

	public SuperChatMessage(ChatMessage chatMessage) {
		this.chatMessage = chatMessage;
		this.chatroomChatMessage = null;
	}

	public SuperChatMessage(ChatroomChatMessage chatroomChatMessage) {
		this.chatMessage = null;
		this.chatroomChatMessage = chatroomChatMessage;
	}

	/**
	 * Every accessor dispatches on this: when it is false, the chatroom message is used without a
	 * further check.
	 */
	public boolean isChatMessage() {
		return chatMessage != null;
	}

	public boolean isChatroomChatMessage() {
		return chatroomChatMessage != null;
	}

	/**
	 * Returns the wrapped object itself, so changes through the setters show in it and the other
	 * way round.
	 */
	public ChatMessage getChatMessage() {
		return chatMessage;
	}

	public ChatroomChatMessage getChatroomChatMessage() {
		return chatroomChatMessage;
	}

	/** Server time of the message (ms), or the time it was received when the server gave none. */
	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * May be null, for instance when an inbound message had no sender.
	 */
	public GlobalizedNumber getFrom() {
		return isChatMessage() ? chatMessage.from : chatroomChatMessage.from;
	}

	public void setFrom(GlobalizedNumber from) {
		if (isChatMessage()) chatMessage.from = from; else chatroomChatMessage.from = from;
	}

	/**
	 * Chat and server acks refer to messages by this id, and the incoming-message log line prints
	 * it.
	 */
	public int getMsgId() {
		return isChatMessage() ? chatMessage.msgId : chatroomChatMessage.msgId;
	}

	public void setMsgId(int msgId) {
		if (isChatMessage()) chatMessage.msgId = msgId; else chatroomChatMessage.msgId = msgId;
	}

	public String getMessage() {
		return isChatMessage() ? chatMessage.message : chatroomChatMessage.message;
	}

	public void setMessage(String message) {
		if (isChatMessage()) chatMessage.message = message; else chatroomChatMessage.message = message;
	}

	public int getMediaType() {
		return isChatMessage() ? chatMessage.mediaType : chatroomChatMessage.mediaType;
	}

	public void setMediaType(int mediaType) {
		if (isChatMessage()) chatMessage.mediaType = mediaType; else chatroomChatMessage.mediaType = mediaType;
	}

	public int getLength() {
		return isChatMessage() ? chatMessage.length : chatroomChatMessage.length;
	}

	public void setLength(int length) {
		if (isChatMessage()) chatMessage.length = length; else chatroomChatMessage.length = length;
	}

	public String getUrl() {
		return isChatMessage() ? chatMessage.url : chatroomChatMessage.url;
	}

	public void setUrl(String url) {
		if (isChatMessage()) chatMessage.url = url; else chatroomChatMessage.url = url;
	}

	public String getPreviewUrl() {
		return isChatMessage() ? chatMessage.previewUrl : chatroomChatMessage.previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		if (isChatMessage()) chatMessage.previewUrl = previewUrl; else chatroomChatMessage.previewUrl = previewUrl;
	}

	/**
	 * Write-only here: the browser URLs, sizes and the delivery control below have setters but no
	 * getters in this class.
	 */
	public void setBrowserUrl(String browserUrl) {
		if (isChatMessage()) chatMessage.browserUrl = browserUrl; else chatroomChatMessage.browserUrl = browserUrl;
	}

	public void setBrowserPreviewUrl(String url) {
		if (isChatMessage()) chatMessage.browserPreviewUrl = url; else chatroomChatMessage.browserPreviewUrl = url;
	}

	public void setAttachmentSize(int size) {
		if (isChatMessage()) chatMessage.attachmentSize = size; else chatroomChatMessage.attachmentSize = size;
	}

	public void setPreviewSize(int size) {
		if (isChatMessage()) chatMessage.previewSize = size; else chatroomChatMessage.previewSize = size;
	}

	public String getAttachmentExt() {
		return isChatMessage() ? chatMessage.attachmentExt : chatroomChatMessage.attachmentExt;
	}

	public void setAttachmentExt(String ext) {
		if (isChatMessage()) chatMessage.attachmentExt = ext; else chatroomChatMessage.attachmentExt = ext;
	}

	public int getSpecialFlag() {
		return isChatMessage() ? chatMessage.specialFlag : chatroomChatMessage.specialFlag;
	}

	/**
	 * Both wrapped types use ChatMessage.Location, so a location can move between them unchanged.
	 */
	public ChatMessage.Location getLocation() {
		return isChatMessage() ? chatMessage.location : chatroomChatMessage.location;
	}

	public void setLocation(ChatMessage.Location location) {
		if (isChatMessage()) chatMessage.location = location; else chatroomChatMessage.location = location;
	}

	public void setDeliveryControl(boolean deliveryAckRequested, boolean readAckRequested,
			String deliveryAckPlatform, String deliveryAckEndpoint) {
		// Each call builds a fresh DeliveryControl and replaces any earlier one rather than
		// changing it.
		DeliveryControl dc = new DeliveryControl(deliveryAckRequested, readAckRequested, deliveryAckPlatform, deliveryAckEndpoint);
		if (isChatMessage()) chatMessage.deliveryControl = dc; else chatroomChatMessage.deliveryControl = dc;
	}
}

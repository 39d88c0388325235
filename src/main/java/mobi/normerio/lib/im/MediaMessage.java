/*
 * Wraps either a one-to-one ChatMessage or a ChatroomChatMessage in a SuperChatMessage and adds
 * local attachment state that MediaReceiver fills in while downloading.
 */
package mobi.normerio.lib.im;

import mobi.normerio.lib.net.SuperChatMessage;
import mobi.normerio.lib.wire.control.ChatMessage;
import mobi.normerio.lib.wire.control.ChatroomChatMessage;

/**
 * Represents chat and chatroom messages that are media enhanced
 */
public class MediaMessage {

	private static final String TAG = "MediaMessage";

	public SuperChatMessage superChatMessage;

	public MediaMessage(boolean isChatroomMessage) {
		if (isChatroomMessage) {
			superChatMessage = new SuperChatMessage(
					new ChatroomChatMessage());
		} else {
			superChatMessage = new SuperChatMessage(new ChatMessage());
		}
	}

	/**
	 * Set true by MediaReceiver.downloadFullMedia and set back to false after a successful
	 * download; transient keeps it out of serialization.
	 */
	public transient boolean downloadingAttachment = false;

	
	public String previewPath = null;
	
	
	/**
	 * Left null until MediaReceiver picks a file name from the attachment extension.
	 */
	public String attachMentPath = null;

	public int uploadCount = 0;

	/**
	 * Equality is decided by the wrapped message's equals against o, so o is compared with the
	 * inner message, not with another MediaMessage.
	 */
	@Override
	public boolean equals(Object o) {
		if (superChatMessage.isChatMessage()) {
			return superChatMessage.getChatMessage().equals(o);
		}

		return superChatMessage.getChatroomChatMessage().equals(o);
	}

	/**
	 * @return the media type of the wrapped message
	 */
	public int getMediaType() {
		return superChatMessage.getMediaType();
	}

	public boolean isGroup() {
		return superChatMessage.isChatroomChatMessage();
	}
}

package mobi.normerio.lib.im;

import com.zenviro.arcvoice.utils.MetricsManager;

import mobi.normerio.lib.net.SuperChatMessage;

/**
 * Media type codes: -1 legacy, 0 text, 10 and 11 voice, 20 image, 30 video, 40 location. Special
 * flags are separate: 1 is a page and 2 is an avatar change. Each check comes as an int version
 * and a SuperChatMessage version.
 */
public enum MediaTypes {
	INSTANCE;
	
	/**
	 * Unknown codes give an empty string, never null.
	 */
	public static String getTypeString(int type) {
		String str = "";
		switch (type) {
		
		case -1:
			str = "Legacy";
			break;
		case 0:
			str = "Text";
			break;
		case 10:
		case 11:
			str = "Voice";
			break;
		case 20:
			str = "Image";
			break;
		case 30:
			str = "Video";
			break;
		case 40:
			str = "Location";
			break;
		}
		return str;
	}

	/**
	 * Only images and videos carry a size.
	 */
	public static boolean hasSize(int mediaType) {
		if (mediaType == 20 || mediaType == 30) {
			return true;
		}
		
		return false;
	}

	
	public static boolean hasSize(SuperChatMessage msg) {
		return hasSize(msg.getMediaType());
	}
	
	public static boolean isAvatarChange(int flag) {
		return flag == 2;
	}

	public static boolean isAvatarChange(SuperChatMessage msg) {
		return isAvatarChange(msg.getSpecialFlag());
	}

	public static boolean isImage(int mediaType) {
		return mediaType == 20;
	}

	public static boolean isImage(SuperChatMessage msg) {
		return isImage(msg.getMediaType());
	}

	public static boolean isImageOrVideo(int mediaType) {
		return isImage(mediaType) || isVideo(mediaType);
	}

	public static boolean isImageOrVideo(SuperChatMessage msg) {
		return isImageOrVideo(msg.getMediaType());
	}

	public static boolean isLocation(int mediaType) {
		return mediaType == 40;
	}

	public static boolean isLocation(SuperChatMessage msg) {
		return isLocation(msg.getMediaType());
	}

	public static boolean isPage(int flag) {
		return flag == 1;
	}

	public static boolean isPage(SuperChatMessage msg) {
		return isPage(msg.getSpecialFlag());
	}

	public static boolean isPlainMessage(int type) {
		if (type == -1 || type == 0) {
			return true;
		}

		return false;
	}

	public static boolean isPlainMessage(SuperChatMessage superChatMessage) {
		return isPlainMessage(superChatMessage.getMediaType());
	}
	
	/**
	 * Legacy, text and location count as small uploads; voice, image and video do not.
	 */
	public static boolean isSmallUpload(int type) {
		if (type == -1 || type == 0 || type == 40) {
			return true;
		}

		return false;
	}

	public static boolean isSmallUpload(SuperChatMessage msg) {
		return isSmallUpload(msg.getMediaType());
	}

	public static boolean isSupportedMediaType(int type) {
		if (type == -1 || type == 0
				|| type == 10 || type == 11
				|| type == 20 || type == 30
				|| type == 40) {
			return true;
		}

		return false;
	}

	public static boolean isSupportedMediaType(SuperChatMessage msg) {
		return isSupportedMediaType(msg.getMediaType());
	}

	/**
	 * The same set as isSupportedMediaType minus legacy (-1) and text (0).
	 */
	public static boolean isSupportedRichMediaType(int type) {
		if (type == 10 || type == 11
				|| type == 20 || type == 30
				|| type == 40) {
			return true;
		}

		return false;
	}

	public static boolean isSupportedRichMediaType(SuperChatMessage msg) {
		return isSupportedRichMediaType(msg.getMediaType());
	}

	public static boolean isText(int mediaType) {
		return mediaType == 0;
	}

	/**
	 * Unlike isText(int), this also accepts legacy (-1), because it goes through isTextType(int)
	 * and skips the page check.
	 */
	public static boolean isText(SuperChatMessage msg) {
		return isTextType(msg.getMediaType());
	}

	public static boolean isTextType(int type) {
		if (type == -1 || type == 0) {
			return true;
		}

		return false;
	}

	public static boolean isTextType(SuperChatMessage superChatMessage) {
		// A page is never treated as text, whatever its media type.
		if (superChatMessage.getSpecialFlag() == 1
				) {
			return false;
		}
		return isTextType(superChatMessage.getMediaType());
	}

	public static boolean isVideo(int mediaType) {
		return mediaType == 30;
	}

	public static boolean isVideo(SuperChatMessage msg) {
		return isVideo(msg.getMediaType());
	}

	public static boolean isVoice(int mediaType) {
		return mediaType == 10
				|| mediaType == 11;
	}

	public static boolean isVoice(SuperChatMessage msg) {
		return isVoice(msg.getMediaType());
	}

	/**
	 * Location and voice need a border; images, videos and text do not.
	 */
	public static boolean needsBorder(int mediaType) {
		if (mediaType == 40
				|| mediaType == 10
				|| mediaType == 11) {
			return true;
		}

		return false;
	}

	public static boolean needsBorder(SuperChatMessage msg) {
		return needsBorder(msg.getMediaType());
	}

	public static void sendChatReceivedMetric(SuperChatMessage msg,
			int groupSize, String threadId) {
		boolean inGroup = msg.isChatroomChatMessage();
		// The page flag is checked first, so a page is counted as "Page" whatever its media type.
		// Types 10 and -1 are not counted on receipt.
		if (isPage(msg)) {
			MetricsManager.INSTANCE.chatMsgReceived("Page", inGroup, groupSize,
					threadId);
		} else {
			switch (msg.getMediaType()) {
			case 0:
				MetricsManager.INSTANCE.chatMsgReceived("Text", inGroup,
						groupSize, threadId);
				break;
			case 11:
				MetricsManager.INSTANCE.chatMsgReceived("Audio", inGroup,
						groupSize, threadId);
				break;
			case 20:
				MetricsManager.INSTANCE.chatMsgReceived("Image", inGroup,
						groupSize, threadId);
				break;
			case 40:
				MetricsManager.INSTANCE.chatMsgReceived("Location", inGroup,
						groupSize, threadId);
				break;
			case 30:
				MetricsManager.INSTANCE.chatMsgReceived("Video", inGroup,
						groupSize, threadId);
				break;
			}
		}
	}

	public static void sendChatSentMetric(SuperChatMessage msg) {
		boolean inGroup = msg.isChatroomChatMessage();
		// Type 10 counts as "Audio" when sent, and -1 is not counted.
		if (isPage(msg)) {
			MetricsManager.INSTANCE.chatMsgSent("Page", inGroup);
		} else {
			switch (msg.getMediaType()) {
			case 0:
				MetricsManager.INSTANCE.chatMsgSent("Text", inGroup);
				break;
			case 10:
			case 11:
				MetricsManager.INSTANCE.chatMsgSent("Audio", inGroup);
				break;
			case 20:
				MetricsManager.INSTANCE.chatMsgSent("Image", inGroup);
				break;
			case 40:
				MetricsManager.INSTANCE.chatMsgSent("Location", inGroup);
				break;
			case 30:
				MetricsManager.INSTANCE.chatMsgSent("Video", inGroup);
				break;
			}
		}
	}
}

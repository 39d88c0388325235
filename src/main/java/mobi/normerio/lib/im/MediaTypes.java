/*
 * Maps the integer media types and special flags carried by chat messages to categories, display
 * labels and metrics events. Every test has an int form and a SuperChatMessage form that reads
 * getMediaType or getSpecialFlag and passes it on. All methods are static, so the INSTANCE
 * constant is never needed to call them. The two metrics methods check the page flag first and
 * otherwise report by media type.
 */
package mobi.normerio.lib.im;

import com.zenviro.arcvoice.utils.MetricsManager;

import mobi.normerio.lib.net.SuperChatMessage;
import mobi.normerio.lib.wire.control.ChatMessage;
import mobi.normerio.lib.wire.control.ChatMessage.MediaType;

public enum MediaTypes {
	INSTANCE;
	
	/**
	 * Both voice codecs give "Voice"; a type with no case returns the empty string.
	 */
	public static String getTypeString(int type) {
		String str = "";
		switch (type) {
		
		case MediaType.LEGACY:
			str = "Legacy";
			break;
		case MediaType.TEXT:
			str = "Text";
			break;
		case MediaType.VOICE_AMR:
		case MediaType.VOICE_SPEEX:
			str = "Voice";
			break;
		case MediaType.IMAGE:
			str = "Image";
			break;
		case MediaType.VIDEO:
			str = "Video";
			break;
		case MediaType.LOCATION:
			str = "Location";
			break;
		}
		return str;
	}

	/**
	 * Only images and videos count as having a size.
	 */
	public static boolean hasSize(int mediaType) {
		if (mediaType == MediaType.IMAGE || mediaType == MediaType.VIDEO) {
			return true;
		}
		
		return false;
	}

	
	public static boolean hasSize(SuperChatMessage msg) {
		return hasSize(msg.getMediaType());
	}
	
	/**
	 * Compares against SPECIAL_FLAG_AVATAR, which is a special flag, not a media type.
	 */
	public static boolean isAvatarChange(int flag) {
		return flag == ChatMessage.SPECIAL_FLAG_AVATAR;
	}

	public static boolean isAvatarChange(SuperChatMessage msg) {
		return isAvatarChange(msg.getSpecialFlag());
	}

	public static boolean isImage(int mediaType) {
		return mediaType == MediaType.IMAGE;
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
		return mediaType == MediaType.LOCATION;
	}

	public static boolean isLocation(SuperChatMessage msg) {
		return isLocation(msg.getMediaType());
	}

	public static boolean isPage(int flag) {
		return flag == ChatMessage.SPECIAL_FLAG_PAGE;
	}

	public static boolean isPage(SuperChatMessage msg) {
		return isPage(msg.getSpecialFlag());
	}

	public static boolean isPlainMessage(int type) {
		if (type == MediaType.LEGACY || type == MediaType.TEXT) {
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
		if (type == MediaType.LEGACY || type == MediaType.TEXT || type == MediaType.LOCATION) {
			return true;
		}

		return false;
	}

	public static boolean isSmallUpload(SuperChatMessage msg) {
		return isSmallUpload(msg.getMediaType());
	}

	/**
	 * Accepts the seven types that getTypeString names.
	 */
	public static boolean isSupportedMediaType(int type) {
		if (type == MediaType.LEGACY || type == MediaType.TEXT
				|| type == MediaType.VOICE_AMR || type == MediaType.VOICE_SPEEX
				|| type == MediaType.IMAGE || type == MediaType.VIDEO
				|| type == MediaType.LOCATION) {
			return true;
		}

		return false;
	}

	public static boolean isSupportedMediaType(SuperChatMessage msg) {
		return isSupportedMediaType(msg.getMediaType());
	}

	/**
	 * The same set as isSupportedMediaType minus LEGACY and TEXT.
	 */
	public static boolean isSupportedRichMediaType(int type) {
		if (type == MediaType.VOICE_AMR || type == MediaType.VOICE_SPEEX
				|| type == MediaType.IMAGE || type == MediaType.VIDEO
				|| type == MediaType.LOCATION) {
			return true;
		}

		return false;
	}

	public static boolean isSupportedRichMediaType(SuperChatMessage msg) {
		return isSupportedRichMediaType(msg.getMediaType());
	}

	public static boolean isText(int mediaType) {
		return mediaType == MediaType.TEXT;
	}

	/**
	 * This passes on to isTextType(int), so a LEGACY message also returns true here, while
	 * isText(int) accepts only TEXT.
	 */
	public static boolean isText(SuperChatMessage msg) {
		return isTextType(msg.getMediaType());
	}

	public static boolean isTextType(int type) {
		if (type == MediaType.LEGACY || type == MediaType.TEXT) {
			return true;
		}

		return false;
	}

	/**
	 * A message flagged as a page is never a text type, whatever its media type.
	 */
	public static boolean isTextType(SuperChatMessage superChatMessage) {
		if (superChatMessage.getSpecialFlag() == ChatMessage.SPECIAL_FLAG_PAGE
				) {
			return false;
		}
		return isTextType(superChatMessage.getMediaType());
	}

	public static boolean isVideo(int mediaType) {
		return mediaType == MediaType.VIDEO;
	}

	public static boolean isVideo(SuperChatMessage msg) {
		return isVideo(msg.getMediaType());
	}

	public static boolean isVoice(int mediaType) {
		return mediaType == MediaType.VOICE_AMR
				|| mediaType == MediaType.VOICE_SPEEX;
	}

	public static boolean isVoice(SuperChatMessage msg) {
		return isVoice(msg.getMediaType());
	}

	/**
	 * Location and voice messages need a border; images, videos and text do not.
	 */
	public static boolean needsBorder(int mediaType) {
		if (mediaType == MediaType.LOCATION
				|| mediaType == MediaType.VOICE_AMR
				|| mediaType == MediaType.VOICE_SPEEX) {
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
		// A page message is reported as "Page" whatever its media type.
		if (isPage(msg)) {
			MetricsManager.INSTANCE.chatMsgReceived("Page", inGroup, groupSize,
					threadId);
		} else {
			switch (msg.getMediaType()) {
			case MediaType.TEXT:
				MetricsManager.INSTANCE.chatMsgReceived("Text", inGroup,
						groupSize, threadId);
				break;
			// On the received side only VOICE_SPEEX is reported as "Audio"; LEGACY, VOICE_AMR and
			// any unmatched type report nothing.
			case MediaType.VOICE_SPEEX:
				MetricsManager.INSTANCE.chatMsgReceived("Audio", inGroup,
						groupSize, threadId);
				break;
			case MediaType.IMAGE:
				MetricsManager.INSTANCE.chatMsgReceived("Image", inGroup,
						groupSize, threadId);
				break;
			case MediaType.LOCATION:
				MetricsManager.INSTANCE.chatMsgReceived("Location", inGroup,
						groupSize, threadId);
				break;
			case MediaType.VIDEO:
				MetricsManager.INSTANCE.chatMsgReceived("Video", inGroup,
						groupSize, threadId);
				break;
			}
		}
	}

	public static void sendChatSentMetric(SuperChatMessage msg) {
		boolean inGroup = msg.isChatroomChatMessage();
		if (isPage(msg)) {
			MetricsManager.INSTANCE.chatMsgSent("Page", inGroup);
		} else {
			switch (msg.getMediaType()) {
			case MediaType.TEXT:
				MetricsManager.INSTANCE.chatMsgSent("Text", inGroup);
				break;
			// Unlike the received metric, both voice codecs are sent as "Audio" here; LEGACY
			// reports nothing.
			case MediaType.VOICE_AMR:
			case MediaType.VOICE_SPEEX:
				MetricsManager.INSTANCE.chatMsgSent("Audio", inGroup);
				break;
			case MediaType.IMAGE:
				MetricsManager.INSTANCE.chatMsgSent("Image", inGroup);
				break;
			case MediaType.LOCATION:
				MetricsManager.INSTANCE.chatMsgSent("Location", inGroup);
				break;
			case MediaType.VIDEO:
				MetricsManager.INSTANCE.chatMsgSent("Video", inGroup);
				break;
			}
		}
	}
}

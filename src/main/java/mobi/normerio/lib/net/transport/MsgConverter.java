/*
 * Each pb2j method turns a protobuf message into the client's object, and each j2pb method builds
 * a protobuf message from one. Optional values stay optional both ways: a null Java field leaves
 * the protobuf field unset, and an unset field reads back as null. Both chat message types are
 * sent as the same protobuf ChatMessage. The private fill, setIfNotNull and str helpers carry the
 * shared fields, and string fields are reached by schema name through the message descriptor.
 */
package mobi.normerio.lib.net.transport;

import java.util.ArrayList;
import java.util.List;

import mobi.normerio.lib.net.SuperChatMessage;
import mobi.normerio.lib.phone.GlobalizedNumber;
import mobi.normerio.lib.phone.GlobalizedNumberFactory;
import mobi.normerio.lib.wire.control.ChatControl;
import mobi.normerio.lib.wire.control.ChatKeyPair;
import mobi.normerio.lib.wire.control.ChatMessage;
import mobi.normerio.lib.wire.control.ChatroomChatMessage;
import mobi.normerio.lib.wire.control.DeliveryControl;
import mobi.normerio.lib.wire.control.StorageRespS;
import mobi.tikl.wire.control.TiklMessages;

/**
 * Converts between the protobuf wire messages (pb) and the client's Java objects (j).
 */
public class MsgConverter {

	public static GlobalizedNumber pb2jGlobalizedNumber(TiklMessages.GlobalizedNumber pb) {
		// A missing message or phone number gives null, so lists built from this may hold null
		// entries.
		if (pb == null || !pb.hasPhoneNumber()) {
			return null;
		}
		return GlobalizedNumberFactory.unverifiedInstance(pb.getCountryCode(), pb.getPhoneNumber());
	}

	public static List<GlobalizedNumber> pb2jGlobalizedNumberList(TiklMessages.GlobalizedNumberList pb) {
		List<GlobalizedNumber> result = new ArrayList<GlobalizedNumber>();
		// Keeps order and size; an entry without a phone number becomes null rather than being
		// skipped.
		for (TiklMessages.GlobalizedNumber gn : pb.getGlobalizedNumberList()) {
			result.add(pb2jGlobalizedNumber(gn));
		}
		return result;
	}

	/**
	 * gn must be non-null; both fields are always set.
	 */
	public static TiklMessages.GlobalizedNumber j2pbGlobalizedNumber(GlobalizedNumber gn) {
		return TiklMessages.GlobalizedNumber.newBuilder().setCountryCode(gn.countryCode_)
				.setPhoneNumber(gn.phoneNumber_).build();
	}

	public static TiklMessages.DeliveryControl j2pbDeliveryControl(DeliveryControl dc) {
		TiklMessages.DeliveryControl.Builder b = TiklMessages.DeliveryControl.newBuilder()
				.setDeliveryAckRequested(dc.deliveryAckRequested).setReadAckRequested(dc.readAckRequested);
		// Left unset when null, so pb2jDeliveryControl gives null back for them.
		if (dc.platform != null) b.setPlatform(dc.platform);
		if (dc.endpoint != null) b.setEndpoint(dc.endpoint);
		return b.build();
	}

	private static DeliveryControl pb2jDeliveryControl(TiklMessages.DeliveryControl pb) {
		// Unset platform or endpoint become null, matching how j2pbDeliveryControl skips nulls.
		return new DeliveryControl(pb.getDeliveryAckRequested(), pb.getReadAckRequested(),
				pb.hasPlatform() ? pb.getPlatform() : null, pb.hasEndpoint() ? pb.getEndpoint() : null);
	}

	private static void setIfNotNull(TiklMessages.ChatMessage.Builder b, String field, String value) {
		if (value != null) {
			// The field is found by its schema name; a name that matches no field in ChatMessage
			// finds no descriptor.
			b.setField(TiklMessages.ChatMessage.getDescriptor().findFieldByName(field), value);
		}
	}

	public static TiklMessages.ChatMessage j2pbChatMessage(ChatMessage m) {
		TiklMessages.ChatMessage.Builder b = TiklMessages.ChatMessage.newBuilder();
		// Recipients exist only on one-to-one messages; the chatroom version writes chatroom_id
		// instead.
		if (m.to != null) {
			for (GlobalizedNumber gn : m.to) {
				b.addTo(j2pbGlobalizedNumber(gn));
			}
		}
		fill(b, m.msgId, m.mediaType, m.length, m.previewSize, m.specialFlag, m.attachmentSize, m.attachedMsgId,
				m.isWallPost, m.resend, m.from, m.location, m.deliveryControl);
		setIfNotNull(b, "sender_display_name", m.senderDisplayName);
		setIfNotNull(b, "url", m.url);
		setIfNotNull(b, "attachment_ext", m.attachmentExt);
		setIfNotNull(b, "preview_url", m.previewUrl);
		setIfNotNull(b, "preview_ext", m.previewExt);
		setIfNotNull(b, "browser_preview_url", m.browserPreviewUrl);
		setIfNotNull(b, "live_avatar_url", m.liveAvatarUrl);
		setIfNotNull(b, "browser_url", m.browserUrl);
		setIfNotNull(b, "message", m.message);
		return b.build();
	}

	public static TiklMessages.ChatMessage j2pbChatroomChatMessage(ChatroomChatMessage m) {
		TiklMessages.ChatMessage.Builder b = TiklMessages.ChatMessage.newBuilder();
		// Same shared fields as the one-to-one case, so both kinds can be read back by the one
		// reader pb2jSuperChatMessage.
		fill(b, m.msgId, m.mediaType, m.length, m.previewSize, m.specialFlag, m.attachmentSize, m.attachedMsgId,
				m.isWallPost, m.resend, m.from, m.location, m.deliveryControl);
		setIfNotNull(b, "chatroom_id", m.chatroomId);
		setIfNotNull(b, "sender_display_name", m.senderDisplayName);
		setIfNotNull(b, "url", m.url);
		setIfNotNull(b, "attachment_ext", m.attachmentExt);
		setIfNotNull(b, "preview_url", m.previewUrl);
		setIfNotNull(b, "preview_ext", m.previewExt);
		setIfNotNull(b, "browser_preview_url", m.browserPreviewUrl);
		setIfNotNull(b, "live_avatar_url", m.liveAvatarUrl);
		setIfNotNull(b, "browser_url", m.browserUrl);
		setIfNotNull(b, "message", m.message);
		return b.build();
	}

	private static void fill(TiklMessages.ChatMessage.Builder b, int msgId, int mediaType, int length, int previewSize,
			int specialFlag, int attachmentSize, int attachedMsgId, boolean isWallPost, boolean resend,
			GlobalizedNumber from, ChatMessage.Location location, DeliveryControl dc) {
		// The scalar fields are always written, so 0 and false are sent explicitly.
		b.setMsgId(msgId).setMediaType(mediaType).setLength(length).setPreviewSize(previewSize)
				.setSpecialFlag(specialFlag).setAttachmentSize(attachmentSize).setAttachedMsgId(attachedMsgId)
				.setIsWallPost(isWallPost).setResend(resend);
		// Sender, location and delivery control are optional and left out when null.
		if (from != null) b.setFrom(j2pbGlobalizedNumber(from));
		if (location != null) b.setLocation(TiklMessages.Location.newBuilder()
				.setLatitude(location.latitude).setLongitude(location.longitude));
		if (dc != null) b.setDeliveryControl(j2pbDeliveryControl(dc));
	}

	private static String str(TiklMessages.ChatMessage pb, String field) {
		com.google.protobuf.Descriptors.FieldDescriptor f = TiklMessages.ChatMessage.getDescriptor().findFieldByName(field);
		// Null when the field is unset, the reverse of setIfNotNull, so a null string survives a
		// round trip. The cast assumes a string field.
		return pb.hasField(f) ? (String) pb.getField(f) : null;
	}

	/** An incoming chat message (one-to-one when chatroom is false). */
	public static SuperChatMessage pb2jSuperChatMessage(TiklMessages.ChatMessage pb, boolean chatroom) {
		SuperChatMessage scm;
		// Fields that belong to only one kind are set on the concrete object here; fields both
		// kinds share are set afterwards through the wrapper's setters.
		if (chatroom) {
			ChatroomChatMessage m = new ChatroomChatMessage();
			m.chatroomId = str(pb, "chatroom_id");
			m.senderDisplayName = str(pb, "sender_display_name");
			m.attachmentExt = str(pb, "attachment_ext");
			m.previewExt = str(pb, "preview_ext");
			m.liveAvatarUrl = str(pb, "live_avatar_url");
			m.isWallPost = pb.getIsWallPost();
			m.resend = pb.getResend();
			m.attachedMsgId = pb.getAttachedMsgId();
			m.previewSize = pb.getPreviewSize();
			m.specialFlag = pb.getSpecialFlag();
			if (pb.hasDeliveryControl()) m.deliveryControl = pb2jDeliveryControl(pb.getDeliveryControl());
			scm = new SuperChatMessage(m);
		} else {
			ChatMessage m = new ChatMessage();
			// Sized to the repeated field's count; an entry without a phone number stays null.
			m.to = new GlobalizedNumber[pb.getToCount()];
			for (int i = 0; i < m.to.length; i++) {
				m.to[i] = pb2jGlobalizedNumber(pb.getTo(i));
			}
			m.senderDisplayName = str(pb, "sender_display_name");
			m.attachmentExt = str(pb, "attachment_ext");
			m.previewExt = str(pb, "preview_ext");
			m.liveAvatarUrl = str(pb, "live_avatar_url");
			m.isWallPost = pb.getIsWallPost();
			m.resend = pb.getResend();
			m.attachedMsgId = pb.getAttachedMsgId();
			m.previewSize = pb.getPreviewSize();
			m.specialFlag = pb.getSpecialFlag();
			if (pb.hasDeliveryControl()) m.deliveryControl = pb2jDeliveryControl(pb.getDeliveryControl());
			scm = new SuperChatMessage(m);
		}
		scm.setMsgId(pb.getMsgId());
		scm.setMediaType(pb.getMediaType());
		scm.setLength(pb.getLength());
		scm.setAttachmentSize(pb.getAttachmentSize());
		scm.setUrl(str(pb, "url"));
		scm.setPreviewUrl(str(pb, "preview_url"));
		scm.setBrowserUrl(str(pb, "browser_url"));
		scm.setBrowserPreviewUrl(str(pb, "browser_preview_url"));
		scm.setMessage(str(pb, "message"));
		// Without a sender in the message, from keeps the new object's initial value.
		if (pb.hasFrom()) scm.setFrom(pb2jGlobalizedNumber(pb.getFrom()));
		if (pb.hasLocation()) scm.setLocation(new ChatMessage.Location(pb.getLocation().getLatitude(), pb.getLocation().getLongitude()));
		// A message without a server timestamp is stamped with the local receive time in
		// milliseconds.
		scm.setTimeStamp(pb.hasTimestamp() ? pb.getTimestamp() : System.currentTimeMillis());
		return scm;
	}

	public static TiklMessages.ChatKeyPair j2pbChatKeyPair(ChatKeyPair kp) {
		return TiklMessages.ChatKeyPair.newBuilder().setChatKey(kp.chatKey).setIsChatroom(kp.isChatroom).build();
	}

	public static TiklMessages.ChatControl j2pbChatControl(ChatControl cc) {
		TiklMessages.ChatControl.Builder b = TiklMessages.ChatControl.newBuilder().setChatKeyPair(j2pbChatKeyPair(cc.chatKeyPair));
		// The flags are nullable Booleans: null leaves the field unset, so the server can tell
		// "unchanged" apart from false.
		if (cc.isDeviceMuted != null) b.setIsDeviceMuted(cc.isDeviceMuted);
		if (cc.isGenericMuted != null) b.setIsGenericMuted(cc.isGenericMuted);
		if (cc.isDeviceBlocked != null) b.setIsDeviceBlocked(cc.isDeviceBlocked);
		if (cc.isGenericBlocked != null) b.setIsGenericBlocked(cc.isGenericBlocked);
		return b.build();
	}

	public static ChatControl pb2jChatControl(TiklMessages.ChatControl pb) {
		ChatControl cc = new ChatControl(new ChatKeyPair(pb.getChatKeyPair().getChatKey(), pb.getChatKeyPair().getIsChatroom()));
		// Unset flags become null, keeping the three states (true, false, unset) of
		// j2pbChatControl.
		cc.isDeviceMuted = pb.hasIsDeviceMuted() ? pb.getIsDeviceMuted() : null;
		cc.isGenericMuted = pb.hasIsGenericMuted() ? pb.getIsGenericMuted() : null;
		cc.isDeviceBlocked = pb.hasIsDeviceBlocked() ? pb.getIsDeviceBlocked() : null;
		cc.isGenericBlocked = pb.hasIsGenericBlocked() ? pb.getIsGenericBlocked() : null;
		return cc;
	}

	public static List<ChatControl> pb2jChatControlList(List<TiklMessages.ChatControl> pbs) {
		List<ChatControl> result = new ArrayList<ChatControl>();
		for (TiklMessages.ChatControl pb : pbs) {
			result.add(pb2jChatControl(pb));
		}
		return result;
	}

	public static StorageRespS pb2jStorageRespS(TiklMessages.StorageRespS pb) {
		StorageRespS resp = new StorageRespS();
		// One useS3Rrs flag covers the whole answer; UrlManager copies it into every pair.
		resp.useS3Rrs = pb.getUseS3Rrs();
		for (TiklMessages.UrlPair p : pb.getUrlPairsList()) {
			StorageRespS.UrlPair pair = new StorageRespS.UrlPair();
			// The get, put and browser get URLs are copied per pair, in the order the server sent
			// the pairs.
			pair.getUrl = p.getGetUrl();
			pair.putUrl = p.getPutUrl();
			pair.browserGetUrl = p.getBrowserGetUrl();
			resp.urlPairs.add(pair);
		}
		return resp;
	}
}

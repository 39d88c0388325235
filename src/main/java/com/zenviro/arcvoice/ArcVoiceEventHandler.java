/*
 * Callback interface for VoiceManager events: registration, group-call activity queries, ringing,
 * connect and disconnect, unanswered and incoming calls, and member status maps. Failures arrive
 * as an ArcError, either through a Failure method or through onError.
 */
package com.zenviro.arcvoice;

import java.util.HashMap;

/**
 * Registration and call events of VoiceManager.
 */
public interface ArcVoiceEventHandler {
	void onGroupCallActiveQueryFailure(String chatroomId, ArcError error);
	void onGroupCallActiveQuery(String chatroomId, boolean active);
	void onUnregisterFailure(ArcError error);
	void onUnregister();
	void onRegister();
	void onError(ArcError error);
	void onOutgoingCallRinging();
	void onCallConnected();
	void onCallDisconnected();
	void onGroupCallNoAnswer(String chatroomId);
	void onUserCallNoAnswer(String userId);
	void onIncomingGroupCall(String sessionId, String senderUserId);
	void onIncomingCallFromUser(String senderUserId);
	void onCallStatusUpdate(HashMap<String, MemberCallStatus> statuses);
}

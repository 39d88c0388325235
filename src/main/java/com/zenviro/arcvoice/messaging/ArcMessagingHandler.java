/*
 * Callback interface for AsyncMessageManager. Each send of text, image, audio, video or
 * transparent data reports success or failure against the int msgId of that message. Received
 * messages arrive as typed records. Mute and block changes report the new ArcMutedState on
 * success, and on failure report the user or group id. Muted-state queries return a map, or on
 * failure the whole list of ids asked about. The image and video messages arrive with urls that
 * are not downloaded, and fetching them to a filePath reports through the last four methods.
 * Delivery acks name the message and the user who received it.
 */
package com.zenviro.arcvoice.messaging;

import com.zenviro.arcvoice.ArcError;

import java.util.HashMap;
import java.util.List;

/**
 * Message, ack, mute and block events of AsyncMessageManager.
 */
public interface ArcMessagingHandler {
	void onSetMuteSuccess(ArcMutedState state);
	void onSetMuteGroupFailure(String groupId, ArcError error);
	void onSetMuteUserFailure(String userId, ArcError error);
	void onSetBlockSuccess(ArcMutedState state);
	void onSetBlockGroupFailure(String groupId, ArcError error);
	void onSetBlockUserFailure(String userId, ArcError error);
	void onGetMutedStates(HashMap<String, ArcMutedState> states);
	void onGetMutedGroupStatesFailure(List<String> groupIds, ArcError error);
	void onGetMutedUserStatesFailure(List<String> userIds, ArcError error);
	void onReceiveDeliveryAck(int msgId, String userId);
	void onReceiveTransparentMessage(ArcTransparentMessage message);
	void onReceiveImageMessage(ArcImageMessage message);
	void onReceiveTextMessage(ArcTextMessage message);
	void onReceiveVideoMessage(ArcVideoMessage message);
	void onReceiveAudioMessage(ArcAudioMessage message);
	void onSendAudioMessageFailure(int msgId, ArcError error);
	void onSendImageMessageFailure(int msgId, ArcError error);
	void onSendTextMessageFailure(int msgId, ArcError error);
	void onSendVideoMessageFailure(int msgId, ArcError error);
	void onSendTransparentMessageFailure(int msgId, ArcError error);
	void onSendImageMessageSuccess(int msgId);
	void onSendAudioMessageSuccess(int msgId);
	void onSendTextMessageSuccess(int msgId);
	void onSendVideoMessageSuccess(int msgId);
	void onSendTransparentMessageSuccess(int msgId);
	void onImageFileDownloadFailure(String url, String filePath, ArcError error);
	void onImageFileDownloadSuccess(String url, String filePath);
	void onVideoFileDownloadFailure(String url, String filePath, ArcError error);
	void onVideoFileDownloadSuccess(String url, String filePath);
}

/*
 * Connects the app-facing messaging and recording API to the underlying chat and control layers
 * through one enum instance. Outgoing text and transparent messages go straight to ChatManager.
 * Voice, image and video messages are wrapped in a MediaMessage and handed to a MediaSender on
 * BackgroundRunner. Mute, block and state queries are sent through ControlRxTx and kept in
 * concurrent maps under a random message id. Each is settled by whichever comes first: the
 * matching reply method or a delayed timeout that removes the same key. Incoming messages and send
 * and transfer results become calls on the handlers registered by init, and are dropped while
 * those handlers are null.
 */
package com.zenviro.arcvoice.client;

import android.util.Log;

import com.zenviro.arcvoice.ArcAudioRecorderHandler;
import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcFileEventHandler;
import com.zenviro.arcvoice.messaging.ArcAudioMessage;
import com.zenviro.arcvoice.messaging.ArcImageMessage;
import com.zenviro.arcvoice.messaging.ArcMessagingHandler;
import com.zenviro.arcvoice.messaging.ArcMutedState;
import com.zenviro.arcvoice.messaging.ArcTextMessage;
import com.zenviro.arcvoice.messaging.ArcTransparentMessage;
import com.zenviro.arcvoice.messaging.ArcVideoMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import mobi.normerio.lib.im.AudioRecorder;
import mobi.normerio.lib.im.ChatManager;
import mobi.normerio.lib.im.ChatUtils;
import mobi.normerio.lib.im.DirectMediaReceiver;
import mobi.normerio.lib.im.DirectMediaSender;
import mobi.normerio.lib.im.MediaMessage;
import mobi.normerio.lib.im.MediaSender;
import mobi.normerio.lib.im.PendingChatMsgDescriptor;
import mobi.normerio.lib.im.TiklAudioFileRecorder;
import mobi.normerio.lib.net.ControlRxTx;
import mobi.normerio.lib.net.SuperChatMessage;
import mobi.normerio.lib.phone.GlobalizedNumber;
import mobi.normerio.lib.phone.PermissionsUtils;
import mobi.normerio.lib.system.BackgroundRunner;
import mobi.normerio.lib.wire.control.ChatControl;
import mobi.normerio.lib.wire.control.ChatControlReqM;
import mobi.normerio.lib.wire.control.ChatControlStatusReqM;
import mobi.normerio.lib.wire.control.ChatKeyPair;
import mobi.normerio.lib.wire.control.ChatMessage;
import mobi.normerio.lib.wire.control.ChatroomChatMessage;

/**
 * Enum with a single INSTANCE used as a singleton. The handlers and save path are static fields,
 * so they are shared no matter how the class is reached.
 */
public enum AsyncMessageManager {

	INSTANCE;
	private static final String TAG = "AsyncMessageManager";
	/**
	 * Seeded from the clock at class load. generateMessageId draws from it, so ids are arbitrary
	 * ints that can be negative or zero and follow no order.
	 */
	private static final Random ranGen = new Random(System.currentTimeMillis());

	/**
	 * Volatile because one thread may start or stop recording while another polls
	 * getCurrentRecordingVolume or isRecording. It only records that startRecording got past its
	 * checks, not that the recorder is still running.
	 */
	private volatile boolean isRecording = false;

	/**
	 * Set only by init and read by getAttachmentSavePath; null until init runs.
	 */
	private static String savePath;
	private static ArcFileEventHandler fileEventHandler;
	/**
	 * Receives every messaging callback. Each method that uses it checks for null first, so events
	 * arriving before init, or after init with a null handler, are discarded.
	 */
	private static ArcMessagingHandler arcMessagingHandler;
	/**
	 * Placeholder body given to voice, image and video messages, whose real content travels as the
	 * attachment.
	 */
	private static final String MEDIA_MESSAGE_TEXT = "MediaMsg";
	/**
	 * 15 * 1000 = 15000, the delay before each pending control request or state query is timed
	 * out.
	 */
	public static final long MESSAGE_DELIVERY_TIMEOUT = 15 * 1000;
	/**
	 * Mute and block requests awaiting a reply, keyed by message id. Both chatControlAck and the
	 * timeout remove the key, so only the first of the two reports a result. A repeated random id
	 * would overwrite the older entry.
	 */
	private final ConcurrentHashMap<Integer, ChatControlReqM> pendingChatControlReq
		= new ConcurrentHashMap<Integer, ChatControlReqM>();
	/**
	 * User queries and group queries are kept in separate maps. This lets the timeout pick the
	 * right failure callback and decide whether keys must be converted back to user ids.
	 */
	private final ConcurrentHashMap<Integer,ChatControlStatusReqM> pendingUserChatControlQuery
		= new ConcurrentHashMap<Integer,ChatControlStatusReqM>();
	private final ConcurrentHashMap<Integer,ChatControlStatusReqM> pendingGroupChatControlQuery
		= new ConcurrentHashMap<Integer,ChatControlStatusReqM>();

	
	
	/**
	 * Sends a block or unblock request for one user or group, using blockAll as the block value.
	 * Mute is left unset, which is how chatControlAck and the timeout later tell this apart from a
	 * mute request. Without a messaging handler, nothing is sent.
	 */
	public void blockMessages(final String targetId, final boolean isGeneric, final boolean isGroup
			, final boolean blockAll){
		
		if(arcMessagingHandler == null){
			return;
		}
		final int msgId = generateMessageId();
		// Group ids are sent as given. User ids are converted with createGnum(...).toString(), and
		// the reply and timeout turn them back with getUserIdFromGnumString.
		ChatControlReqM chatControlReqM = createChatControlReq(msgId,
				isGroup ? targetId : VoiceManager.INSTANCE.createGnum(targetId).toString(),
						isGeneric, isGroup, null, blockAll);
		// Stored before sending, so a reply that arrives at once still finds the request.
		pendingChatControlReq.put(msgId, chatControlReqM);
		ControlRxTx.getInstance().sendChatControl(chatControlReqM);
	
		// After MESSAGE_DELIVERY_TIMEOUT the same id is checked; if no reply has removed it yet, a
		// TIMEOUT failure is reported.
		BackgroundRunner.runWithDelay(new Runnable() {
			
			@Override
			public void run() {
				chatControlReqMessagesTimeout(msgId);
				
			}
		}, MESSAGE_DELIVERY_TIMEOUT);
	}
	
	/**
	 * Handles the reply to a mute or block request. The pending entry is removed before anything
	 * else, so a later timeout for this id finds nothing. A reply with no pending entry, because
	 * it already timed out or is unknown, is ignored. Whether it was a mute or a block is read
	 * from the stored request, while the states passed on come from the reply.
	 */
	public void chatControlAck(int msgId, ChatControl chatControl, int errorCode){
		ChatControlReqM chatControlReqM =  pendingChatControlReq.remove(msgId);
		String targetId = chatControl.chatKeyPair.chatKey;
		
		if(arcMessagingHandler == null || chatControlReqM == null){
			return;
		}
		
		String userId = null;
		// For users, the chat key is converted back to the caller's user id. For groups, the chat
		// key is the group id itself and userId stays null.
		if(!chatControl.chatKeyPair.isChatroom){
			userId = VoiceManager.INSTANCE.getUserIdFromGnumString(targetId);
		}
		
		// Mute is tested before block, so a request with both set would be reported only as a
		// mute. Requests built by this class set just one of them.
		if(chatControlReqM.chatControl.isDeviceMuted != null || chatControlReqM.chatControl.isGenericMuted != null){
			if(chatControl.chatKeyPair.isChatroom){
				// Any nonzero errorCode becomes INVALID_GROUP_ID here, or INVALID_USER_ID for
				// users, and the code value is not passed on. Example: a group g with errorCode 3
				// gives onSetMuteGroupFailure(g, INVALID_GROUP_ID).
				if(errorCode == 0){
					arcMessagingHandler.onSetMuteSuccess(new ArcMutedState(null, targetId, chatControl.isDeviceMuted
							, chatControl.isGenericMuted, chatControl.isDeviceBlocked, chatControl.isGenericBlocked));
				}else{
					arcMessagingHandler.onSetMuteGroupFailure(targetId, ArcError.INVALID_GROUP_ID);
				}
			}else{
				if(errorCode == 0){
					arcMessagingHandler.onSetMuteSuccess(new ArcMutedState(userId, null, chatControl.isDeviceMuted
							, chatControl.isGenericMuted, chatControl.isDeviceBlocked, chatControl.isGenericBlocked));
				}else{
					arcMessagingHandler.onSetMuteUserFailure(userId, ArcError.INVALID_USER_ID);
				}
			}
		}else if(chatControlReqM.chatControl.isDeviceBlocked != null || chatControlReqM.chatControl.isGenericBlocked != null){
			if(chatControl.chatKeyPair.isChatroom){
				if(errorCode == 0){
					arcMessagingHandler.onSetBlockSuccess(new ArcMutedState(null, targetId, chatControl.isDeviceMuted
							, chatControl.isGenericMuted, chatControl.isDeviceBlocked, chatControl.isGenericBlocked));
				}else{
					arcMessagingHandler.onSetBlockGroupFailure(targetId, ArcError.INVALID_GROUP_ID);
				}
			}else{
				if(errorCode == 0){
					arcMessagingHandler.onSetBlockSuccess(new ArcMutedState(userId, null, chatControl.isDeviceMuted
							, chatControl.isGenericMuted, chatControl.isDeviceBlocked, chatControl.isGenericBlocked));
				}else{
					arcMessagingHandler.onSetBlockUserFailure(userId, ArcError.INVALID_USER_ID);
				}
			}
		}
	}
	
	/**
	 * Runs from the delayed task and does nothing when chatControlAck already removed the id. With
	 * no reply available, the target and kind are read from the stored request. As in the ack, the
	 * entry is removed even when no handler is set.
	 */
	private void chatControlReqMessagesTimeout(int msgId){
		ChatControlReqM chatControlReqM =  pendingChatControlReq.remove(msgId);
		
		if(chatControlReqM != null){
			String targetId = chatControlReqM.chatControl.chatKeyPair.chatKey;
			boolean isGroup = chatControlReqM.chatControl.chatKeyPair.isChatroom;
			
			String userId = null;
			if(!isGroup){
				userId = VoiceManager.INSTANCE.getUserIdFromGnumString(targetId);
			}
			if(arcMessagingHandler != null){
				if(chatControlReqM.chatControl.isDeviceMuted != null || chatControlReqM.chatControl.isGenericMuted != null){
					
					if(isGroup){
						arcMessagingHandler.onSetMuteGroupFailure(targetId, ArcError.TIMEOUT);
					}else{
						arcMessagingHandler.onSetMuteUserFailure(userId, ArcError.TIMEOUT);
					}
				}else if(chatControlReqM.chatControl.isDeviceBlocked != null || chatControlReqM.chatControl.isGenericBlocked != null){
					
					if(isGroup){
						arcMessagingHandler.onSetBlockGroupFailure(targetId, ArcError.TIMEOUT);
					}else{
						arcMessagingHandler.onSetBlockUserFailure(userId, ArcError.TIMEOUT);
					}
				}
			}
		}
	}
	
	
	/**
	 * Builds the request for one target. isGeneric picks the generic or the device pair of fields,
	 * and a null isMute or isBlock leaves that field unset. Example: muteMessages(id, false,
	 * false, true) sets only isDeviceMuted = true, so the reply takes the mute branch.
	 */
	private ChatControlReqM createChatControlReq(int msgId, String targetId, boolean isGeneric,
			boolean isGroup, Boolean isMute, Boolean isBlock){
		
		ChatKeyPair chatKeyPair = new ChatKeyPair(targetId, isGroup);
		ChatControl chatControl = new ChatControl(chatKeyPair);
		
		if(isGeneric){
			if(isMute != null){
				chatControl.isGenericMuted = isMute;
			}
			if(isBlock != null){
				chatControl.isGenericBlocked = isBlock;
			}
		}else{
			if(isMute != null){
				chatControl.isDeviceMuted = isMute;
			}
			if(isBlock != null){
				chatControl.isDeviceBlocked = isBlock;
			}
		}
		
		return new ChatControlReqM(msgId, chatControl);
	}
	
	
	
	/**
	 * Hands the download to a DirectMediaReceiver run by BackgroundRunner. This method returns at
	 * once and reports nothing itself.
	 */
	public void downloadMediaFile(String url, String filePath, int mediaType){
		final DirectMediaReceiver mediaReceiver = new DirectMediaReceiver(url, filePath, mediaType);
		BackgroundRunner.run(mediaReceiver);
	}

	public void downloadVoiceFile(String url, String filePath){
		// 11 is the same media type that createVoiceMessage gives to voice messages.
		final DirectMediaReceiver mediaReceiver = new DirectMediaReceiver(url, filePath, 11);
		BackgroundRunner.run(mediaReceiver);
	}

	/**
	 * Used for every control request and query id in this class. Values are random, so two calls
	 * can return the same id.
	 */
	public int generateMessageId(){
		return ranGen.nextInt();
	}

	/**
	 * Returns 0 without asking AudioRecorder when the flag is false, so a stopped or never-started
	 * recording reads as silence.
	 */
	public double getCurrentRecordingVolume() {
		if (!isRecording){
			return 0;
		}
		return AudioRecorder.getCurrentRecordingVolume();
	}

	/**
	 * Stops any recording before replacing the save path and both handlers. Passing a null handler
	 * turns off the callbacks that depend on it.
	 */
	public void init(String path, ArcFileEventHandler listener, ArcMessagingHandler messageListener) {
		stopRecording();
		savePath = path;
		fileEventHandler = listener;
		arcMessagingHandler = messageListener;
	}
	
	/**
	 * False as soon as the recorder thread has ended, also when it failed or never started.
	 */
	public boolean isRecording(){
		// Both the flag set by startRecording and the recorder's own keepRunning must be true.
		return isRecording && TiklAudioFileRecorder.keepRunning;
	}
	
	/**
	 * 
	 * @param targetId : can be either user id or chat room id
	 * @param isGeneric
	 * @param isGroup
	 * @param mute
	 * 
	 */
	public void muteMessages(final String targetId, final boolean isGeneric, final boolean isGroup
			, final boolean mute){
		
		// Same flow as blockMessages, with mute as the mute value and block left unset.
		if(arcMessagingHandler == null){
			return;
		}
		final int msgId = generateMessageId();
		ChatControlReqM chatControlReqM = createChatControlReq(msgId,
				isGroup ? targetId : VoiceManager.INSTANCE.createGnum(targetId).toString(),
						isGeneric, isGroup, mute, null);
		pendingChatControlReq.put(msgId, chatControlReqM);
		ControlRxTx.getInstance().sendChatControl(chatControlReqM);
	
		BackgroundRunner.runWithDelay(new Runnable() {
			
			@Override
			public void run() {
				chatControlReqMessagesTimeout(msgId);
				
			}
		}, MESSAGE_DELIVERY_TIMEOUT);
	}
	
	/**
	 * Audio transfer results go to fileEventHandler, while the image and video results below go to
	 * arcMessagingHandler.
	 */
	public void notifyAudioFileDownloadFailure(String url, String filePath, ArcError error, Exception exception){
		if(fileEventHandler != null){
			fileEventHandler.onAudioFileDownloadFailure(url, filePath, error, exception);
		}
	}

	public void notifyAudioFileDownloadSuccess(String url, String filePath){
		if(fileEventHandler != null){
			fileEventHandler.onAudioFileDownloadSuccess(url, filePath);
		}
	}

	public void notifyAudioFileUploadFailure(String filePath, ArcError error){
		if(fileEventHandler != null){
			fileEventHandler.onAudioFileUploadFailure(filePath, error);
		}
	}

	public void notifyAudioFileUploadSuccess(String filePath, String url){
		if(fileEventHandler != null){
			fileEventHandler.onAudioFileUploadSuccess(filePath, url);
		}
	}
	
	/**
	 * The exception argument is not forwarded; the handler receives only the url, path and error.
	 */
	public void notifyImageFileDownloadFailure(String url, String filePath, ArcError error, Exception exception){
		if(arcMessagingHandler != null){
			arcMessagingHandler.onImageFileDownloadFailure(url, filePath, error);
		}
	}
	
	public void notifyImageFileDownloadSuccess(String url, String filePath){
		if(arcMessagingHandler != null){
			arcMessagingHandler.onImageFileDownloadSuccess(url, filePath);
		}
	}
	
	/**
	 * The reply does not say whether it answers a user or a group query, so the id is removed from
	 * both maps, which also silences the later timeout. Group states are keyed by chatroom id and
	 * user states by the user id converted from the chat key. An empty list gives an empty map,
	 * and entries sharing a key keep only the last.
	 */
	public void notifyQueryChatControlStatesResponse(int msgId, List<ChatControl> checkStates){
		if(arcMessagingHandler == null){
			return;
		}
		pendingGroupChatControlQuery.remove(msgId);
		pendingUserChatControlQuery.remove(msgId);
		
		HashMap<String,ArcMutedState> arcMap = new HashMap<String,ArcMutedState>();
		String userId;
		
		for(ChatControl chatControl : checkStates){
			if(chatControl.chatKeyPair.isChatroom){
				arcMap.put(chatControl.chatKeyPair.chatKey, new ArcMutedState(null, chatControl.chatKeyPair.chatKey
						, chatControl.isDeviceMuted, chatControl.isGenericMuted
						, chatControl.isDeviceBlocked, chatControl.isGenericBlocked));
			}else{				
				
				userId = VoiceManager.INSTANCE.getUserIdFromGnumString(chatControl.chatKeyPair.chatKey);
				arcMap.put(userId, new ArcMutedState(userId, null
						, chatControl.isDeviceMuted, chatControl.isGenericMuted
						, chatControl.isDeviceBlocked, chatControl.isGenericBlocked));
			}
		}
		
		arcMessagingHandler.onGetMutedStates(arcMap);
	}

	/**
	 * Clears the flag before stopping the recorder, so volume reads return 0 straight away.
	 */
	public void stopRecording(){
		isRecording = false;
		AudioRecorder.stopRecording();
	}

	/**
	 * Called by the delayed task from queryMuteBlockStates. If a response already removed the id,
	 * both removes return null and nothing is reported. Otherwise the ids from the original query
	 * are reported back: group keys as they are, user keys converted back to user ids.
	 */
	private void getMutedStatesTimeout(int msgId){
		if(arcMessagingHandler == null){
			return;
		}
		ChatControlStatusReqM pendingGroup = pendingGroupChatControlQuery.remove(msgId);
		ChatControlStatusReqM pendingUser = pendingUserChatControlQuery.remove(msgId);
		if(pendingGroup != null || pendingUser != null){

			// Inside this guard, exactly one map held the id, and isGroup is true when it was the
			// group map.
			boolean isGroup = (pendingGroup != null) ? true : (pendingUser != null ? false : true);
			List<String> ids = new ArrayList<String>();
			if(isGroup){
				for(ChatKeyPair chatKeyPair : pendingGroup.chatKeyPairs){
					ids.add(chatKeyPair.chatKey);
				}
				arcMessagingHandler.onGetMutedGroupStatesFailure(ids, ArcError.TIMEOUT);
			}else{
				for(ChatKeyPair chatKeyPair : pendingUser.chatKeyPairs){
					ids.add(VoiceManager.INSTANCE.getUserIdFromGnumString(chatKeyPair.chatKey));
				}
				arcMessagingHandler.onGetMutedUserStatesFailure(ids, ArcError.TIMEOUT);
			}
		}
	}
	
	
	
	/**
	 * Converts the sender's number to a user id before reporting the ack for msgId.
	 */
	public void notifyReceivedDeliveryAck(int msgId, final GlobalizedNumber from){
		if(arcMessagingHandler != null){
			String userId = VoiceManager.INSTANCE.getUserIdFromGnum(from);
			arcMessagingHandler.onReceiveDeliveryAck(msgId, userId);
		}
	}

	/**
	 * chatroomId is filled only for chatroom messages and stays null for direct ones. The same
	 * rule applies to the image, text and video variants below.
	 */
	public void notifyReceivedGenericMessage(SuperChatMessage superChatMessage){
		
		if(arcMessagingHandler != null){
			String fromUserId = VoiceManager.INSTANCE.getUserIdFromGnum(superChatMessage.getFrom());
			String chatroomId = null;
			if(superChatMessage.isChatroomChatMessage()){
				chatroomId = superChatMessage.getChatroomChatMessage().chatroomId;
			}
			
			long timeStamp = superChatMessage.getTimeStamp();
			ArcTransparentMessage arcTransparentMessage = new ArcTransparentMessage(superChatMessage.getMsgId(), 
					fromUserId, superChatMessage.getMessage(), chatroomId, timeStamp);

			arcMessagingHandler.onReceiveTransparentMessage(arcTransparentMessage);
		}
	}

	/**
	 * Same mapping as the transparent message, carrying the image url and preview url instead of a
	 * body.
	 */
	public void notifyReceivedImageMessage(SuperChatMessage superChatMessage){
		if(arcMessagingHandler != null){
			final String fromUserId = VoiceManager.INSTANCE.getUserIdFromGnum(superChatMessage.getFrom());
			String chatroomId = null;
			if(superChatMessage.isChatroomChatMessage()){
				chatroomId = superChatMessage.getChatroomChatMessage().chatroomId;
			}
			final int msgId = superChatMessage.getMsgId();
			final long timeStamp = superChatMessage.getTimeStamp();
			final String url = superChatMessage.getUrl();
			final String previewUrl = superChatMessage.getPreviewUrl();
			
			ArcImageMessage arcImageMessage = new ArcImageMessage(msgId, url,previewUrl, fromUserId,
					chatroomId, timeStamp);

			arcMessagingHandler.onReceiveImageMessage(arcImageMessage);
		}
	}

	/**
	 * Same mapping as the transparent message, but delivered to the text callback.
	 */
	public void notifyReceivedTextMessage(SuperChatMessage superChatMessage){
		if(arcMessagingHandler != null){
			final String fromUserId = VoiceManager.INSTANCE.getUserIdFromGnum(superChatMessage.getFrom());
			String chatroomId = null;
			if(superChatMessage.isChatroomChatMessage()){
				chatroomId = superChatMessage.getChatroomChatMessage().chatroomId;
			}
			
			long timeStamp = superChatMessage.getTimeStamp();
			ArcTextMessage arcTextMessage = new ArcTextMessage(superChatMessage.getMsgId(), 
					fromUserId, superChatMessage.getMessage(), chatroomId, timeStamp);

			arcMessagingHandler.onReceiveTextMessage(arcTextMessage);
		}
	}

	/**
	 * Same mapping as the image message, delivered to the video callback.
	 */
	public void notifyReceivedVideoMessage(SuperChatMessage superChatMessage){
		if(arcMessagingHandler != null ){
			final String fromUserId = VoiceManager.INSTANCE.getUserIdFromGnum(superChatMessage.getFrom());
			String chatroomId = null;
			if(superChatMessage.isChatroomChatMessage()){
				chatroomId = superChatMessage.getChatroomChatMessage().chatroomId;
			}
			final int msgId = superChatMessage.getMsgId();
			final long timeStamp = superChatMessage.getTimeStamp();
			final String url = superChatMessage.getUrl();
			final String previewUrl = superChatMessage.getPreviewUrl();
			
			ArcVideoMessage arcVideoMessage = new ArcVideoMessage(msgId, url,previewUrl, fromUserId,
					chatroomId, timeStamp);

			arcMessagingHandler.onReceiveVideoMessage(arcVideoMessage);
		}
	}

	/**
	 * localPath is passed through unchanged as the message path. The duration comes from the message
	 * length in seconds.
	 */
	public void notifyReceivedVoiceMessage(MediaMessage mediaMessage, String localPath){
		if(arcMessagingHandler != null){
			final String fromUserId = VoiceManager.INSTANCE.getUserIdFromGnum(mediaMessage.superChatMessage.getFrom());	
			String chatroomId = null;
			if(mediaMessage.superChatMessage.isChatroomChatMessage()){
				chatroomId = mediaMessage.superChatMessage.getChatroomChatMessage().chatroomId;
			}
			final int msgId = mediaMessage.superChatMessage.getMsgId();
			// Read in seconds, matching setLength(durationSeconds) in createVoiceMessage.
			final int durationSeconds = mediaMessage.superChatMessage.getLength();
			final long timeStamp = mediaMessage.superChatMessage.getTimeStamp();
			
			ArcAudioMessage arcAudioMessage = new ArcAudioMessage(msgId, localPath,fromUserId,
					chatroomId, durationSeconds, timeStamp);

			arcMessagingHandler.onReceiveAudioMessage(arcAudioMessage);
		}
	}
	
	/**
	 * Direct failure report used by the send and create methods before anything is queued.
	 */
	public void notifySendAudioMessageFailure(int msgId, ArcError error){
		if(arcMessagingHandler != null){
			arcMessagingHandler.onSendAudioMessageFailure(msgId, error);
		}
	}
	
	public void notifySendImageMessageFailure(Integer msgId, ArcError error){
		if(arcMessagingHandler != null){
			arcMessagingHandler.onSendImageMessageFailure(msgId, error);
		}
	}

	/**
	 * Routes by the media type set when the message was built: 20 image, 11 voice, 0 text, 30
	 * video and 1000 transparent, as set by the create and send methods below. Any other type
	 * reports nothing.
	 */
	public void notifySendMessageFailure(SuperChatMessage superChatMessage, ArcError error){
		if(arcMessagingHandler != null){
			if(superChatMessage.getMediaType() == 20){
				arcMessagingHandler.onSendImageMessageFailure(superChatMessage.getMsgId(), error);
			}else if(superChatMessage.getMediaType() == 11){
				arcMessagingHandler.onSendAudioMessageFailure(superChatMessage.getMsgId(), error);
			}else if(superChatMessage.getMediaType() == 0){
				arcMessagingHandler.onSendTextMessageFailure(superChatMessage.getMsgId(), error);
			}else if(superChatMessage.getMediaType() == 30){
				arcMessagingHandler.onSendVideoMessageFailure(superChatMessage.getMsgId(), error);
			}else if(superChatMessage.getMediaType() == 1000){
				arcMessagingHandler.onSendTransparentMessageFailure(superChatMessage.getMsgId(), error);
			}
		}
	}

	/**
	 * Same routing as notifySendMessageFailure, for the success callbacks.
	 */
	public void notifySendMessageSuccess(SuperChatMessage superChatMessage){
		if (arcMessagingHandler != null){
			if(superChatMessage.getMediaType() == 20){
				arcMessagingHandler.onSendImageMessageSuccess(superChatMessage.getMsgId());
			}else if(superChatMessage.getMediaType() == 11){
				arcMessagingHandler.onSendAudioMessageSuccess(superChatMessage.getMsgId());
			}else if(superChatMessage.getMediaType() == 0){
				arcMessagingHandler.onSendTextMessageSuccess(superChatMessage.getMsgId());
			}else if(superChatMessage.getMediaType() == 30){
				arcMessagingHandler.onSendVideoMessageSuccess(superChatMessage.getMsgId());
			}else if(superChatMessage.getMediaType() == 1000){
				arcMessagingHandler.onSendTransparentMessageSuccess(superChatMessage.getMsgId());
			}
		}
	}
	
	public void notifySendVideoMessageFailure(int msgId, ArcError error){
		if(arcMessagingHandler != null){
			arcMessagingHandler.onSendVideoMessageFailure(msgId, error);
		}
	}

	public void notifyVideoFileDownloadFailure(String url, String filePath, ArcError error, Exception exception){
		if(arcMessagingHandler != null){
			arcMessagingHandler.onVideoFileDownloadFailure(url, filePath, error);
		}
	}

	public void notifyVideoFileDownloadSuccess(String url, String filePath){
		if(arcMessagingHandler != null){
			arcMessagingHandler.onVideoFileDownloadSuccess(url, filePath);
		}
	}
	/**
	 * 
	 * @param targetIds
	 * @param isGroup : if true, targetIds are group ids. Otherwise user ids
	 */
	public void queryMuteBlockStates(List<String> targetIds, boolean isGroup){
		
		if(arcMessagingHandler == null){
			return;
		}
		List<ChatKeyPair> chatKeyPairs = new ArrayList<ChatKeyPair>();
		
		// Group ids are used as chatroom keys as given. User ids are converted with createGnum,
		// and the response and timeout convert them back. An empty list still sends a query with
		// no keys.
		for(String targetId : targetIds){
			
			if(isGroup){
				chatKeyPairs.add(new ChatKeyPair(targetId, true));
			}else{
			
				String gnumString = VoiceManager.INSTANCE.createGnum(targetId).toString();
				
				ChatKeyPair chatKeyPair = new ChatKeyPair(gnumString, false);
				
				chatKeyPairs.add(chatKeyPair);
			}
			
		}
		final int msgId = generateMessageId();
		
		ChatControlStatusReqM chatControlStatusReq = new ChatControlStatusReqM(msgId, chatKeyPairs);
		
		// Saved in the map for its kind before sending, so a fast reply or the timeout finds it.
		if(isGroup){
			pendingGroupChatControlQuery.put(msgId, chatControlStatusReq);
		}else{
			pendingUserChatControlQuery.put(msgId, chatControlStatusReq);
		}
		
		ControlRxTx.getInstance().sendChatControlQuery(chatControlStatusReq);
		
		BackgroundRunner.runWithDelay(new Runnable() {
			
			@Override
			public void run() {
				getMutedStatesTimeout(msgId);
				
			}
		}, MESSAGE_DELIVERY_TIMEOUT);
	}
	
	public void sendImageMessage(String targetId, int msgId, String imageUrl, String previewUrl, boolean isGroup
			, boolean deliveryAckRequested, boolean readAckRequested, String deliveryAckPlatform
			, String deliveryAckEndpoint){
		
		// A null or empty target fails at once with the group or user error chosen by isGroup.
		if(targetId == null || targetId.equals("")){
			if(isGroup){
				notifySendImageMessageFailure(msgId, ArcError.INVALID_GROUP_ID);
			}else{				
				notifySendImageMessageFailure(msgId, ArcError.INVALID_USER_ID);
			}
			return;
		}
		MediaMessage mediaMessage = createImageMessage(msgId, imageUrl,previewUrl, targetId, isGroup);
		// createImageMessage has already reported why it returned null.
		if (mediaMessage == null){
			Log.e(TAG, "SuperChatMessage is null");
			return;
		}
		
		// Delivery and read ack options are set on the inner SuperChatMessage before it is queued.
		mediaMessage.superChatMessage.setDeliveryControl(deliveryAckRequested, readAckRequested
				, deliveryAckPlatform, deliveryAckEndpoint);
		
		PendingChatMsgDescriptor pendingChatMsgDescriptor = new PendingChatMsgDescriptor(mediaMessage);
		
		// Sending, including the attachment, runs on BackgroundRunner, and this method returns
		// before it finishes.
		final MediaSender mediaSender = new MediaSender(pendingChatMsgDescriptor);
		BackgroundRunner.run(mediaSender);
	}

	public void sendReceivedAck(int msgId, String targetId){

		// A null target is skipped silently and no failure is reported.
		if(targetId != null){
			ChatManager.INSTANCE.sendAck(msgId, VoiceManager.INSTANCE.createGnum(targetId));
		}
	}
	
	public void sendTextMessage(String targetId, int msgId, String message, boolean isGroup
			, boolean deliveryAckRequested, boolean readAckRequested, String deliveryAckPlatform
			, String deliveryAckEndpoint){
		
		if(targetId == null || targetId.equals("")){
			if(isGroup){
				if(arcMessagingHandler != null) arcMessagingHandler.onSendTextMessageFailure(msgId, ArcError.INVALID_GROUP_ID);
			}else{
				if(arcMessagingHandler != null) arcMessagingHandler.onSendTextMessageFailure(msgId, ArcError.INVALID_USER_ID);
			}
			return;
		}
		// 0 is the media type that notifySendMessageSuccess and notifySendMessageFailure route to
		// the text callbacks.
		SuperChatMessage superChatMessage = createSuperChatMessage(msgId, message, targetId, 0, isGroup);
		if (superChatMessage == null){
			Log.e(TAG, "SuperChatMessage is null");
			if(arcMessagingHandler != null) arcMessagingHandler.onSendTextMessageFailure(msgId, ArcError.INVALID_USER_ID);
			return;
		}
		
		superChatMessage.setDeliveryControl(deliveryAckRequested, readAckRequested
				, deliveryAckPlatform, deliveryAckEndpoint);
		// Text goes directly to ChatManager, without the MediaSender used for attachments.
		ChatManager.INSTANCE.sendMessage(superChatMessage);
	}
	
	public void sendTransparentMessage(String targetId, int msgId, String message, boolean isGroup
			, boolean deliveryAckRequested, boolean readAckRequested, String deliveryAckPlatform
			, String deliveryAckEndpoint){
		
		if(targetId == null || targetId.equals("")){
			if(isGroup){
				if(arcMessagingHandler != null) arcMessagingHandler.onSendTransparentMessageFailure(msgId, ArcError.INVALID_GROUP_ID);
			}else{
				if(arcMessagingHandler != null) arcMessagingHandler.onSendTransparentMessageFailure(msgId, ArcError.INVALID_USER_ID);
			}
			return;
		}
		// 1000 routes the send result to the transparent callbacks.
		SuperChatMessage superChatMessage = createSuperChatMessage(msgId, message, targetId, 1000, isGroup);
		
		if (superChatMessage == null){
			Log.e(TAG, "SuperChatMessage is null");
			if(arcMessagingHandler != null) arcMessagingHandler.onSendTransparentMessageFailure(msgId, ArcError.INVALID_USER_ID);
			return;
		}
		
		superChatMessage.setDeliveryControl(deliveryAckRequested, readAckRequested
				, deliveryAckPlatform, deliveryAckEndpoint);
		ChatManager.INSTANCE.sendMessage(superChatMessage);
	}
	
	public void sendVideoMessage(String targetId, int msgId, String videoUrl, String previewUrl, boolean isGroup
			, boolean deliveryAckRequested, boolean readAckRequested, String deliveryAckPlatform
			, String deliveryAckEndpoint){
		
		if(targetId == null || targetId.equals("")){
			if(isGroup){				
				notifySendVideoMessageFailure(msgId, ArcError.INVALID_GROUP_ID);
			}else{				
				notifySendVideoMessageFailure(msgId, ArcError.INVALID_USER_ID);
			}
			return;
		}
		MediaMessage mediaMessage = createVideoMessage(msgId, videoUrl,previewUrl, targetId, isGroup);
		// createVideoMessage has already reported why it returned null.
		if (mediaMessage == null){
			Log.e(TAG, "SuperChatMessage is null");
			return;
		}
		
		mediaMessage.superChatMessage.setDeliveryControl(deliveryAckRequested, readAckRequested
				, deliveryAckPlatform, deliveryAckEndpoint);
		
		PendingChatMsgDescriptor pendingChatMsgDescriptor = new PendingChatMsgDescriptor(mediaMessage);
		
		final MediaSender mediaSender = new MediaSender(pendingChatMsgDescriptor);
		BackgroundRunner.run(mediaSender);
	}
	
	public void sendVoiceMessage(int msgId, String targetId, String audioFilePath, boolean isGroup
			, boolean deliveryAckRequested, boolean readAckRequested, String deliveryAckPlatform
			, String deliveryAckEndpoint){
		
		if(targetId == null || targetId.equals("")){
			if(isGroup){
				
				notifySendAudioMessageFailure(msgId, ArcError.INVALID_GROUP_ID);
			}else{
				
				notifySendAudioMessageFailure(msgId, ArcError.INVALID_USER_ID);
			}
			return;
		}
		// createVoiceMessage reports its own failures, so a null here needs no further callback.
		MediaMessage mediaMessage = createVoiceMessage(msgId, audioFilePath, targetId, isGroup);
		if (mediaMessage == null){
			Log.e(TAG, "media message is null");
			return;
		}
		
		mediaMessage.superChatMessage.setDeliveryControl(deliveryAckRequested, readAckRequested
				, deliveryAckPlatform, deliveryAckEndpoint);
		
		PendingChatMsgDescriptor pendingChatMsgDescriptor = new PendingChatMsgDescriptor(mediaMessage);
		
		final MediaSender mediaSender = new MediaSender(pendingChatMsgDescriptor);
		BackgroundRunner.run(mediaSender);
	}

	/**
	 * Checks run in order: permissions, then a null path, then whether the file can be opened for
	 * writing. Each failure calls onAudioRecordingFailed with filePath and returns without setting
	 * the flag.
	 */
	public void startRecording(String filePath, final ArcAudioRecorderHandler callback){
		
		if(!PermissionsUtils.checkArcVoicePermissions(VoiceManager.INSTANCE.appLevelContext)){
			if(callback != null){
				callback.onAudioRecordingFailed(filePath, ArcError.INVALID_PERMISSIONS);
			}
			return;
		}
		
		if(filePath == null){
			Log.d(TAG,"SD Unavailable");
			if(callback != null){
				callback.onAudioRecordingFailed(filePath, ArcError.INVALID_FILE);
			}
			return;
		}
		try {
			final File file = new File(filePath);
			// Opening and closing a FileOutputStream creates the file, or truncates an existing
			// one to zero length. It also proves the path is writable before the recorder starts.
			new FileOutputStream(file).close();
		} catch (final Exception e){
			e.printStackTrace();
			if(callback != null){
				callback.onAudioRecordingFailed(filePath, ArcError.INVALID_FILE);
			}
			return;
		}

		// Set only after every check has passed.
		isRecording = true;
		AudioRecorder.startRecording(filePath, null, callback);
	}

	/**
	 * Same as the two-argument form, but it also requires and prepares previewFilePath. A failure
	 * on either file is reported with filePath, and here the exception is not printed.
	 */
	public void startRecording(String filePath, String previewFilePath, final ArcAudioRecorderHandler callback){
		
		if(!PermissionsUtils.checkArcVoicePermissions(VoiceManager.INSTANCE.appLevelContext)){
			if(callback != null){
				callback.onAudioRecordingFailed(filePath, ArcError.INVALID_PERMISSIONS);
			}
			return;
		}
		
		if(filePath == null || previewFilePath == null){
			Log.d(TAG,"SD Unavailable");
			if(callback != null){
				callback.onAudioRecordingFailed(filePath, ArcError.INVALID_FILE);
			}
			return;
		}
		try {
			final File file = new File(filePath);
			new FileOutputStream(file).close();
			final File file2 = new File(previewFilePath);
			new FileOutputStream(file2).close();
		} catch (final Exception e){
			if(callback != null){
				callback.onAudioRecordingFailed(filePath, ArcError.INVALID_FILE);
			}
			return;
		}

		isRecording = true;
		AudioRecorder.startRecording(filePath, previewFilePath, callback);
	}

	/**
	 * Runs the upload in a DirectMediaSender on BackgroundRunner and returns at once.
	 */
	public void uploadVoiceFile(String filePath){
		final DirectMediaSender mediaSender = new DirectMediaSender(filePath);
		BackgroundRunner.run(mediaSender);
	}

	/**
	 * Builds a text or transparent message. A group message carries the chatroom id. A direct
	 * message carries a one-element recipient array built with createGnum. The sender is always
	 * set from getMyNonSubIdGnum.
	 */
	private SuperChatMessage createSuperChatMessage(Integer msgId, String msg, String targetId
			, int mediaType, boolean isGroup){

		SuperChatMessage superChatMessage;
		if(isGroup){
			superChatMessage = new SuperChatMessage(new ChatroomChatMessage());
			superChatMessage.getChatroomChatMessage().chatroomId = targetId;
		}else{
			superChatMessage = new SuperChatMessage(new ChatMessage());
			
			GlobalizedNumber to = VoiceManager.INSTANCE.createGnum(targetId);
			superChatMessage.getChatMessage().to = new GlobalizedNumber[]{to};
		}
		
		superChatMessage.setMsgId(msgId);
		superChatMessage.setFrom(VoiceManager.INSTANCE.getMyNonSubIdGnum());
		superChatMessage.setMessage(msg);
		superChatMessage.setMediaType(mediaType);
		
		Log.v(TAG, "Sending msg: " + msg);
		return superChatMessage;
	}

	/**
	 * Checks the path, measures the audio and fills a MediaMessage of type 11. Each failure calls
	 * onSendAudioMessageFailure itself and returns null.
	 */
	private MediaMessage createVoiceMessage(int msgId, String attachMentPath, String targetId, boolean isGroup){

		if(attachMentPath == null || attachMentPath.equals("")){
			notifySendAudioMessageFailure(msgId, ArcError.INVALID_FILE);
			return null;
		}
		File file;
		MediaMessage mediaMessage;
		try{

			file = new File(attachMentPath);
		} catch (final Exception e){
			notifySendAudioMessageFailure(msgId, ArcError.INVALID_FILE);
			return null;
		}
		// A duration exactly equal to MAX_REC_TIME is accepted; only a longer one fails with
		// AUDIO_MESSAGE_TOO_LARGE.
		final int durationSeconds = AudioRecorder.getFileDurationSeconds(file);
		// File.length gives 0 for a path that does not exist, and this method makes no separate
		// existence check.
		final long fileLength = file.length();

		if(durationSeconds > AudioRecorder.MAX_REC_TIME){
			Log.e(TAG,"media length seconds: " + durationSeconds);

			notifySendAudioMessageFailure(msgId, ArcError.AUDIO_MESSAGE_TOO_LARGE);
			return null;
		}
		mediaMessage = new MediaMessage(isGroup);
		if(isGroup){
			mediaMessage.superChatMessage.getChatroomChatMessage().chatroomId = targetId;
		}else{
			mediaMessage.superChatMessage.getChatMessage().to 
			= new GlobalizedNumber[]{VoiceManager.INSTANCE.createGnum(targetId)};
		}
		mediaMessage.attachMentPath = attachMentPath;
		mediaMessage.superChatMessage.setFrom(VoiceManager.INSTANCE.getMyNonSubIdGnum());
		mediaMessage.superChatMessage.setMsgId(msgId);
		mediaMessage.superChatMessage.setMediaType(11);
		mediaMessage.superChatMessage.setLength(durationSeconds);
		mediaMessage.superChatMessage.setMessage(MEDIA_MESSAGE_TEXT);
		// The int cast keeps sizes up to 2,147,483,647 bytes; longer files wrap to a wrong value.
		mediaMessage.superChatMessage.setAttachmentSize((int)fileLength);
		mediaMessage.superChatMessage.setAttachmentExt(ChatUtils.getFileNameExtension(attachMentPath));
		return mediaMessage;
	}
	
	/**
	 * Same steps as createVoiceMessage, for type 20, plus previewPath, which is stored unchecked
	 * and may be null. No duration or size limit applies.
	 */
	private MediaMessage createImageMessage(int msgId, String attachMentPath, String previewPath, String targetId, boolean isGroup){

		if(attachMentPath == null || attachMentPath.equals("")){
			notifySendImageMessageFailure(msgId, ArcError.INVALID_FILE);
			return null;
		}
		File file;
		MediaMessage mediaMessage;
		try{

			file = new File(attachMentPath);
		} catch (final Exception e){
			notifySendImageMessageFailure(msgId, ArcError.INVALID_FILE);
			return null;
		}

		final long fileLength = file.length();

		mediaMessage = new MediaMessage(isGroup);
		if(isGroup){
			mediaMessage.superChatMessage.getChatroomChatMessage().chatroomId = targetId;
		}else{
			mediaMessage.superChatMessage.getChatMessage().to 
			= new GlobalizedNumber[]{VoiceManager.INSTANCE.createGnum(targetId)};
		}
		
		mediaMessage.attachMentPath = attachMentPath;
		mediaMessage.previewPath = previewPath;
		mediaMessage.superChatMessage.setFrom(VoiceManager.INSTANCE.getMyNonSubIdGnum());
		mediaMessage.superChatMessage.setMsgId(msgId);
		
		mediaMessage.superChatMessage.setMediaType(20);
		
		mediaMessage.superChatMessage.setMessage(MEDIA_MESSAGE_TEXT);
		mediaMessage.superChatMessage.setAttachmentSize((int)fileLength);
		mediaMessage.superChatMessage.setAttachmentExt(ChatUtils.getFileNameExtension(attachMentPath));
		return mediaMessage;
	}
	
	/**
	 * Same as createImageMessage, except for media type 30 and the video failure callback.
	 */
	private MediaMessage createVideoMessage(int msgId, String attachMentPath, String previewPath, String targetId, boolean isGroup){

		if(attachMentPath == null || attachMentPath.equals("")){
			notifySendVideoMessageFailure(msgId, ArcError.INVALID_FILE);
			return null;
		}
		File file;
		MediaMessage mediaMessage;
		try{

			file = new File(attachMentPath);
		} catch (final Exception e){
			notifySendVideoMessageFailure(msgId, ArcError.INVALID_FILE);
			return null;
		}
		final long fileLength = file.length();

		mediaMessage = new MediaMessage(isGroup);
		if(isGroup){
			mediaMessage.superChatMessage.getChatroomChatMessage().chatroomId = targetId;
		}else{
			mediaMessage.superChatMessage.getChatMessage().to 
			= new GlobalizedNumber[]{VoiceManager.INSTANCE.createGnum(targetId)};
		}
		
		mediaMessage.attachMentPath = attachMentPath;
		mediaMessage.previewPath = previewPath;
		mediaMessage.superChatMessage.setFrom(VoiceManager.INSTANCE.getMyNonSubIdGnum());
		mediaMessage.superChatMessage.setMsgId(msgId);
		
		mediaMessage.superChatMessage.setMediaType(30);
		
		mediaMessage.superChatMessage.setMessage(MEDIA_MESSAGE_TEXT);
		mediaMessage.superChatMessage.setAttachmentSize((int)fileLength);
		mediaMessage.superChatMessage.setAttachmentExt(ChatUtils.getFileNameExtension(attachMentPath));
		return mediaMessage;
	}


	/**
	 * Static, so other code can read the path given to init without the instance; null before
	 * init.
	 */
	public static String getAttachmentSavePath(){
		return savePath;
	}
}

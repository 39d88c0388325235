/*
 * Routes chat messages between the network layer and AsyncMessageManager notifications. Outgoing
 * messages are written through ControlRxTx and kept in an LRU ack cache keyed by message id. A
 * server ack removes the entry and reports success, while a timer that fires after UNACK_RETRY
 * removes it and reports a timeout; whichever comes first wins, and the other finds nothing.
 * Incoming messages are dispatched by media type: voice is downloaded through MediaReceiver, and
 * legacy group chat messages are only acknowledged. Most entry points are synchronized on the
 * single enum instance.
 */
package mobi.normerio.lib.im;

import android.util.Log;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.client.AsyncMessageManager;
import com.zenviro.arcvoice.client.VoiceManager;

import mobi.normerio.lib.net.ControlRxTx;
import mobi.normerio.lib.net.SuperChatMessage;
import mobi.normerio.lib.net.transport.MsgConverter;
import mobi.normerio.lib.phone.GlobalizedNumber;
import mobi.normerio.lib.phone.GlobalizedNumberFactory;
import mobi.normerio.lib.system.BackgroundRunner;
import mobi.normerio.lib.util.LRUCache;
import mobi.normerio.lib.wire.control.ChatMessage;
import mobi.normerio.lib.wire.control.ChatMessageAck;
import mobi.normerio.lib.wire.control.TiklMessage;
import mobi.tikl.wire.control.TiklMessages;

public enum ChatManager {
    INSTANCE;

    public static final String TAG = "ChatManager";

    private static final int ACK_CACHE_SIZE = 25 * 1024;

	// how long to wait for the server to get the message
	public static final int UNACK_RETRY = 15 * 1000;

	// sent messages awaiting a server ack
	private static final LRUCache<Integer, SuperChatMessage> ackCache = new LRUCache<Integer, SuperChatMessage>(ACK_CACHE_SIZE);

	public static String getAttachmentFileName(String tiklExt)
	{
		String fileName;
       // Starts from a generic name; a null or empty extension keeps it, and any other extension
       // replaces it with a name that carries the extension.
       fileName=  ChatUtils.getNextGenericFileName();

       if( tiklExt != null  )
       {
	      // compareToIgnoreCase with "" returns 0 only for the empty string.
	      if(tiklExt.compareToIgnoreCase("") ==0)
	      {
		   //generic name is already generated
		   Log.v(TAG,"Empty extension found..using generic file name for attachment");
	      }
	    else
	      {
		   fileName = ChatUtils.getNextFileNameWithExt(tiklExt);
	      }
       }

	   return(fileName);
	}

	private MediaMessage buildMediaMessage(SuperChatMessage rcvCsm ,String media_file_path,String preview_file_path)
	{
		MediaMessage ret = new MediaMessage(rcvCsm.isChatroomChatMessage());

		ret.superChatMessage = rcvCsm;
		// Replaces the sender with an unverified number built from the same country code and phone
		// number.
		ret.superChatMessage.setFrom(GlobalizedNumberFactory.unverifiedInstance(rcvCsm.getFrom().countryCode_, rcvCsm.getFrom().phoneNumber_));
		Log.d(TAG, "building message from: " + ret.superChatMessage.getFrom());
		ret.attachMentPath = media_file_path;
		ret.previewPath    = preview_file_path;
		// A missing location becomes 0,0, so later readers get a non-null location.
		if (ret.superChatMessage.getLocation() == null) {
			Log.d(TAG, "location was null, setting to 0,0");
			ret.superChatMessage.setLocation(new ChatMessage.Location(0.0, 0.0));
		}

		return(ret);
	}

	private MediaMessage buildIncomingMediaMessage(SuperChatMessage rcvCsm) {
		MediaMessage incoming = buildMediaMessage(rcvCsm, null, null);
		incoming.attachMentPath = null;
		incoming.previewPath = null;
		return incoming;
	}


    private void processMediaMsg(MediaMessage mediaMessage) {

		// get a file name
		String fileName = ChatManager.getAttachmentFileName(mediaMessage.superChatMessage.getAttachmentExt());

		// Cleared until the message qualifies; the generated name is set only for a voice, image
		// or video message that has a URL.
		mediaMessage.attachMentPath = null;
		Log.v(TAG, "Filename generated for Multimedia Message is " + fileName);
		Log.v(TAG, "Received Message Url " + mediaMessage.superChatMessage.getUrl());

		if (mediaMessage.superChatMessage.getUrl() != null) {

			if (((MediaTypes.isVoice(mediaMessage.superChatMessage))) ||
					(MediaTypes.isImage(mediaMessage.superChatMessage)) ||
					(MediaTypes.isVideo(mediaMessage.superChatMessage))) {
				// download the media
				Log.v(TAG, "Starting media receiving thread...");
				mediaMessage.previewPath = null;
				mediaMessage.attachMentPath = fileName;
				// Starts the download into the generated file name; nothing is downloaded when the
				// URL is null.
				new MediaReceiver(mediaMessage).downloadFullMedia();
			} else {
				Log.e(TAG, "Received an invalid media message");
			}
		}
	}

	private synchronized  void processReceiveTextMessage(SuperChatMessage scm){

		AsyncMessageManager.INSTANCE.notifyReceivedTextMessage(scm);
	}

	private synchronized  void processReceiveGenericMessage(SuperChatMessage scm){

		AsyncMessageManager.INSTANCE.notifyReceivedGenericMessage(scm);
	}

	private synchronized  void processReceiveImageMessage(SuperChatMessage scm){

		AsyncMessageManager.INSTANCE.notifyReceivedImageMessage(scm);
	}

	private synchronized  void processReceiveVideoMessage(SuperChatMessage scm){

		AsyncMessageManager.INSTANCE.notifyReceivedVideoMessage(scm);
	}

	public synchronized void addIncomingMessage(SuperChatMessage message)
        throws GlobalizedNumberFactory.GlobalizedNumberFactoryException {
		// A legacy chat message with more than one recipient, e.g. a to array of 3 numbers, is
		// only acked back to its sender, never delivered.
		if ((message.isChatMessage()) && (message.getChatMessage() != null) && (message.getChatMessage().to.length > 1)) {
			Log.w(TAG, "Got a legacy chat message to a legacy group thread.");
			INSTANCE.sendAck(message.getMsgId(), message.getFrom());
		}
		else {
			// Text, image, video and custom-string messages go straight to notifications; only
			// VOICE_SPEEX takes the download path, and any other media type is dropped without
			// notice.
			if (message.getMediaType() == ChatMessage.MediaType.TEXT) {
				processReceiveTextMessage(message);
			} else if(message.getMediaType() == ChatMessage.MediaType.IMAGE) {
				processReceiveImageMessage(message);
			} else if(message.getMediaType() == ChatMessage.MediaType.VIDEO) {
				processReceiveVideoMessage(message);
			} else if (message.getMediaType() == ChatMessage.MediaType.VOICE_SPEEX) {
				processMediaMsg(buildIncomingMediaMessage(message));
			}  else if (message.getMediaType() == ChatMessage.MediaType.SDK_CUSTOM_STRING) {
				processReceiveGenericMessage(message);
			}
		}
    }

	// chat message delivered to recipient
	public synchronized void processClientAck(TiklMessages.ChatMessageAck chatMsgAck) {

		Log.d(TAG, "processClientAck");

		// Check whether we are generating ack to a message sent from the sub-id
		GlobalizedNumber fromNumId = MsgConverter.pb2jGlobalizedNumber(chatMsgAck.getFrom());
		String uidFrom = VoiceManager.INSTANCE.getUserIdFromGnum(fromNumId);
		String myUserId = VoiceManager.INSTANCE.getMyUserId();

		// Generate ack only if it is from some other user
		if ((uidFrom == null) || (!uidFrom.equals(myUserId))) {
			AsyncMessageManager.INSTANCE.notifyReceivedDeliveryAck(chatMsgAck.getMsgId(),
					fromNumId);
		}
	}

	// chat message written to server
	public synchronized void processServerAck(
		TiklMessages.ChatMessageServerAck chatMsgServerAck) {

		Integer msgId = Integer.valueOf(chatMsgServerAck.getMsgId());

		Log.d(TAG, "process Server Ack");

		// Only a message still in the cache reports success; if the timeout has already removed
		// it, a late ack does nothing.
		if (ackCache.containsKey(msgId)) {
			SuperChatMessage message = ackCache.remove(msgId);

			if (message != null) {
				AsyncMessageManager.INSTANCE.notifySendMessageSuccess(message);
			}
		}
	}


	public void sendAck(int msgId, GlobalizedNumber to) {
		ChatMessageAck ack = new ChatMessageAck();
		ack.msgId = msgId;
		// The ack's sender is the number from getMyNonSubIdGnum, and its recipient is the original
		// sender.
		ack.from = VoiceManager.INSTANCE.getMyNonSubIdGnum();
		ack.to = to;

		ControlRxTx.getInstance().writeMesg(ack);
	}


	public synchronized void sendMessage(SuperChatMessage superChatMessage)
	{
		TiklMessage message;
		// Chatroom messages are sent in their chatroom form, all others in the plain chat form.
		if(superChatMessage.isChatroomChatMessage()){
			message = superChatMessage.getChatroomChatMessage();
		}else{
			message = superChatMessage.getChatMessage();
		}

		Log.d(TAG, "sendMessage msg: " + superChatMessage.getMessage() + " isChatroom: " + superChatMessage.isChatroomChatMessage());

		ControlRxTx.getInstance().writeMesg(message);
		Log.v(TAG, "Sent chat message id: " + superChatMessage.getMsgId() + " :" + superChatMessage.getMessage());

		// schedule expiration notification
		final Integer msgId = superChatMessage.getMsgId();
        // This method and processServerAck are both synchronized on INSTANCE, so an ack handled on
        // another thread waits until this put is done.
        ackCache.put(msgId, superChatMessage);
		// After 15000 ms, sendMessageTimeout runs; it reports failure only if no ack has removed
		// the entry.
		BackgroundRunner.runWithDelay(new Runnable() {

			@Override
			public void run() {
				sendMessageTimeout(msgId);
			}
		}, UNACK_RETRY);
    }

	public synchronized void sendMessageTimeout(Integer msgId)
	{
        // Also runs for messages already acked, where remove returns null and nothing is reported.
        SuperChatMessage csm = ackCache.remove(msgId);
		if(csm != null){
			AsyncMessageManager.INSTANCE.notifySendMessageFailure(csm,  ArcError.TIMEOUT);
		}
	}
}

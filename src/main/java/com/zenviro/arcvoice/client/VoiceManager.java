/*
 * Central controller for a voice-calling client. init stores the app and user identity, builds
 * this user's number, enables the control channel and creates the call session, and a successful
 * unregister tears all of that down again. The start and answer methods set the expected-call
 * flags and current call ids before handing off to the TouchSession or SessionManager. The notify
 * and server methods take progress reports, clear that call state and forward events to the
 * registered ArcVoiceEventHandler. Active-session queries and server unregister requests each arm
 * a 15-second timer whose report is dropped when the reply arrives first.
 */
package com.zenviro.arcvoice.client;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.media.AudioManager;
import android.util.Log;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcRegion;
import com.zenviro.arcvoice.ArcSessionState;
import com.zenviro.arcvoice.ArcVoiceEventHandler;
import com.zenviro.arcvoice.MemberCallStatus;
import com.zenviro.arcvoice.UserState;
import com.zenviro.arcvoice.utils.MetricsManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import mobi.normerio.app.ptt.client.TouchSession;
import mobi.normerio.lib.audio.BluetoothHeadsetManager;
import mobi.normerio.lib.audio.TiklSounds;
import mobi.normerio.lib.net.ControlRxTx;
import mobi.normerio.lib.net.transport.MsgConverter;
import mobi.normerio.lib.phone.GlobalizedNumber;
import mobi.normerio.lib.phone.GlobalizedNumberFactory;
import mobi.normerio.lib.phone.PermissionsUtils;
import mobi.normerio.lib.serverproxy.PersistentConnectionThreadPool;
import mobi.normerio.lib.session.SessionManager;
import mobi.normerio.lib.system.BackgroundRunner;
import mobi.normerio.lib.util.LRUCache;
import mobi.tikl.wire.control.TiklMessages;

/**
 * An enum with one constant gives one process-wide instance, reached as VoiceManager.INSTANCE.
 */
public enum VoiceManager {
	INSTANCE;

	//LRU cache for active session queries
	private static final LRUCache<String, Boolean> activeSessionQueryCache = new LRUCache<String, Boolean>(256);
	
	private ArcVoiceEventHandler eventHandler;
	public static final String TAG = "VoiceManager";
	private String appId, appCredentials, gcmRegisterId;
	private boolean hasInitialized;
	private GlobalizedNumber myGnum;
	private ArcRegion serverRegion;
	/**
	 * Set by init and nulled by unconfigure.
	 */
	public Context appLevelContext;
	// Written by init and by unconfigure, which may run on the connection's thread.
	private volatile TouchSession mySession;
	private volatile String currentCallChatroomId = null;
	private volatile String currentCallUserId = null;
	private volatile String incomingCaller = null;
	/**
	 * The three pending fields keep an incoming user call's session id, host and port from
	 * notifyIncomingUserCall until answerCallWithUser starts it or a call end clears them.
	 */
	private volatile Integer pendingIncomingCallSessionId = null;
	private volatile String pendingIncomingCallHost = null;
	private volatile Integer pendingIncomingCallPort = null;
	/**
	 * shouldBeInCall tracks an expected chatroom call and shouldBeInCallUser an expected user
	 * call; shouldBeInCall() ORs the two.
	 */
	private volatile boolean shouldBeInCall = false;
	private volatile boolean shouldBeInCallUser = false;
	/**
	 * Set once per init by notifyRegistered; unregister refuses to run while it is false.
	 */
	private volatile boolean hasRegistered = false;
	/**
	 * Decoded from hex in init and updateAuthentication; null when no hex string was given.
	 */
	private byte[] signedAuthData;
	private String signedSignature;
	/**
	 * Seeded with the time once, when the enum constant is created; getNextRandInt draws from it.
	 */
	private Random randGen = new Random(System.currentTimeMillis());
	/**
	 * True from sending a server unregister until unregisterResponse or the 15-second timeout ends
	 * the wait.
	 */
	private boolean isWaitingUnregister = false;
	/**
	 * Kept across unconfigure, so a repeated init with the same application context does not
	 * register the receivers again.
	 */
	private Context receiverContext;

	/**
	 * Connected members go in first as SPEAKING or CONNECTED. Then every id in memberIds is put as
	 * DISCONNECTED, replacing any earlier entry for that user while keeping its first position in
	 * the LinkedHashMap. Example: states list bob as speaking and memberIds lists bob and carol,
	 * giving bob DISCONNECTED, then carol DISCONNECTED. A null argument is skipped.
	 */
	private HashMap<String, MemberCallStatus> buildCallStatus(List<TiklMessages.SessionMemberState> sessionMemberStates, TiklMessages.GlobalizedNumberList memberIds) {
		LinkedHashMap<String, MemberCallStatus> result = new LinkedHashMap<String, MemberCallStatus>();

		if (sessionMemberStates != null) {
			for(TiklMessages.SessionMemberState sessionMemberState: sessionMemberStates) {
				String userId = getUserIdFromGnum(MsgConverter.pb2jGlobalizedNumber(sessionMemberState.getMemberId()));
				if (sessionMemberState.getSpeaking()) {
					result.put(userId, new MemberCallStatus(userId, UserState.SPEAKING));
				} else {
					result.put(userId, new MemberCallStatus(userId, UserState.CONNECTED));
				}
			}
		}

		if (memberIds != null) {
			for(GlobalizedNumber gn: MsgConverter.pb2jGlobalizedNumberList(memberIds)) {
				String userId = getUserIdFromGnum(gn);
				result.put(userId, new MemberCallStatus(userId, UserState.DISCONNECTED));
			}
		}

		return result;
	}

	/**
	 * Each pair of hex digits becomes one byte, high digit first: "0a1F" gives 10 and 31. Expects
	 * an even number of hex digits; null in gives null out.
	 */
	public static byte[] hexStringToByteArray(String s) {
		if(s == null) {
			return null;
		}

		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	
	/**
	 * Asks the connection pool to keep the server connection up; runs on init's background thread.
	 */
	private void initializeConnection() {
		PersistentConnectionThreadPool.INSTANCE.stayConnected();
	}
	
	/**
	 * The static LRU cache holds pending markers. queryActiveSession puts one and a response
	 * removes it, so a timer that fires after the response finds nothing and stays silent.
	 */
	private void sendActiveSessionQueryTimeout(String sessionId) {
		//Only report a timeout if the query is still pending in the cache
		if(activeSessionQueryCache.remove(sessionId) != null) {
			if(eventHandler != null) {
				eventHandler.onGroupCallActiveQueryFailure(sessionId, ArcError.TIMEOUT);
			}
		}
	}
	
	/**
	 * Runs 15 seconds after a server unregister is sent. unregisterResponse clears
	 * isWaitingUnregister, and a successful one also clears hasRegistered, so a reply that came in
	 * time suppresses the TIMEOUT report.
	 */
	private void sendUnregisterTimeout() {
		if(hasRegistered && isWaitingUnregister) {
			if(eventHandler != null) {
				eventHandler.onUnregisterFailure(ArcError.TIMEOUT);
			}
			isWaitingUnregister = false;
		}		
	}

	/**
	 * Removing the marker first keeps the pending timer from also reporting a timeout for this
	 * query.
	 */
	public void activeSessionQueryResponse(String sessionId, boolean sessionExists) {
		//Remove the entry from the cache
		activeSessionQueryCache.remove(sessionId);
		
		if(eventHandler != null) {
			eventHandler.onGroupCallActiveQuery(sessionId, sessionExists);
		}
	}

	/**
	 * Checks run in order: an ongoing recording, then missing permissions, each reported as an
	 * error without touching call state. Otherwise the pending session starts only if it came from
	 * userId and its id, host and port are all set. The pending details are then cleared, so a
	 * second answer does not start it again.
	 */
	public void answerCallWithUser(String userId) {
		if(AsyncMessageManager.INSTANCE.isRecording()) {
			if(eventHandler != null) {
				eventHandler.onError(ArcError.CANNOT_CALL_WHILE_RECORDING);
			}
		} else if(!PermissionsUtils.checkArcVoicePermissions(INSTANCE.appLevelContext)) {
			if(eventHandler != null) {
				eventHandler.onError(ArcError.INVALID_PERMISSIONS);
			}
		} else {
			if(incomingCaller != null && incomingCaller.equals(userId) && pendingIncomingCallHost != null && pendingIncomingCallPort != null && pendingIncomingCallSessionId != null) {
				AudioManager myAudio = (AudioManager)VoiceManager.INSTANCE.appLevelContext.getSystemService(Context.AUDIO_SERVICE);
				SessionManager.INSTANCE.setAudioManager(myAudio);
				SessionManager.INSTANCE.startSession(pendingIncomingCallSessionId, pendingIncomingCallHost, pendingIncomingCallPort, true, false);

				pendingIncomingCallSessionId = null;
				pendingIncomingCallHost = null;
				pendingIncomingCallPort = null;
				incomingCaller = null;
			}
			// The user call is marked as expected whether or not a pending session was started
			// above.
			shouldBeInCallUser = true;
			currentCallUserId = userId;
		}
	}
	
	// Self-explanatory accessors
	public boolean areOthersMuted() {
		return SessionManager.INSTANCE.isPlaybackMuted();
	}
	
	
	
	public GlobalizedNumber createGnum(String userId) {
		return createGnum(userId, null);
	}

	/**
	 * With appId "demo" and userId "alice", subId "tab" gives "demo/alice:tab", while a null or
	 * empty subId gives "demo/alice".
	 */
	public GlobalizedNumber createGnum(String userId, String subId) {
		String prefix = appId + "/" + userId;
		String fullNum = prefix;
		if(subId != null && !subId.isEmpty()) {
			fullNum = prefix+ ":" + subId;
		}
		return GlobalizedNumberFactory.unverifiedInstance(GlobalizedNumber.SDK_COUNTRY_CODE, fullNum);
	}

	/**
	 * Local call state is cleared before the session is told, so shouldBeInCall() already reads
	 * false while callEnd runs. The session is read once into a local because unconfigure may null
	 * the field meanwhile.
	 */
	public void endCall() {
		shouldBeInCall = false;
		shouldBeInCallUser = false;
		currentCallChatroomId = null;
		currentCallUserId = null;
		pendingIncomingCallSessionId = null;
		pendingIncomingCallHost = null;
		pendingIncomingCallPort = null;
		incomingCaller = null;

		// No session before init or after unregister: there is no call to end.
		TouchSession session = mySession;
		if(session != null) {
			session.callEnd();
		}
	}

	public String getAuthToken() {
		return appCredentials;
	}

	/**
	 * No expected call gives DISCONNECTED. With a call expected, a live session yields DIALING
	 * while SessionManager dials and CONNECTED once it is in session. Otherwise, including before
	 * mySession exists, the result is CONNECTING.
	 */
	public ArcSessionState getCurrentArcSessionState() {
		if(!shouldBeInCall && !shouldBeInCallUser) {
			return ArcSessionState.DISCONNECTED;
		}
		
		if(shouldBeInCall || shouldBeInCallUser) {
			if(mySession != null) {
				if(SessionManager.INSTANCE.isDialing()) {
					return ArcSessionState.DIALING;
				} else if(SessionManager.INSTANCE.isInSession()) {
					return ArcSessionState.CONNECTED;
				}
			}
			
			return ArcSessionState.CONNECTING;
		}
		
		return ArcSessionState.DISCONNECTED;
	}	
	
	public String getGcmRegisterId() {
		return gcmRegisterId;
	}
	
	public GlobalizedNumber getMyGlobalizedNumber() {
		return myGnum;
	}
	
	/**
	 * Drops the ":subId" part, so "demo/alice:tab" gives "demo/alice". A number without a colon
	 * comes back unchanged, and the result is null before init.
	 */
	public GlobalizedNumber getMyNonSubIdGnum() {
		if(myGnum != null) {
			String nonSubNum = myGnum.phoneNumber_.split(":")[0];
			return GlobalizedNumberFactory.unverifiedInstance(GlobalizedNumber.SDK_COUNTRY_CODE, nonSubNum);
		}
		
		return null;
	}

	public String getMyUserId() {
		return getUserIdFromGnum(myGnum);
	}
	
	public int getNextRandInt() {
		return randGen.nextInt();
	}
	
	public ArcRegion getRegion() {
		return serverRegion;
	}

	public byte[] getSignedData() {
		return signedAuthData;
	}

	public String getSignedSignature() {
		return signedSignature;
	}

	// Numbers have the form "<appId>/<userId>[:<subId>]"
	public String getUserIdFromGnum(GlobalizedNumber gnum) {
		if (gnum != null) {
			// The text after "<appId>/" up to the first colon is the user id. With appId "demo",
			// "demo/alice:tab" splits into "" and "alice:tab", giving "alice". A number without
			// that prefix yields one piece and so returns null.
			String[] splitNum = gnum.phoneNumber_.split(appId + "/");

			if(splitNum.length > 1) {
				return splitNum[1].split(":")[0];
			}
		}
		return null;
	}
	
	/**
	 * Same parsing as getUserIdFromGnum, applied to the raw number string.
	 */
	public String getUserIdFromGnumString(String gnum) {
		if(gnum != null) {
			String[] splitNum = gnum.split(appId + "/");
			
			if(splitNum.length > 1) {
				return splitNum[1].split(":")[0];
			}
		}
		
		return null;
	}

	/**
	 * Short form with no sub id and no signed auth data.
	 */
	public void init(Context hostActivity, String appId, String appCredentials, ArcRegion region, String userId, String gcmId, ArcVoiceEventHandler handler) {
		init(hostActivity, appId, appCredentials, region, userId, null, gcmId, handler, null, null);
	}

	public void init(Context hostActivity, String appId, String appCredentials, ArcRegion region, String userId, String subId, String gcmId, ArcVoiceEventHandler handler, String hexSignedData, String signedSignature) {
		// unconfigure runs first, so a repeated init ends any previous call and starts from
		// cleared state. It also stops the control channel, which setRunningEnabled below enables
		// again.
		unconfigure();

		appLevelContext = hostActivity;
		eventHandler = handler;
		this.appId = appId;
		this.appCredentials = appCredentials;
		myGnum = createGnum(userId, subId);
		serverRegion = region;
		hasRegistered = false;
		hasInitialized = true;
		gcmRegisterId = gcmId;

		// A null hex string leaves signedAuthData null.
		signedAuthData = hexStringToByteArray(hexSignedData);
		this.signedSignature = signedSignature;

		ControlRxTx.getInstance().setRunningEnabled();

		// Network changes are counted from here on (TimeUtils and SessionTask read the counters).
		if(receiverContext != hostActivity.getApplicationContext()) {
			// Only reached when the application context differs from the one already used for
			// registration.
			receiverContext = hostActivity.getApplicationContext();
			IntentFilter connectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			receiverContext.registerReceiver(new mobi.normerio.lib.net.ConnectivityReceiver(), connectivity);
			receiverContext.registerReceiver(new mobi.normerio.lib.session.ConnectivityReceiver(), connectivity);
		}

		Log.v(VoiceManager.TAG, "bluetooth available? " + BluetoothHeadsetManager.hasBluetooth);
		// Ready before init returns, so calls may start at once.
		mySession = new TouchSession();
		
		//Set up the connection, sounds and metrics off the calling thread
		Thread init = new Thread() {
			public void run() {
				// Connection setup, sound loading and metrics start run in this order on the new
				// thread; init returns without waiting for them.
				initializeConnection();
				
			    TiklSounds.getInstance().initSounds(appLevelContext);
				MetricsManager.INSTANCE.initMetricsSystem();
			}

		};

		init.start();
	}

	/**
	 * Ends any active call while the session still exists. Then it drops the identity, handler,
	 * credentials, call state and pending-unregister flag, and stops the control channel last.
	 */
	private void unconfigure() {
		hasInitialized = false;
		appLevelContext = null;
		if(mySession != null)
			mySession.callEnd();
		mySession = null;
		myGnum = null;
		eventHandler = null;
		serverRegion = null;
		appId = null;
		appCredentials = null;
		currentCallChatroomId = null;
		shouldBeInCall = false;
		shouldBeInCallUser = false;
		hasRegistered = false;
		signedAuthData = null;
		signedSignature = null;
		pendingIncomingCallSessionId = null;
		pendingIncomingCallHost = null;
		pendingIncomingCallPort = null;
		incomingCaller = null;
		isWaitingUnregister = false;
		ControlRxTx.getInstance().stopRunning();
	}
	
	public boolean isInitialized() {
		return hasInitialized;
	}
		
	public boolean isSelfMuted() {
		return SessionManager.INSTANCE.isMicMute();
	}

	/**
	 * True once ControlRxTx reports that the server has been contacted.
	 */
	public boolean isServerConnectionLive() {
		return ControlRxTx.getInstance().isServerContacted();
	}
	
	public boolean isSpeakerOn() {
		return SessionManager.INSTANCE.isSpeakerOn();
	}
	
	/**
	 * Mute and unmute requests are ignored until init has created a session.
	 */
	public void muteOthers() {
		if(mySession != null) {
			SessionManager.INSTANCE.mutePlayback();
		}
	}
	
	public void muteSelf() {
		if(mySession != null) {
			SessionManager.INSTANCE.setMicMuted();
		}
	}

	public void notifyCallDialing() {
		Log.d(TAG, "Call Dialing!");

		if(eventHandler != null) {
			eventHandler.onOutgoingCallRinging();
		}
	}

	public void notifyCallEnded() {
		Log.d(TAG, "Call Ended!");
		
		shouldBeInCall = false;
		shouldBeInCallUser = false;
		currentCallChatroomId = null;
		currentCallUserId = null;
		pendingIncomingCallSessionId = null;
		pendingIncomingCallHost = null;
		pendingIncomingCallPort = null;
		incomingCaller = null;
		
		if(eventHandler != null) {
			eventHandler.onCallDisconnected();
		}
	}

	/**
	 * Unlike notifyCallEnded, this leaves a pending incoming user call's details in place.
	 */
	public void notifyCallError() {
		Log.d(TAG, "Call Error");
		
		shouldBeInCall = false;
		shouldBeInCallUser = false;
		currentCallChatroomId = null;
		currentCallUserId = null;
		
		if(eventHandler != null) {
			eventHandler.onError(ArcError.CALL_FAILED);
		}
	}

	public void notifyCallStarted() {
		Log.d(TAG, "Call Started!");
		
		if(eventHandler != null) {
			eventHandler.onCallConnected();
		}
	}

	public void notifyFailedGroupJoin() {
	}
	
	/**
	 * Acts only while a chatroom call is recorded. The id is saved before clearing, so the handler
	 * learns which call went unanswered.
	 */
	public void notifyGroupCallNoAnswer() {
		Log.d(TAG, "Group Call No Answer");

		if(currentCallChatroomId != null) {
			String oldId = currentCallChatroomId;
			shouldBeInCall = false;
			shouldBeInCallUser = false;
			currentCallChatroomId = null;
	
			if(eventHandler != null) {
				eventHandler.onGroupCallNoAnswer(oldId);
			}
		}
	}

	public void notifyGroupJoined(String sessionId) {
	}

	public void notifyGroupLeft(String sessionId) {
	}
	
	public void notifyIncomingCall(String sessionId, GlobalizedNumber sender, String loginCookie, String subId) {
		// Calls whose sender is this same user are not reported.
		String senderId = getUserIdFromGnum(sender);

		if(!getMyUserId().equals(senderId)) {
			if(eventHandler != null) {
				eventHandler.onIncomingGroupCall(sessionId, senderId);
			}
		}
	}
	
	/**
	 * Stores the call's session, host and port for answerCallWithUser; a later incoming call
	 * replaces them.
	 */
	public void notifyIncomingUserCall(GlobalizedNumber sender, int sessionId, String host, int port) {
		String senderId = getUserIdFromGnum(sender);

		if(!getMyUserId().equals(senderId)) {
			incomingCaller = senderId;
			pendingIncomingCallSessionId = sessionId;
			pendingIncomingCallHost = host;
			pendingIncomingCallPort = port;

			if(eventHandler != null) {
				eventHandler.onIncomingCallFromUser(senderId);
			}
		}
	}
	
	/**
	 * Reports onRegister once per init, since hasRegistered stays true until init or unconfigure
	 * resets it. With no handler set the flag stays false, and unregister later reports
	 * NOT_REGISTERED.
	 */
	public void notifyRegistered() {
		Log.d(TAG, "Registration Complete");

		if(eventHandler != null && !hasRegistered) {
			hasRegistered = true;
			eventHandler.onRegister();
		}
	}
	
	public void notifyUserNoAnswer() {
		Log.d(TAG, "Call No Answer");

		if(currentCallUserId != null) {
			String oldId = currentCallUserId;
			shouldBeInCall = false;
			shouldBeInCallUser = false;
			currentCallUserId = null;
	
			if(eventHandler != null) {
				eventHandler.onUserCallNoAnswer(oldId);
			}
		}
	}
	
	/**
	 * The timeout is scheduled and the marker stored before the request goes out, so the reply
	 * finds its marker. The shared cache keeps the 256 most recent markers. A null or empty id
	 * fails at once with INVALID_GROUP_ID.
	 */
	public void queryActiveSession(final String sessionId) {
		if(sessionId != null && !sessionId.equals("")) {
			BackgroundRunner.runWithDelay(new Runnable() {
				public void run() {
					sendActiveSessionQueryTimeout(sessionId);
				}
			}, 15000);
			
			activeSessionQueryCache.put(sessionId, true);
			ControlRxTx.getInstance().sendChatroomSessionStateReq(sessionId);
		} else {
			if(eventHandler != null) {
				eventHandler.onGroupCallActiveQueryFailure(sessionId, ArcError.INVALID_GROUP_ID);
			}
		}
	}
	
	/**
	 * Stores the new id and re-registers with the server; exceptions from that request are caught
	 * and dropped.
	 */
	public void registerGCM(String gcmRegisterId) {
		this.gcmRegisterId = gcmRegisterId;
		
		try {
			ControlRxTx.getInstance().registerSimAndFb();
		} catch (Exception e) {
		}
	}

	public void serverEndCall(int sessionId) {
		// Stops the session while a call is expected; the end of the session this user is being
		// rung for clears the incoming call. Otherwise the server's end request is ignored.
		if(shouldBeInCall()) {
			shouldBeInCall = false;
			shouldBeInCallUser = false;
			
			SessionManager.INSTANCE.stopSession(sessionId, false);
		} else if(pendingIncomingCallSessionId != null && pendingIncomingCallSessionId == sessionId) {
			notifyCallEnded();
		}
	}

	public void setSpeakerMode(boolean on) {
		SessionManager.INSTANCE.setSpeaker(on);
	}
	
	public boolean shouldBeInCall() {
		return shouldBeInCall || shouldBeInCallUser;
	}

	/**
	 * Same checks in the same order as answerCallWithUser, plus a missing session, which is
	 * reported through notifyCallError. Reading the session once means the null check and the
	 * start call use the same object.
	 */
	public void startCallWithUser(String userId){
		TouchSession session = mySession;
		if(AsyncMessageManager.INSTANCE.isRecording()) {
			if(eventHandler != null) {
				eventHandler.onError(ArcError.CANNOT_CALL_WHILE_RECORDING);
			}
		} else if(!PermissionsUtils.checkArcVoicePermissions(appLevelContext)) {
			if(eventHandler != null) {
				eventHandler.onError(ArcError.INVALID_PERMISSIONS);
			}
		} else if(session == null) {
			// Not initialized, or unregistered meanwhile
			notifyCallError();
		} else {
			shouldBeInCallUser = true;
			currentCallUserId = userId;
			session.userCallStart(userId);
		}
	}
	
	public void startChatroomCall(String chatroomId) {
		TouchSession session = mySession;
		if(AsyncMessageManager.INSTANCE.isRecording()) {
			if(eventHandler != null) {
				eventHandler.onError(ArcError.CANNOT_CALL_WHILE_RECORDING);
			}
		} else if(!PermissionsUtils.checkArcVoicePermissions(appLevelContext)) {
			if(eventHandler != null) {
				eventHandler.onError(ArcError.INVALID_PERMISSIONS);
			}
		} else if(session == null) {
			// Not initialized, or unregistered meanwhile
			notifyCallError();
		} else {
			// The flag and id are set before the start request, so a no-answer report during the
			// start still finds the chatroom id.
			shouldBeInCall = true;
			currentCallChatroomId = chatroomId;
			session.chatroomCallStart(chatroomId);
		}
	}
	
	/**
	 * Like startChatroomCall, but passes the message text and audio URL along with the start
	 * request.
	 */
	public void startChatroomCallWithRing(String chatroomId, String messageText, String messageAudioUrl) {
		TouchSession session = mySession;
		if(AsyncMessageManager.INSTANCE.isRecording()) {
			if(eventHandler != null) {
				eventHandler.onError(ArcError.CANNOT_CALL_WHILE_RECORDING);
			}
		} else if(!PermissionsUtils.checkArcVoicePermissions(appLevelContext)) {
			if(eventHandler != null) {
				eventHandler.onError(ArcError.INVALID_PERMISSIONS);
			}
		} else if(session == null) {
			// Not initialized, or unregistered meanwhile
			notifyCallError();
		} else {
			shouldBeInCall = true;
			currentCallChatroomId = chatroomId;
			session.chatroomCallStartWithRing(chatroomId, messageText, messageAudioUrl);
		}
	}

	public void unmuteOthers() {
		if(mySession != null) {
			SessionManager.INSTANCE.unmutePlayback();
		}
	}

	public void unmuteSelf() {
		if(mySession != null) {
			SessionManager.INSTANCE.setMicUnmuted();
		}
	}
	
	/**
	 * Without registration it fails with NOT_REGISTERED. A local unregister completes at once
	 * through unregisterResponse(true). A server unregister sets isWaitingUnregister, sends the
	 * request and arms a 15-second timeout, and unregisterResponse ends the wait.
	 */
	public void unregister(boolean viaServer) {
		if(!hasRegistered) {
			if(eventHandler != null) {
				eventHandler.onUnregisterFailure(ArcError.NOT_REGISTERED);
			}
		} else {
			if(isWaitingUnregister && eventHandler != null) {
				eventHandler.onUnregisterFailure(ArcError.UNREGISTER_FAILURE);
			}
			
			// A second request via the server while one is pending is refused above, not sent again.
			if(viaServer && !isWaitingUnregister) {
				//Do the unregister through the server first
				isWaitingUnregister = true;
				ControlRxTx.getInstance().sendUnregister();
				
				BackgroundRunner.runWithDelay(new Runnable() {
					@Override
					public void run() {
						sendUnregisterTimeout();
					}
				}, 15000);
			} else if(!viaServer) {
				unregisterResponse(true);
			}
		}
	}
	
	/**
	 * Unconfigures before telling the handler that was set, so an init made in or right after
	 * onUnregister keeps its configuration.
	 */
	public void unregisterResponse(boolean successful) {
	    Log.d(VoiceManager.TAG, "unregisterResponse: " + successful);
		isWaitingUnregister = false;
		// Copied first because a successful unconfigure nulls eventHandler; on failure the
		// configuration stays as it was.
		ArcVoiceEventHandler handler = eventHandler;

		if(successful) {
			unconfigure();
		}
		
		if(handler != null) {
			if(successful) {
				handler.onUnregister();
			} else {
				handler.onUnregisterFailure(ArcError.UNREGISTER_FAILURE);
			}
		}
	}

	/**
	 * Replaces the signed data and signature, then re-registers so the server receives them;
	 * exceptions from that request are dropped.
	 */
	public void updateAuthentication(String hexSignedData, String signedSignature) {
		this.signedAuthData = hexStringToByteArray(hexSignedData);
		this.signedSignature = signedSignature;

		//Re-Register
		try {

            ControlRxTx.getInstance().registerSimAndFb();
		} catch (Exception e) {
		}
	}

	public void updateCurrentCallMembers(List<TiklMessages.SessionMemberState> sessionMemberStates, TiklMessages.GlobalizedNumberList memberIds) {
		// The status map is built even when no handler is set.
		HashMap<String, MemberCallStatus> statuses = buildCallStatus(sessionMemberStates, memberIds);

		if(eventHandler != null) {
			eventHandler.onCallStatusUpdate(statuses);
		}
	}
}

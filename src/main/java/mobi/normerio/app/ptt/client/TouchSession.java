/*
 * Starts and ends push-to-talk calls without blocking the caller. Each start method checks that
 * sessions are allowed and that no request is pending and no session is active, then runs a worker
 * thread that asks the server for a session and acts on the result. A static volatile flag, shared
 * by all instances, marks a request in flight from the moment a start method sets it until the
 * worker's finally block clears it. When a request gets no response, the control connection is
 * restarted, but only if enough time has passed since the last restart, which is tracked in a
 * static timestamp. Ending a call also runs on its own thread.
 */
package mobi.normerio.app.ptt.client;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.zenviro.arcvoice.client.VoiceManager;

import mobi.normerio.lib.audio.TiklSounds;
import mobi.normerio.lib.net.ControlRxTx;
import mobi.normerio.lib.session.ServerSessionRequester;
import mobi.normerio.lib.session.SessionManager;
import mobi.normerio.lib.session.SessionState;

public class TouchSession {
	private static final String TAG = "TouchSession";
	
	private static volatile boolean sessionPending_ = false;
	
	/**
	 * Stops any playing sound and then the session on a new thread, so the caller returns at once.
	 */
	public void callEnd()
	{
		Runnable stopSessionTask = new Runnable()
		{
			@Override
			public void run() 
			{
				TiklSounds.getInstance().stopSound();
				SessionManager.INSTANCE.stopSession();        
			}
		};
		
		Thread stopSessionThread = new Thread(stopSessionTask); 
		stopSessionThread.start();
	}
	
	public void chatroomCallStart(String chatroomId) 
	{
		Log.d(TAG, "callStart");
		// While sessions are not allowed the call fails at once, as when the server does not answer.
		if(SessionManager.INSTANCE.getAllowSession())
		{
    		// A request in flight or a live session makes this call do nothing beyond the log, so
    		// a second tap meanwhile starts no new request.
    		if(sessionPending_ || SessionManager.INSTANCE.isInSession())
    		{
    			Log.d(TAG, "Use existing session");	    		
            }
    		else 	// New session
    		{
    			// Set before the thread starts so that a start call arriving meanwhile already
    			// sees a pending request; CallMaker clears it when it finishes, whatever the
    			// outcome.
    			sessionPending_ = true;
    			new CallMaker(chatroomId).start();
    		}
		}
		else
		{
			VoiceManager.INSTANCE.notifyCallError();
		}
	}
	
	/**
	 * Call a chatroom, push the ringtone.
	 * @param chatroomId
	 * @param pushText - Text to be included in push message.
	 * @param pushRingtone - Ringtone sent with the push.
	 */
	public void chatroomCallStartWithRing(String chatroomId, String pushText, String pushRingtone) 
	{
		Log.d(TAG, "callStart");
        if(SessionManager.INSTANCE.getAllowSession())
        {
             // Same gating as chatroomCallStart; only the CallMaker built here also carries the
             // push text and ringtone.
             if(sessionPending_ || SessionManager.INSTANCE.isInSession()) // Use existing session
             {
                 Log.d(TAG, "Use existing session");				
             }
             else 	// New session
             {
            	 sessionPending_ = true;
            	 new CallMaker(chatroomId, pushText, pushRingtone).start();
             }
        }
        else
        {
             VoiceManager.INSTANCE.notifyCallError();
        }
	}

	
	public void userCallStart(String userId) 
	{
		Log.d(TAG, "userCallStart");
		// One-to-one variant of chatroomCallStart, with the same gating and pending flag but a
		// SingleCallMaker worker.
		if(SessionManager.INSTANCE.getAllowSession())
		{
    		if(sessionPending_ || SessionManager.INSTANCE.isInSession())
    		{
    			Log.d(TAG, "Use existing session");	    		
            }
    		else 	// New session
    		{
    			sessionPending_ = true;
    			new SingleCallMaker(userId).start();
    		}
		}
		else
		{
			VoiceManager.INSTANCE.notifyCallError();
		}
	}

	/**
	 * Time of the last forced connection restart in ms; starting at 0 means the first failed call
	 * always restarts.
	 */
	private static long lastRedoTimestamp_ = 0;
	// Time to wait before redoing connection after a call fails.
	private static final long REDO_CONNECTION_WAIT_SECONDS = 2;
	
	/**
	 * Requests a chatroom session and acts on the result: error on rejection, error and connection
	 * restart on no response, audio session on set-up.
	 */
	private class CallMaker extends Thread 
	{
		private String chatroomId;
		/**
		 * Set true only by the push constructor; with the single-argument constructor, pushText
		 * and pushRingtone stay null.
		 */
		private boolean shouldPush = false;
        private String pushText;
        private String pushRingtone;
		
	    public CallMaker(String chatroomId) 
	    {
	    	this.chatroomId = chatroomId;
	    }
	    
	    public CallMaker(String chatroomId, String pushText, String pushRingtone) 
	    {
	    	this.chatroomId = chatroomId;
	    	this.shouldPush = true;
	    	this.pushText = pushText;
	    	this.pushRingtone = pushRingtone;
	    }
	    
		public void run()
		{
			try 
			{
	
				ServerSessionRequester serverSessionRequester = new ServerSessionRequester();
				// A null id ends the thread without a request; the finally block still clears the
				// pending flag, so later start calls are not blocked.
				if (chatroomId == null) 
				{
					return;
				}
				
				SessionState sessionState;
				sessionState = serverSessionRequester.requestServerSession(chatroomId, shouldPush, pushText, pushRingtone);
					
				Log.d(TAG, "server session requested");
				
				// Each listed state has its own outcome; a state with no case here does nothing.
				switch (sessionState)
				{
				case REJECTED:
					Log.d(TAG, "client session rejected");
					VoiceManager.INSTANCE.notifyCallError();
					break;
				case NO_RESPONSE:
					Log.e(TAG, "Failed to start server session");
					TiklSounds.getInstance().chord();
					VoiceManager.INSTANCE.notifyCallError();
					long now = System.currentTimeMillis();
					// Integer division truncates: 2999 ms gives 2, which is not > 2, so the
					// restart is skipped, while 3000 ms gives 3 and the restart runs. In effect,
					// restarts are at least 3 s apart.
					long timeSinceLastRedo = (now - lastRedoTimestamp_)/1000;
					if (timeSinceLastRedo > REDO_CONNECTION_WAIT_SECONDS)
					{
						lastRedoTimestamp_ = now;
						Log.d(TAG, "Call failed, redo connection at timestamp " + now);
						ControlRxTx.getInstance().forceRestart();
					}
					else
						Log.d(TAG, "Skipped redoing connection. Last redo was only " + timeSinceLastRedo + " seconds ago.");
					break;
				case SET_UP:
					Log.d(TAG, "server session started");
					// The call was ended while the request was pending: no session is started for it.
					if (!VoiceManager.INSTANCE.shouldBeInCall())
						break;

					AudioManager audioManager = (AudioManager) VoiceManager.INSTANCE.appLevelContext.getSystemService(Context.AUDIO_SERVICE);
					SessionManager.INSTANCE.setAudioManager(audioManager);
					
					SessionManager.INSTANCE.startSession(serverSessionRequester.getSessionId(), 
														serverSessionRequester.getServerIp(),
														serverSessionRequester.getServerPort(),
														false,	// registerId
														true);	// isRoom
					Log.d(TAG, "client session started");
					break;
				}			
			}
			finally
			{
			    // Cleared in finally so that an early return, any outcome or an exception from the
			    // request still frees the next start call.
			    sessionPending_ = false;
			}
		}
	}
	
	/**
	 * Same flow as CallMaker for a one-to-one call: it asks for a user session without push data
	 * and starts it with isRoom false.
	 */
	private class SingleCallMaker extends Thread 
	{
		private String userId;
	    public SingleCallMaker(String userId) 
	    {
	    	this.userId = userId;
	    }
		public void run()
		{
			try 
			{
	
				ServerSessionRequester serverSessionRequester = new ServerSessionRequester();
				if (userId == null) 
				{
					return;
				}
				
				SessionState sessionState;
				sessionState = serverSessionRequester.requestServerSessionUser(userId);
					
				Log.d(TAG, "server session requested");
				
				switch (sessionState)
				{
				case REJECTED:
					Log.d(TAG, "client session rejected");
					VoiceManager.INSTANCE.notifyCallError();
					break;
				case NO_RESPONSE:
					Log.e(TAG, "Failed to start server session");
					TiklSounds.getInstance().chord();
					// As on the chatroom path, no response is reported as an error.
					VoiceManager.INSTANCE.notifyCallError();
					long now = System.currentTimeMillis();
					long timeSinceLastRedo = (now - lastRedoTimestamp_)/1000;
					if (timeSinceLastRedo > REDO_CONNECTION_WAIT_SECONDS)
					{
						lastRedoTimestamp_ = now;
						Log.d(TAG, "Call failed, redo connection at timestamp " + now);
						ControlRxTx.getInstance().forceRestart();
					}
					else
						Log.d(TAG, "Skipped redoing connection. Last redo was only " + timeSinceLastRedo + " seconds ago.");
					break;
				case SET_UP:
					Log.d(TAG, "server session started");
					// As in CallMaker, a call ended while the request was pending gets no audio
					// session.
					if (!VoiceManager.INSTANCE.shouldBeInCall())
						break;
	
					AudioManager audioManager = (AudioManager) VoiceManager.INSTANCE.appLevelContext.getSystemService(Context.AUDIO_SERVICE);
					SessionManager.INSTANCE.setAudioManager(audioManager);
					
					SessionManager.INSTANCE.startSession(serverSessionRequester.getSessionId(), 
														serverSessionRequester.getServerIp(),
														serverSessionRequester.getServerPort(),
														false,	// registerId
														false);	// isRoom
					Log.d(TAG, "client session started");
					break;
				}			
			}
			finally
			{
			    sessionPending_ = false;
			}
		}
	}	
}

/*
 * Turns the asynchronous session request of ControlRxTx into a blocking call. call hands this
 * object to ControlRxTx as the target for the reply, then polls a volatile field every 250 ms
 * until onResponse fills it or the wait runs out. The field is volatile so that a write from
 * another thread is seen by the polling loop.
 */
package mobi.normerio.app.ptt.client;

import android.util.Log;

import mobi.normerio.lib.net.ControlRxTx;
import mobi.normerio.lib.wire.control.ChatroomSessionReqM;
import mobi.normerio.lib.wire.control.SessionReqM;
import mobi.tikl.wire.control.TiklMessages;

/**
 * Enable synchronous/blocking calls to the server using 'call' rather than the 
 * asynchronous send request + notify-on-response that ControlRxTx::sendSessionReq()
 * uses.
 */
public class BlockingServerCaller 
{
	protected static final String TAG = BlockingServerCaller.class.getName();
	static final int POLL_INTERVAL_MS = 250;
	static final int TIMEOUT_MS = 10000;
	/**
	 * Number of polls before giving up: 10000 / 250 = 40, so the wait lasts about ten seconds.
	 */
	static final int MAX_POLL = TIMEOUT_MS/POLL_INTERVAL_MS;

	private volatile TiklMessages.SessionRespS sessionResp_ = null;
	
	public BlockingServerCaller()
	{
	}

    /**
     * Signal send and synchronously wait for the server's response
     * 
     * @param sessionReqM
     * @return the session response, null if we timed out waiting for it
     */
	public TiklMessages.SessionRespS call(ChatroomSessionReqM sessionReqM) {
		ControlRxTx.getInstance().sendSessionReq(sessionReqM, this);
		try {
			Log.d(TAG, "awaiting SessionResp");
			for (int i = 0; i < MAX_POLL; i++) {
				if (null != sessionResp_) {
					Log.d(TAG, "SessionReq succeeded");
					return sessionResp_;
				}
				// Progress logs at about 2 s (8 × 250 ms) and 6 s (24 × 250 ms) into the wait.
				if (8 == i || 24 == i)
					Log.d(TAG, "still connecting... ");
				Thread.sleep(POLL_INTERVAL_MS);
			}
		} catch (InterruptedException ie){
			Log.e(TAG, "SessionResp waiting interrupted");
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// further up can still see the interrupt.
			Thread.currentThread().interrupt();
			return null;
		}
		// Read once more after the last sleep, so a reply that arrived during it is still
		// returned; otherwise this is null.
		return sessionResp_;		
	}
	/**
	 * Same polling as the chatroom overload, for a plain session request.
	 */
	public TiklMessages.SessionRespS call(SessionReqM sessionReqM) {
		ControlRxTx.getInstance().sendSessionReq(sessionReqM, this);
		try {
			Log.d(TAG, "awaiting SessionResp");
			for (int i = 0; i < MAX_POLL; i++) {
				if (null != sessionResp_) {
					Log.d(TAG, "SessionReq succeeded");
					return sessionResp_;
				}
				if (8 == i || 24 == i)
					Log.d(TAG, "still connecting... ");
				Thread.sleep(POLL_INTERVAL_MS);
			}
		} catch (InterruptedException ie){
			Log.e(TAG, "SessionResp waiting interrupted");
			Thread.currentThread().interrupt();
			return null;
		}
		return sessionResp_;		
	}


	public void onResponse(TiklMessages.SessionRespS sessionResp) {
		Log.d(TAG, "got resp with session ID: " + 
				sessionResp.getSessionId());
		Log.d(TAG, "got resp with session proceed: " + 
				sessionResp.getProceed());
		for(String peer : sessionResp.getUnknownPeersList())
			Log.d(TAG, "got resp with unknown peer: " + peer);
		sessionResp_ = sessionResp;
	}
}

/*
 * Builds each SessionClientHeartbeat protobuf, wraps it in a decorated SESSION_CONTROL media frame
 * and sends it on VoiceUdpSocket. start schedules sendHeartbeat on a daemon timer. setSpeaking
 * raises a flag that the next beat reports and clears. stop cancels the timer and sends one last
 * frame marked leaving. All frames of one service share its factory, so their sequence numbers
 * rise by one per frame.
 */
package mobi.normerio.lib.session;

import android.util.Log;

import com.zenviro.arcvoice.client.VoiceManager;

import java.net.DatagramPacket;
import java.util.Timer;
import java.util.TimerTask;

import mobi.normerio.lib.net.transport.DataPlaneDataDecorator;
import mobi.normerio.lib.net.transport.MsgConverter;
import mobi.normerio.lib.phone.GlobalizedNumber;
import mobi.normerio.lib.wire.data.MediaFrame;
import mobi.normerio.lib.wire.data.MediaFrameFactory;
import mobi.tikl.wire.control.TiklMessages;

/**
 * Tells the media server, about once a second, that this member is in the session and whether it
 * spoke since the last beat. The beats also keep the NAT mapping of the UDP socket open.
 */
public class HeartbeatService {
	private static final String TAG = "HeartbeatService";
	private static final long PERIOD_MS = 1000;

	private final int sessionId;
	private final MediaFrameFactory factory;
	/**
	 * setSpeaking writes this on the caller's thread and the timer thread reads it, hence
	 * volatile.
	 */
	private volatile boolean speaking;
	private Timer timer;

	public HeartbeatService(int sessionId) {
		this.sessionId = sessionId;
		this.factory = new MediaFrameFactory(sessionId);
	}

	public synchronized void start() {
		// A daemon timer thread does not keep the process alive; the initial delay of 0 sends the
		// first beat at once.
		timer = new Timer("HeartbeatService", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendHeartbeat();
			}
		}, 0, PERIOD_MS);
	}

	/** Stops the beats and tells the server this member leaves. */
	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// The leaving frame goes out even if start was never called.
		send(false, true);
	}

	public void setSpeaking() {
		speaking = true;
	}

	public void sendHeartbeat() {
		// Reading and then clearing makes each beat report only the speech since the previous
		// beat.
		boolean spoke = speaking;
		speaking = false;
		send(spoke, false);
	}

	/**
	 * Reports the given value and leaves the speaking flag as it is.
	 */
	public void sendHeartbeat(boolean spoke) {
		send(spoke, false);
	}

	private void send(boolean spoke, boolean leaving) {
		TiklMessages.SessionClientHeartbeat.Builder hb = TiklMessages.SessionClientHeartbeat.newBuilder()
				.setSessionId(sessionId).setSpeaking(spoke).setLeaving(leaving);
		GlobalizedNumber me = VoiceManager.INSTANCE.getMyNonSubIdGnum();
		// The member id is left out of the heartbeat when VoiceManager has no number yet.
		if (me != null) {
			hb.setMemberId(MsgConverter.j2pbGlobalizedNumber(me));
		}
		byte[] payload = DataPlaneDataDecorator.INSTANCE.decorate(
				TiklMessages.SessionControlM.newBuilder().setHeartbeat(hb).build().toByteArray());
		MediaFrame frame = factory.constructMediaFrame(MediaFrame.FrameType.SESSION_CONTROL, payload, 0, (short) payload.length);
		// A failed send is only logged; the next timer beat tries again.
		try {
			VoiceUdpSocket.INSTANCE.send(new DatagramPacket(frame.asRawBytes(), frame.getTotalSize()));
		} catch (Exception e) {
			Log.d(TAG, "heartbeat not sent: " + e);
		}
	}
}

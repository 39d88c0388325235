/*
 * Singleton that keeps a running count per event name and writes each increment to the debug log.
 * Each public method builds an event name from its arguments and passes it to count. Counts live
 * only in memory for the life of the process.
 */
package com.zenviro.arcvoice.utils;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the chat and call events it is told of and logs each one.
 */
public enum MetricsManager {
	INSTANCE;

	private static final String TAG = "MetricsManager";
	private final ConcurrentHashMap<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * The counter is created the first time a name appears; after putIfAbsent the map is read
	 * again, so two threads racing on a new name both increment the counter that won.
	 */
	private void count(String event) {
		AtomicInteger c = counts.get(event);
		if (c == null) {
			counts.putIfAbsent(event, new AtomicInteger());
			c = counts.get(event);
		}
		// The first callStart logs "callStart #1", the next "callStart #2".
		Log.d(TAG, event + " #" + c.incrementAndGet());
	}

	public void initMetricsSystem() {
		count("init");
	}

	public void chatMsgReceived(String type, boolean inGroup, int groupSize, String threadId) {
		// The name joins type and group: type text in a group gives chatReceived.text.group, and
		// outside a group chatReceived.text.
		count("chatReceived." + type + (inGroup ? ".group" : ""));
	}

	public void chatMsgSent(String type, boolean inGroup) {
		count("chatSent." + type + (inGroup ? ".group" : ""));
	}

	public void startCall() {
		count("callStart");
	}

	public void endCall(boolean incoming, int participants, int maxActive, int totalHb, String endReason,
			String silentCall, int dupes, int encoding, boolean p2p, int hops, String playerEx,
			String recorderEx, boolean chatroom) {
		// Counted per end reason, e.g. callEnd.hangup for reason hangup; the remaining details are
		// only logged.
		count("callEnd." + endReason);
		Log.d(TAG, "call: incoming=" + incoming + " participants=" + participants + " maxActive=" + maxActive
				+ " heartbeats=" + totalHb + " silent=" + silentCall + " dupes=" + dupes + " encoding=" + encoding
				+ " p2p=" + p2p + " hops=" + hops + " chatroom=" + chatroom);
	}

	public void trackSpeakerOn() {
		count("speakerOn");
	}

	public void callDisconnected(boolean incoming) {
		count("callDisconnected" + (incoming ? ".incoming" : ""));
	}
}

/*
 * Collects events as JSON object strings in one static list guarded by its own lock, and sends
 * them as one JSON array through ApiService.sendEvents. A send takes the whole queue, and a failed
 * send puts its events back in front of any queued since.
 */
package com.lannorio.sdk.base.stats;

import com.android.sdk.callback.RequestCallback;
import com.lannorio.sdk.base.service.ApiService;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's event queue: report(event, ...) queues an event, report() sends the queue to the
 * server (KeepAliveTask does it on its timer). Each list item is a "\"key\":\"value\"" fragment.
 */
public class EventReporter {
	private static final List<String> queue = new ArrayList<>();

	public static void report(String event, List<String> params, List<String> settings) {
		// E.g. report("login", ["\"uid\":\"7\""], null) queues {"event":"login","uid":"7"};
		// fragments are added as written, so each must be valid JSON.
		StringBuilder json = new StringBuilder("{\"event\":").append(org.json.JSONObject.quote(event));
		for (List<String> fields : new List[]{params, settings}) {
			if (fields != null) {
				for (String field : fields) {
					json.append(',').append(field);
				}
			}
		}
		synchronized (queue) {
			queue.add(json.append('}').toString());
		}
	}

	public static void track(String event, List<String> params, List<String> settings) {
		report(event, params, settings);
	}

	public static void trackEvent(String event, List<String> params, List<String> settings) {
		report(event, params, settings);
	}

	/** Sends the queued events; they go back in the queue when the server did not take them. */
	public static void report() {
		final List<String> events;
		synchronized (queue) {
			if (queue.isEmpty()) {
				return;
			}
			// Copied and cleared under the lock, so events reported during the send wait for the
			// next report().
			events = new ArrayList<>(queue);
			queue.clear();
		}
		ApiService.getInstance().sendEvents("[" + android.text.TextUtils.join(",", events) + "]", new RequestCallback() {
			@Override
			public void success(Object data, String code, String msg) {
			}

			@Override
			public void fail(String code, String msg) {
				requeue();
			}

			@Override
			public void exception(Exception e) {
				requeue();
			}

			private void requeue() {
				synchronized (queue) {
					// Inserted at index 0 so the failed events stay ahead of newer ones, keeping
					// their order.
					queue.addAll(0, events);
				}
			}
		});
	}

	public static void clear() {
		synchronized (queue) {
			queue.clear();
		}
	}
}

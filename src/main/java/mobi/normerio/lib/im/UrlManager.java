/*
 * Keeps a queue of signed get/put URL pairs taken from the control server's storage answers, and
 * refills it on demand. getSignedUrl sends an asynchronous request when the queue is empty, then
 * waits for the pairs that ControlRxTx passes to addUrls on its connection thread. Each new
 * connection empties the queue through dropUrls before registering.
 */
package mobi.normerio.lib.im;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import mobi.normerio.lib.net.ControlRxTx;
import mobi.normerio.lib.util.FreshItemQueue;
import mobi.normerio.lib.wire.control.StorageRespS;

/**
 * Pool of signed storage URL pairs that the server hands out on request.
 */
public enum UrlManager {
	INSTANCE;

	private static final String TAG = "UrlManager";
	/** Signed URLs expire: a pair older than this is dropped. */
	private static final long MAX_URL_AGE_MS = 10 * 60 * 1000;
	/** How long getSignedUrl waits for the server's answer. */
	private static final long WAIT_MS = 5000;

	/**
	 * offer returning false means a pair was not kept; addUrls logs that and moves on.
	 */
	private final FreshItemQueue<UrlPairDescriptor> pool = new FreshItemQueue<UrlPairDescriptor>(64);

	public static class UrlPairDescriptor {
		public final StorageRespS.UrlPair urlPair;
		public final boolean useS3Rrs;

		public UrlPairDescriptor(StorageRespS.UrlPair urlPair, boolean useS3Rrs) {
			this.urlPair = urlPair;
			this.useS3Rrs = useS3Rrs;
		}
	}

	/** A fresh pair, asking the server when the pool is empty and waiting a while; null when none came. */
	public UrlPairDescriptor getSignedUrl() {
		if (pool.size() == 0) {
			// This only sends the request; the pairs arrive later through addUrls, which is why
			// the call below waits up to WAIT_MS.
			requestStorage(2);
		}
		return pool.getItemFresherThan(MAX_URL_AGE_MS, WAIT_MS, TimeUnit.MILLISECONDS);
	}

	public void requestStorage(int count) {
		ControlRxTx.getInstance().sendStorageReq(count);
	}

	/** Drops the pairs held: they were signed by the server of an earlier connection. */
	public void dropUrls() {
		// A zero wait makes each take return at once, so the loop stops as soon as the queue hands
		// out nothing more.
		while (pool.getItemFresherThan(MAX_URL_AGE_MS, 0, TimeUnit.MILLISECONDS) != null) {
			Log.d(TAG, "dropped an old URL pair");
		}
	}

	/** Called with the server's storage answer. */
	public void addUrls(StorageRespS resp) {
		for (StorageRespS.UrlPair pair : resp.urlPairs) {
			// Every pair in one answer carries that answer's useS3Rrs flag.
			if (!pool.offer(new UrlPairDescriptor(pair, resp.useS3Rrs))) {
				Log.w(TAG, "URL pool full, dropping " + pair.putUrl);
			}
		}
	}
}

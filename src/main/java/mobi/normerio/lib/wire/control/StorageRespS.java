/*
 * Control-server response that holds a list of storage URL pairs and a useS3Rrs flag.
 */
package mobi.normerio.lib.wire.control;

import java.util.ArrayList;
import java.util.List;

/**
 * Signed storage URLs handed out by the server: PUT to putUrl, then GET from getUrl.
 */
public class StorageRespS extends TiklMessage {
	private static final long serialVersionUID = 1L;

	public static class UrlPair {
		public String getUrl;
		public String putUrl;
		public String browserGetUrl;
	}

	/**
	 * Starts as an empty list rather than null, so readers can iterate it without a check.
	 */
	public List<UrlPair> urlPairs = new ArrayList<UrlPair>();
	public boolean useS3Rrs;
}

/*
 * Serializable settings that tell the server which acks to ask for and where to push.
 */
package mobi.normerio.lib.wire.control;

import java.io.Serializable;

/**
 * What the server does on delivery: ack requests and the push platform and endpoint to use.
 */
public class DeliveryControl implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean deliveryAckRequested;
	public boolean readAckRequested;
	/**
	 * Platform and endpoint are stored as given; nothing here checks them.
	 */
	public String platform;
	public String endpoint;

	public DeliveryControl(boolean deliveryAckRequested, boolean readAckRequested, String platform, String endpoint) {
		this.deliveryAckRequested = deliveryAckRequested;
		this.readAckRequested = readAckRequested;
		this.platform = platform;
		this.endpoint = endpoint;
	}
}

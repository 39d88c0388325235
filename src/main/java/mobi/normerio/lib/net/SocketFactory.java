/*
 * Creates the call's UDP socket after resolving the host, so an unknown name fails with
 * UnknownHostException first.
 */
package mobi.normerio.lib.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The call's UDP socket: unconnected, so it can send to the media server and to a peer and
 * receive from both.
 */
public class SocketFactory {
	public static DatagramSocket newUdpSocket(String host, int port) throws SocketException, UnknownHostException {
		InetAddress.getByName(host);
		return new DatagramSocket();
	}
}

/*
 * Holds the one UDP socket used for voice, together with the resolved media server and peer
 * destinations, as an enum singleton whose methods all lock the instance. setServerDest() must
 * come before establishSocket(), which builds the socket from those values. send() and
 * sendToPeer() then stamp each outgoing packet with the matching destination, so one packet object
 * can be reused for either path. After close(), both sends drop packets until a socket is
 * established again.
 */
package mobi.normerio.lib.session;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import mobi.normerio.lib.net.SocketFactory;

/**
 * Acts as a Singleton wrapper for a single access point to the underlying
 * DatagramSocket currently in use. Also stores destinations for both the media
 * server and the peer if P2P mode is activated.
 */

public enum VoiceUdpSocket {
	/**
	 * Singleton instance of the enumerated VoiceUdpSocket class.
	 */
	INSTANCE;
	private static final String TAG = "VoiceUdpSocket";

	/**
	 * Null before establishSocket() and after close(); both send methods log and return while it
	 * is null.
	 */
	private DatagramSocket currentVoiceUdpSocket_;
	private int mediaServerPort_;
	private String mediaServerHost_;
	private InetAddress mediaServerInet_;
	private int peerPort_;
	private String peerHost_;
	private InetAddress peerInetAddr_;

	public synchronized void close() {
		if (currentVoiceUdpSocket_ != null) {
			try {
				currentVoiceUdpSocket_.close();
				currentVoiceUdpSocket_ = null;
			} catch (Exception ex) {
				Log.v(TAG, "Exception while closing udp socket "
						+ ex.getMessage());
			}
		}
	}

	/**
	 * Closes and replaces any existing socket. The 100 ms receive timeout is what lets the player
	 * loop count idle periods and notice shutdown.
	 */
	public synchronized void establishSocket() throws SocketException,
			UnknownHostException {
		Log.v(TAG, "Establishing new UDP Socket To Server....");
		close();
		currentVoiceUdpSocket_ = SocketFactory.newUdpSocket(mediaServerHost_,
				mediaServerPort_);
		currentVoiceUdpSocket_.setReceiveBufferSize(100000);
		currentVoiceUdpSocket_.setSendBufferSize(100000);
		Log.e(TAG, "set UDP socket timeout to " + SessionTask.PLAYER_UDP_SOCK_SO_TIMEOUT + " ms");
		currentVoiceUdpSocket_.setSoTimeout(SessionTask.PLAYER_UDP_SOCK_SO_TIMEOUT);
	}

	/**
	 * Whenever a reference to a {@link DatagramSocket} is needed for operation,
	 * this method should be used to avoid race conditions.
	 * 
	 * @return the currently used {@link DatagramSocket}.
	 */
	public synchronized DatagramSocket getCurrentVoiceUdpSocket() {
		// Callers receive on the returned socket outside this lock.
		return currentVoiceUdpSocket_;
	}

	/**
	 * Send a packet to the session task's core destination.
	 * 
	 * @param packet
	 *            a {@link DatagramPacket} which should already be filled with
	 *            data to send to the destination specified during
	 *            {@link VoiceUdpSocket#setServerDest(String, int)}.
	 * @throws IOException
	 *             if an error occurs during send.
	 */
	public synchronized void send(final DatagramPacket packet)
			throws IOException {
		if (currentVoiceUdpSocket_ == null) {
			Log.e(TAG, "Null currentVoiceUdpSocket_!!");
			return;
		}
		// The destination is overwritten on every call, because the same packet may earlier have
		// been sent to the peer.
		packet.setAddress(mediaServerInet_);
		packet.setPort(mediaServerPort_);

		currentVoiceUdpSocket_.send(packet);
	}

	/**
	 * Send a packet to the P2P destination.
	 * 
	 * @param packet
	 *            a {@link DatagramPacket} which should already be filled with
	 *            data to send to the P2P destination specified during
	 *            {@link VoiceUdpSocket#setPeerDest(String, int)}.
	 * @throws IOException
	 *             if an error occurs during send.
	 */
	public synchronized void sendToPeer(final DatagramPacket packet)
			throws IOException {
		if (currentVoiceUdpSocket_ == null) {
			Log.e(TAG, "Null currentVoiceUdpSocket_!!");
			return;
		}
		// Nothing is sent until a peer has been set, and the caller is not told.
		if (peerHost_ == null) {
			return;
		}
		packet.setAddress(peerInetAddr_);
		packet.setPort(peerPort_);

		currentVoiceUdpSocket_.send(packet);
	}

	/**
	 * Sets the P2P media destination for remote data.
	 * 
	 * @param host
	 *            the String host address of the peer.
	 * @param port
	 *            the int host port of the peer.
	 * @throws UnknownHostException
	 *             if the given host cannot be resolved.
	 */
	public synchronized void setPeerDest(final String host, final int port)
			throws UnknownHostException {
		// A null host is ignored, and an unchanged host and port skip the lookup, which matters
		// because every accepted P2P control frame calls this.
		if (host == null) {
			return;
		} else if(!host.equals(peerHost_) || port != peerPort_){
			// Resolved first: after a failed lookup the same host and port are tried again.
			peerInetAddr_ = InetAddress.getByName(host);
			peerHost_ = host;
			peerPort_ = port;
		}
	}

	/**
	 * Sets the core media destination for remote data.
	 * 
	 * @param host
	 *            the String host address of the media server.
	 * @param port
	 *            the int host port of the server.
	 * @throws UnknownHostException
	 *             if the given host cannot be resolved.
	 */
	public synchronized void setServerDest(final String host, final int port)
			throws UnknownHostException {
		// Host and port are stored before the lookup, so if it throws they change while
		// mediaServerInet_ keeps its earlier value.
		mediaServerHost_ = host;
		mediaServerPort_ = port;
		mediaServerInet_ = InetAddress.getByName(mediaServerHost_);
	}
}

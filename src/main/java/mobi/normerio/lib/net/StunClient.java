/*
 * Sends a 20-byte Binding request carrying a random transaction id and waits up to a second for a
 * reply, trying three times in all. Only a Binding success response echoing that id is accepted.
 * Its XOR-MAPPED-ADDRESS or MAPPED-ADDRESS attribute becomes the result, and only IPv4 is read.
 * The socket's own timeout is put back afterwards, so the caller can keep using the same socket
 * for media.
 */
package mobi.normerio.lib.net;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

/**
 * Asks a STUN server (RFC 5389 Binding request) for the public address of a UDP socket. The server is
 * a setting: the system property "arcvoice.stun.server" (host:port) replaces the one given.
 */
public class StunClient {
	private static final String TAG = "StunClient";
	private static final int MAGIC_COOKIE = 0x2112A442;
	private static final int TRIES = 3;
	private static final int TIMEOUT_MS = 1000;

	private final InetSocketAddress server;
	private final DatagramSocket socket;

	public StunClient(InetSocketAddress server, DatagramSocket socket) {
		String setting = System.getProperty("arcvoice.stun.server");
		if (setting != null) {
			// Split at the last colon, so the value must be host:port. Without a colon the
			// substring call throws, and a non-numeric port throws NumberFormatException.
			int colon = setting.lastIndexOf(':');
			server = new InetSocketAddress(setting.substring(0, colon), Integer.parseInt(setting.substring(colon + 1)));
		}
		this.server = server;
		this.socket = socket;
	}

	public InetSocketAddress getMappedAddress() throws IOException {
		byte[] req = new byte[20];
		req[1] = 1; // Binding request, no attributes
		// Header layout: type 0x0001 in bytes 0-1, body length 0 in bytes 2-3, the cookie in bytes
		// 4-7 and the 12-byte transaction id in bytes 8-19.
		putInt(req, 4, MAGIC_COOKIE);
		byte[] tid = new byte[12];
		new SecureRandom().nextBytes(tid);
		System.arraycopy(tid, 0, req, 8, 12);
		int oldTimeout = socket.getSoTimeout();
		socket.setSoTimeout(TIMEOUT_MS);
		try {
			byte[] buf = new byte[512];
			for (int i = 0; i < TRIES; i++) {
				// The same request, with the same id, is resent on each try, so a late answer to
				// an earlier send still matches.
				socket.send(new DatagramPacket(req, req.length, server));
				try {
					DatagramPacket resp = new DatagramPacket(buf, buf.length);
					socket.receive(resp);
					InetSocketAddress mapped = parse(buf, resp.getLength(), tid);
					// An unrelated or malformed packet uses up a try just like a timeout.
					if (mapped != null) {
						return mapped;
					}
				} catch (SocketTimeoutException e) {
					Log.d(TAG, "no answer from " + server);
				}
			}
		} finally {
			// Runs even on failure, so the caller's timeout always comes back.
			socket.setSoTimeout(oldTimeout);
		}
		throw new IOException("no STUN answer from " + server);
	}

	/** The (XOR-)MAPPED-ADDRESS of a Binding success response to this transaction, else null. */
	private static InetSocketAddress parse(byte[] b, int len, byte[] tid) throws IOException {
		// Bytes 0-1 must be 0x0101, a Binding success response, and the header must be complete.
		if (len < 20 || b[0] != 1 || b[1] != 1) {
			return null;
		}
		for (int i = 0; i < 12; i++) {
			if (b[8 + i] != tid[i]) {
				return null;
			}
		}
		int pos = 20;
		// Walks the attributes, each a 2-byte type, a 2-byte length and a value padded to a
		// multiple of 4: a length of 5 advances by 4 + 8.
		while (pos + 4 <= len) {
			int type = ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
			int alen = ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
			int v = pos + 4;
			// b[v+1] is the address family, and 1 means IPv4; IPv6 entries are skipped.
			if ((type == 0x0020 || type == 0x0001) && alen >= 8 && b[v + 1] == 1) {
				int port = ((b[v + 2] & 0xff) << 8) | (b[v + 3] & 0xff);
				byte[] ip = new byte[4];
				System.arraycopy(b, v + 4, ip, 0, 4);
				if (type == 0x0020) {
					// The XOR form masks the port with the cookie's top 16 bits: a wire port of
					// 0xF523 XOR 0x2112 gives 0xD431, which is 54321.
					port ^= MAGIC_COOKIE >>> 16;
					for (int i = 0; i < 4; i++) {
						// The address bytes are XORed with the cookie's bytes in order, 0x21,
						// 0x12, 0xA4, 0x42.
						ip[i] ^= (byte) (MAGIC_COOKIE >>> (24 - 8 * i));
					}
				}
				return new InetSocketAddress(InetAddress.getByAddress(ip), port);
			}
			pos = v + ((alen + 3) & ~3);
		}
		return null;
	}

	/**
	 * Writes v big-endian, as network byte order needs.
	 */
	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}

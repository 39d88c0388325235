/*
 * A daemon thread answers Binding requests until stop closes the socket.
 */
package com.zenviro.arcvoice.standin;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for a public STUN server (RFC 5389) on 127.0.0.1: answers each Binding request with the
 * sender's address as seen here, in an XOR-MAPPED-ADDRESS.
 */
public class StunServer {
	private static final String TAG = "StunServer";
	private final DatagramSocket socket;

	public StunServer(int port) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread("StunServer") {
			public void run() {
				serve();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		socket.close();
	}

	private void serve() {
		byte[] buf = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				// Only the message type is checked here, whereas an RFC 5389 server also checks
				// the magic cookie and the message length.
				if (p.getLength() < 20 || buf[0] != 0 || buf[1] != 1) {
					continue;
				}
				byte[] resp = new byte[32];
				resp[0] = 1;
				resp[1] = 1; // Binding success
				resp[3] = 12; // one 12-byte attribute
				System.arraycopy(buf, 4, resp, 4, 16); // magic cookie and transaction id
				resp[21] = 0x20; // XOR-MAPPED-ADDRESS
				resp[23] = 8;
				resp[25] = 1; // IPv4
				int port = p.getPort();
				resp[26] = (byte) ((port >> 8) ^ resp[4]);
				resp[27] = (byte) (port ^ resp[5]);
				byte[] ip = p.getAddress().getAddress();
				for (int i = 0; i < 4; i++) {
					resp[28 + i] = (byte) (ip[i] ^ resp[4 + i]);
				}
				socket.send(new DatagramPacket(resp, resp.length, p.getSocketAddress()));
			} catch (IOException e) {
				Log.d(TAG, "stopped: " + e);
			}
		}
	}
}

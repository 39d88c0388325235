/*
 * Opens a UDP socket and uses a STUN exchange on it to learn this host's mapped external address.
 * The socket is returned open, so the mapping it created can be reused. The address is kept for
 * getExternalAddress, which returns null until getStunUdpSocket has succeeded once.
 */
package mobi.normerio.lib.session;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import mobi.normerio.lib.net.StunClient;
import mobi.normerio.lib.phone.PlatformUtils;

/**
 * Utility for finding out our own external address via STUN
 * 
 */
public class P2PUtil
{
  private static final String TAG = "SessionTask";

  private static String[] StunServers = { "stun.l.google.com", "stun1.l.google.com", "stun2.l.google.com", "stun3.l.google.com", "stun4.l.google.com" };

  private final String stunServer;

  private final int stunPort;

  private InetSocketAddress myAddress;

  /**
   * Picks one entry from the server list by index; the instance methods always use the fixed
   * server set in the constructor instead.
   */
  public static String getRandomStunServer()
  {
    int randomServerIndex = PlatformUtils.getRandomNumber(0, StunServers.length - 1);

    return StunServers[randomServerIndex];
  }

  public P2PUtil()
  {
    // official stun server google.
    stunServer = "stun.l.google.com";
    stunPort = 19302;
  }

  public InetSocketAddress getExternalAddress()
  {
    return myAddress;
  }

  /**
   * On IOException the socket is closed and null is returned, and myAddress keeps any value from
   * an earlier call.
   */
  public DatagramSocket getStunUdpSocket()
  {
    DatagramSocket socket = null;
    try
    {
      socket = new DatagramSocket();
      InetSocketAddress dstAddress = new InetSocketAddress(stunServer, stunPort);

      StunClient stunClient = new StunClient(dstAddress, socket);
      myAddress = stunClient.getMappedAddress();

      Log.v(TAG, "My MappedAddress = " + myAddress);
      Log.v(TAG, "My DatagramInfo:Remote:" + socket.getPort() + "Local:" + socket.getLocalPort());

      return socket;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      if (socket != null)
        socket.close();
      socket = null;
    }
    return socket;
  }
}

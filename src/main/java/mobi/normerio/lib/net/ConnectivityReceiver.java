/*
 * Counts network connection events from connectivity broadcasts in the public static networkEvents
 * counter. Each broadcast reads the active network. A connected network is counted unless the same
 * network type was counted less than 5 seconds earlier, and a disconnected one resets the
 * remembered type so that the next connection counts. A missing service, a missing network or an
 * exception is logged and ignored.
 */
package mobi.normerio.lib.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/** 
 * Responsible for monitoring and receiving network connectivity events
 */
public class ConnectivityReceiver extends BroadcastReceiver
{
	private static final String TAG = "Connectivity Receiver";
	/**
	 * Starts at 0 and is only ever incremented here, once per counted connection.
	 */
	public volatile static int networkEvents=0;
	private final static int UNDEFINED=-1;
	private static int lastConnectedIntType = UNDEFINED;
	/**
	 * Time of the last counted connection; it starts at 0, so the first connected broadcast is
	 * never within the 5-second window.
	 */
	private static long connectTime = 0;

	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Log.v(TAG,"Connectivty Changed Action:= "+intent.getAction());
			ConnectivityManager m =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (m == null)
			{
				Log.v(TAG, "Conn mgr is null...returning");
				return;
			}

			NetworkInfo ni = m.getActiveNetworkInfo();

			// Returning here leaves lastConnectedIntType unchanged, so a reconnect to the same
			// type within 5 s of the last counted one is still filtered.
			if(ni == null){
				Log.v(TAG, "Active Network Info is null...we don't have any network at all???");
				return;
			}

			Boolean isConnected=ni.isConnected();

			if(isConnected==true)
			{
				Log.v(TAG , "Network Change "+ni.getSubtypeName()+" is Active and connected = "+isConnected);

				long timeElapsedSinceLastConnectCall = System.currentTimeMillis() - connectTime;

				// connectTime is not updated for an ignored duplicate. For example, if Wi-Fi is
				// counted at 0 ms, a Wi-Fi broadcast at 3000 ms is ignored, one at 6000 ms is
				// counted, and a mobile broadcast at 3000 ms is also counted because its type
				// differs.
				if(lastConnectedIntType == ni.getType() && timeElapsedSinceLastConnectCall < 5000)
				{
					// filter out duplicate connection request 
					Log.v(TAG, "Duplicate connect indication for interface ignoring, time elapsed:"+timeElapsedSinceLastConnectCall);
				}
				else
				{
					connectTime = System.currentTimeMillis();
					networkEvents++;
					lastConnectedIntType = ni.getType();
				}				
			}
			else
			{
				Log.v(TAG, "Network Change - Connection is not Active - Something Else Happened");
				// Resetting the type lets the next connected broadcast count even when it arrives
				// within 5 s.
				lastConnectedIntType = UNDEFINED;
			}
		}
		catch(Exception e)
		{
			Log.v(TAG, "Excpetion while parsing Conenctivy Manager"+e.getMessage());
		}
	}
}

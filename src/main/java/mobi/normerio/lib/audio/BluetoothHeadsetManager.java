/*
 * Starts and stops Bluetooth SCO audio on an AudioManager passed in, and records once, when the
 * class loads, whether the device has a default Bluetooth adapter.
 */
package mobi.normerio.lib.audio;

import android.bluetooth.BluetoothAdapter;
import android.media.AudioManager;
import android.util.Log;

public class BluetoothHeadsetManager 
{
	private static final String TAG = "BluetoothHeadsetManager";
	
	public static BluetoothAdapter adapter;
	public static final boolean hasBluetooth;
	private static boolean hasConnectedDevice = false;
	
	private static AudioManager audioManager_ = null;
	
	private static final BluetoothHeadsetManager instance = new BluetoothHeadsetManager();
	
	static 
	{
		adapter = BluetoothAdapter.getDefaultAdapter();
		// A null from getDefaultAdapter means the device has no Bluetooth; the flag is fixed once
		// the class has loaded.
		hasBluetooth = (adapter != null);
	}
	
	public static void listenForDevices(AudioManager audioManager)
	{
		Log.d(TAG, "listenForDevices");
		try 
		{
			if (audioManager != null) {
				audioManager.startBluetoothSco();
			}
		}
		catch (Exception e) 
		{
			// Ignore failures starting SCO.
		}
	}

	public static void stopListening(AudioManager audioManager)
	{
		Log.d(TAG, "stopListening");

		if (audioManager != null) 
		{
			// Unlike listenForDevices, this call is not wrapped in a catch, so an exception here
			// reaches the caller.
			audioManager.stopBluetoothSco();
		}
	}
}

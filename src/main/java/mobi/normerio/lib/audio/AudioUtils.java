/*
 * Picks the voice codec and the sound-card sample rate for the running device from its platform
 * version, maker and model.
 */
package mobi.normerio.lib.audio;

import android.os.Build;
import android.util.Log;

import mobi.normerio.lib.phone.PlatformUtils;

public class AudioUtils 
{
	private static final String TAG = "ZenviroAudio";
	
	public static BaseCodec getCodecForPlatform()
	{
		boolean newCodecCanSupport = true;
		// Before Ice Cream Sandwich the JNI codec is not used; a null manufacturer string counts
		// as non-Amazon.
		if (!PlatformUtils.isAtLeastIceCreamSandwich()) 
		{
			newCodecCanSupport = false;
		}
		else
		{
			// Amazon devices only get the Java codec.
			String manufacturer = Build.MANUFACTURER;
			if (null != manufacturer && manufacturer.toLowerCase().contains("amazon")) 
			{
				newCodecCanSupport = false;
			}
		}
		
		if (newCodecCanSupport)
		{
			Log.v(TAG, "Using new JNI Codec....");
			return new ExpCodec();
		}
		else
		{
			Log.v(TAG, "Using classic Java Codec... ");
			return new STFDCodec();
		}
	}

	
	public static int getSndCardSampleRate()
	{
		PlatformUtils.isAtleastJellyBeanMR1();
		int preferredSampleRate = 8000;
		int nativeSampleRate = ModelToSample.getNativeSampleRate();
		// Only 48000 or 44100 replaces the 8000 default; any other native rate, say 16000, leaves
		// 8000.
		if (nativeSampleRate == 48000 || nativeSampleRate == 44100) {
			Log.v(TAG, "Setting sampling rate from list.." + nativeSampleRate);
			preferredSampleRate = nativeSampleRate;
		}
		
		// The model checks come after the native rate, so they override it.
		if (PlatformUtils.isSamsungS3())
			preferredSampleRate = 44100;
		if (PlatformUtils.isNote2() || PlatformUtils.isDroidRazrM())
			preferredSampleRate = 48000;
		
		return preferredSampleRate;
	}
	
	public static boolean isTabletSpeakerPhone() 
	{
		return PlatformUtils.isTablet();
	}	
}

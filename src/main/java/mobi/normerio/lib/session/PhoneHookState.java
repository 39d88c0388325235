package mobi.normerio.lib.session;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenviro.arcvoice.client.VoiceManager;

/**
 * Checks whether the phone is currently in use by a call
 * 
 */
public class PhoneHookState
{
  TelephonyManager telMgr_;
  
  public PhoneHookState()
  {
    // VoiceManager.INSTANCE.appLevelContext must be set before this is constructed.
    telMgr_ = (TelephonyManager)VoiceManager.INSTANCE.appLevelContext.getSystemService(Context.TELEPHONY_SERVICE);
  }
        
  
  // TODO: maybe do a wait event so we can clear out on event...
  static public final String TAG = "PhoneHookState";
  
  public boolean isPhoneBeingUsed() {  // And let's say 'phone call'
    // Ringing and off-hook both count as in use. Only CALL_STATE_IDLE returns false.
    int callState = telMgr_.getCallState();
    if (callState == TelephonyManager.CALL_STATE_IDLE)
    {
      return false;
    }
    else
    {
      Log.v(TAG, "Phone is being used it *not* idle");
      return true;
    }
  }

  
}

/*
 * Asks the control server to set up a voice session, either a topic-based chatroom or a call to
 * one callee, and records where to send media. Each request blocks on a BlockingServerCaller. A
 * null reply is reported as NO_RESPONSE and a reply without proceed as REJECTED. A reply with
 * proceed stores the session id, UDP server and port, so the getters are meaningful only after a
 * SET_UP result. Stored values are overwritten only on success, so a failed request leaves the
 * previous session's values in place.
 */
package mobi.normerio.lib.session;

import android.util.Log;

import com.zenviro.arcvoice.client.VoiceManager;

import mobi.normerio.app.ptt.client.BlockingServerCaller;
import mobi.normerio.lib.phone.GlobalizedNumber;
import mobi.normerio.lib.wire.control.ChatroomSessionReqM;
import mobi.normerio.lib.wire.control.DeliveryControl;
import mobi.normerio.lib.wire.control.SessionReqM;
import mobi.tikl.wire.control.TiklMessages;

public class ServerSessionRequester
{
  private int sid_;
  private String serverIp_;
  private int serverPort_;
  private static final String TAG = "ServerSessionRequester";

  public String getServerIp()
  {
    return serverIp_;
  }

  public int getServerPort()
  {
    return serverPort_;
  }

  public int getSessionId()
  {
    return sid_;
  }
  
  // conference session request
  public SessionState requestServerSession(String topic, boolean specifyDelivery, String subId, String payload)
  {
    SessionState rc;
    BlockingServerCaller caller = new BlockingServerCaller();
    Log.d(TAG, "constructed caller " + caller);
    GlobalizedNumber myGnum = VoiceManager.INSTANCE.getMyNonSubIdGnum();

    ChatroomSessionReqM initReq = new ChatroomSessionReqM(myGnum, topic);
    if (specifyDelivery)
    {
      initReq.deliveryControl = new DeliveryControl(false, true, subId, payload);
    }
    // Blocks until the server answers; a null reply is the only signal of a timeout.
    TiklMessages.SessionRespS resp = caller.call(initReq);

    if(resp == null)
    {
      Log.e(TAG, "null ChatroomSessionRespS, server timed out?");
      rc = SessionState.NO_RESPONSE;
    }
    else
    {
      if(resp.getProceed())
      {
        // These three values are written together and only when the server agreed to proceed.
        sid_ = resp.getSessionId();
        serverIp_ = resp.getUdpServer();
        serverPort_ = resp.getDestPort();
       
        Log.e(TAG, "Session " + sid_ + " at " + serverIp_ + ":" + serverPort_);
        rc = SessionState.SET_UP;        
      }
      else
      {
        rc = SessionState.REJECTED;
      }
    }

    return rc;
  }
  
  // user session request
  public SessionState requestServerSessionUser(String calleeGnuStr)
  {
    SessionState rc;
    BlockingServerCaller caller = new BlockingServerCaller();
    Log.d(TAG, "constructed caller " + caller);
    GlobalizedNumber myGnum = VoiceManager.INSTANCE.getMyNonSubIdGnum();
    
    GlobalizedNumber calleeGnum = VoiceManager.INSTANCE.createGnum(calleeGnuStr);
    TiklMessages.SessionRespS resp = caller.call(new SessionReqM(myGnum, new GlobalizedNumber[] {calleeGnum} ));

    if(resp == null)
    {
      Log.e(TAG, "null ChatroomSessionRespS, server timed out?");
      rc = SessionState.NO_RESPONSE;
    }
    else
    {
      if(resp.getProceed())
      {
        sid_ = resp.getSessionId();
        serverIp_ = resp.getUdpServer();
        serverPort_ = resp.getDestPort();
        Log.e(TAG, "Session " + sid_ + " at " + serverIp_ + ":" + serverPort_);
        rc = SessionState.SET_UP;
      }
      else
      {
        rc = SessionState.REJECTED;
      }      
    }

    return rc;
  }
  
  

}

/*
 * Reports ad attribution to the event tracker whenever the attribution SDK announces a change. The
 * ad group and creative go out as channel3 and channel4 under sdk_channel_init. When a signed-in
 * user exists, the same values are resent under the login and user-info event names, so those
 * funnels carry attribution too.
 */
package com.lannorio.sdk.base.utils;

import android.text.TextUtils;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;

import java.util.HashMap;
import java.util.Map;

public class AttributionListener implements OnAttributionChangedListener {
    @Override
    public void onAttributionChanged(AdjustAttribution adj) {
        if(adj != null){
            Map<String,String>  trackKeyValue = new HashMap<>();
            trackKeyValue.put("channel3", adj.adgroup);
            trackKeyValue.put("channel4", adj.creative);
            SdkUtils.trackEvent(null,2, "sdk_channel_init", trackKeyValue, null);
            // Both inner checks need a logged-in session: a uid adds the login event, and a role
            // ID adds the two user-info events, all sharing one map.
            if(SessionState.currentUser != null){
                if(SdkUtils.isLoggedIn() && !TextUtils.isEmpty(SessionState.currentUser.uid))
                    SdkUtils.trackEvent(null,2, "sdk_channel_login",trackKeyValue, null);
                if(SdkUtils.isLoggedIn() && !TextUtils.isEmpty(SessionState.currentUser.roleID)){
                    SdkUtils.trackEvent(null,2, "sdk_channel_setuserinfo",trackKeyValue, null);
                    SdkUtils.trackEvent(null,2, "sdk_channel_setuserinfo_roleid",trackKeyValue, null);
                }
            }
        }
    }
}

/*
 * Sends a raw request through ApiService and reduces its three outcomes to a string flag.
 * Exceptions and failures reach the callback's error as "false", and success reaches success as
 * "true", with the response data, status and info dropped. A null callback still lets the request
 * fire, with its result ignored.
 */
package com.lannorio.sdk.base.utils;

import com.android.sdk.callback.RequestCallback;
import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.service.ApiService;

public class ServiceCallbackHelper {
    public static void sendRequest(String requestStr, final OasisCallback callback){
        ApiService.getInstance().request(requestStr, new RequestCallback(){

            @Override
            public void exception(Exception e) {
                if(callback != null)
                    callback.error("false");
            }

            @Override
            public void fail(String status, String info) {
                if(callback != null)
                    callback.error("false");
            }

            @Override
            public void success(Object data, String status,String info) {
                if(callback != null)
                    callback.success("true");
            }
        });
    }
}

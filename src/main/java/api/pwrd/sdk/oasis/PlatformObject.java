/*
 * Concrete OASIS platform object that adds payment, language switching and quitting on top of
 * AOasisPlatformObject. DoPayOrder stores the order number and opens the SDK pay page on the UI
 * thread. When the SDK later calls getExtendValue, the stored number is handed back through the
 * callback as the pass-through value.
 */
package api.pwrd.sdk.oasis;

import android.util.Log;

import api.pwrd.core.main.MainActivity;
import api.pwrd.core.unity.UnityMessenger;

import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.OASISPlatformConstant;
import com.lannorio.sdk.OasisCallback;

public class PlatformObject extends AOasisPlatformObject {

    private static final String TAG = "com.wanmei.ff";

    /**
     * Set by each DoPayOrder, so it holds only the latest order's number; it is null before the
     * first order.
     */
    protected String currentOrderNum;

    @Override
    public void getExtendValue(String payWay, String productId, String priceProductId, String packageType, OasisCallback oasisCallback) {
        Log.i(TAG, "透传参数：" + currentOrderNum);
        oasisCallback.success(currentOrderNum);
    }

    private void Pay(String productId, int productPrice, int totalDiamonds) {
        // The price is divided by 100.0, so 499 is sent as 4.99. totalDiamonds is 0 when extInfo
        // cannot be parsed.
        OASISPlatform.toGoogleBillPayPage(
            MainActivity.currentActivity, 1001,
            productId,
            productPrice / 100.0,
            totalDiamonds,
            OasisConfig.CURRENCY
        );
    }

    @Override
    public void ChangeLanguage(String language){
        // Only "ptsa" and "essa" change the SDK language; any other code, including null, leaves
        // it as it was.
        if("ptsa".equals(language))
        {
            OASISPlatform.setLanguage(MainActivity.currentActivity, OASISPlatformConstant.Language.PT);
        }
        else if("essa".equals(language))
        {
            OASISPlatform.setLanguage(MainActivity.currentActivity, OASISPlatformConstant.Language.ES);
        }
    }

    @Override
    protected void DoPayOrder(final int orderId, final String orderNum, final String productId, String productName, final int productPrice, int currency, final String itemId, final String extInfo,
                              String serverId, String serverName,
                              String roleName, String roleLevel) {
        currentOrderNum = orderNum;

        MainActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The extInfo JSON is parsed inside the runnable, on the UI thread.
                Pay(productId + "", productPrice, GetTotalDiamonds(extInfo));
            }
        });
    }

    @Override
    public void quitApplication(int type, String data) {
        UnityMessenger.SendMessageToMain("SDKLog", "SDK quitApplication() called!");
        MainActivity.currentActivity.finish();
    }
}

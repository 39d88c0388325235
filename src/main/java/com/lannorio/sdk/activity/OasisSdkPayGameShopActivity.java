/*
 * Shows the payment channels a player can use to buy one in-game product, grouped by country.
 * onCreate and onNewIntent call loadData, which reads the intent extras and makes a fresh
 * ShopHandler. It then either posts 103 to re-render the existing maps, posts 0 to rebuild them
 * from the cached SessionState.payInfoMap, or calls requestPayInfo to fetch the data first.
 * Message 0 keeps only the details whose product id starts with the product's three-part prefix
 * and whose channel is enabled, chooses a country, and posts 103, which renders that country's
 * channels or closes the screen. The handler and the locale dialog share countryToDetails,
 * countryToPayInfo, payInfoList, countryCode and selectedIndex, and choosing a locale runs
 * loadData again.
 */
package com.lannorio.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.sdk.callback.RequestCallback;
import com.bumptech.glide.Glide;
import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.entity.PayInfoList;
import com.lannorio.sdk.base.entity.PayWays;
import com.lannorio.sdk.base.list.LocaleAdapter;
import com.lannorio.sdk.base.list.PayChannelAdapter;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.stats.EventReporter;
import com.lannorio.sdk.base.utils.SdkHelper;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.SessionState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏商城界面activity
 */
public class OasisSdkPayGameShopActivity extends OasisSdkBaseActivity {
    public static final String TAG = OasisSdkPayGameShopActivity.class.getName();
    /**
     * Replaced on every loadData call; the requestPayInfo callbacks read this field when they
     * fire, so they post to the newest handler.
     */
    ShopHandler handler;

    /**
     * 购买套餐的道具信息
     */
    public int coins = 0;
    /**
     * Holds whatever getStringExtra returns for "currency", which is null when the extra is
     * absent.
     */
    public String currency = "";
    /**
     * Set through Float.valueOf, so a non-numeric "revenue" extra throws NumberFormatException; an
     * empty or missing extra keeps the previous value.
     */
    public float revenue = 0.0f;

    /**
     * 选中的付费信息
     */
    public PayInfoDetail selectedDetail = null;


    /**
     * 商品ID与国家代码
     */
    String productId;
    /**
     * Starts as SdkHelper.getCountry2(); message 0 replaces it when that country has no usable
     * details.
     */
    public String countryCode = "";

    /**
     * 当前选中的地区索引
     */
    public int selectedIndex = -1;

    /**
     * 国家代码为key，对应国家的支付信息列表为value
     */
    Map<String, List<PayInfoDetail>> countryToDetails;
    /**
     * Holds the same keys as countryToDetails, since message 0 only fills both together.
     */
    Map<String, PayInfoList> countryToPayInfo;
    /**
     * Rebuilt and sorted by message 103; LocaleAdapter positions index this list, which is why
     * selectedIndex refers to it.
     */
    List<PayInfoList> payInfoList;
    public LocaleAdapter localeAdapter;
    AlertDialog localeDialog;

    /**
     * 界面元素
     */
    private ImageView localeIcon;
    private LinearLayout channelListLayout;



    private LinearLayout noticeLayout;



    TextView reloadButton;






    /**
     * Set only while the channel list drags or settles, so Glide is resumed only after this
     * listener has paused it.
     */
    boolean glidePaused;
    /**
     * Runs the screen's load steps as message codes: 0 builds the maps, 103 renders them, 3 shows
     * the reload view, 101 counts fetches, and 102 sets a flag and tracks an event. The weak
     * reference lets a closed activity be collected; messages that arrive after that are dropped.
     */
    public static class ShopHandler extends Handler {
        private WeakReference<OasisSdkPayGameShopActivity> mOuter;

        public ShopHandler(OasisSdkPayGameShopActivity mOuter) {
            this.mOuter = new WeakReference<OasisSdkPayGameShopActivity>(mOuter);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected, in which case the message is ignored.
            final OasisSdkPayGameShopActivity outer = mOuter.get();
            if(outer != null) {
                switch(msg.what) {
                    case 3:
                        outer.showReloadView();
                        //显示reload按钮
                        outer.setWaitScreen(false);
                        break;


                    case 103:
                        //显示充值页面
                        outer.setWaitScreen(false);
                        // HashMap value order is not defined, so the list is sorted by its sort
                        // field right after it is copied.
                        outer.payInfoList = new ArrayList<>(outer.countryToPayInfo.values());
                        outer.sort(outer.payInfoList);

                        // The locale switcher only appears when two or more countries have
                        // matching details.
                        if(outer.payInfoList.size() <= 1) {
                            outer.localeIcon.setVisibility(View.GONE);
                        }
                        else {
                            outer.localeIcon.setVisibility(View.VISIBLE);

                            // Only set while still -1, so a position chosen in the locale dialog
                            // is kept. Because the list comes from a map keyed by country_code2,
                            // at most one entry can match; if none does, the index stays -1.
                            if(outer.selectedIndex < 0) {
                                for(int i = 0; i < outer.payInfoList.size(); i++) {
                                    if(outer.payInfoList.get(i).country_code2.equalsIgnoreCase(outer.countryCode)) {
                                        outer.selectedIndex = i;
                                    }
                                }
                            }
                        }

                        // Message 0 guarantees countryCode is a key here; on the direct loadData
                        // path the code comes from the locale dialog.
                        List<PayInfoDetail> payInfoDetails = outer.countryToDetails.get(outer.countryCode);
                        // Sorts the stored list in place and ignores null.
                        outer.sortPayDetails(payInfoDetails);
                        if(payInfoDetails != null && payInfoDetails.size() > 0)
                            outer.showPayChannels(payInfoDetails);
                        else {
                            outer.showNoData();
                        }

                        break;


                    case 0:
                        if(SessionState.payInfoMap != null) {
                            outer.countryToDetails = new HashMap<>();
                            outer.countryToPayInfo = new HashMap<>();
                            String prefix = outer.getProductPrefix(outer.productId);

                            for(Map.Entry<String, PayInfoList> entry : SessionState.payInfoMap.entrySet()) {
                                PayInfoList payInfoList = entry.getValue();
                                if(payInfoList != null && payInfoList.payWaysMap != null) {
                                    List<PayInfoDetail> payInfoDetailList = new ArrayList<>();
                                    for(Map.Entry<String, PayWays> payWaysEntry : payInfoList.payWaysMap.entrySet()) {
                                        PayWays payWays = payWaysEntry.getValue();

                                        // Google channels are kept only when
                                        // charge_game_google_control is true, and all other
                                        // channels only when charge_game_third_control is true. A
                                        // null controlInfo excludes every channel.
                                        if(("mob_google".equals(payWays.payWays) && SessionState.controlInfo != null && SessionState.controlInfo.getCharge_game_google_control() ||
                                                !"mob_google".equals(payWays.payWays) && SessionState.controlInfo != null && SessionState.controlInfo.getCharge_game_third_control()) &&
                                                payWays.payInfoDetail != null) {
                                            for(Map.Entry<String, List<PayInfoDetail>> entry2 : payWays.payInfoDetail.entrySet()) {
                                                for(PayInfoDetail payInfoDetail : entry2.getValue()) {
                                                    if(!prefix.isEmpty() && !TextUtils.isEmpty(payInfoDetail.price_product_id) && payInfoDetail.price_product_id.startsWith(prefix)) {
                                                        payInfoDetailList.add(payInfoDetail);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // A country with no matching detail goes into neither map, so
                                    // countryToDetails and countryToPayInfo always have the same keys.
                                    if(payInfoDetailList.size() > 0) {
                                        outer.countryToDetails.put(payInfoList.country_code2, payInfoDetailList);
                                        outer.countryToPayInfo.put(payInfoList.country_code2, payInfoList);
                                    }
                                }
                            }

                            if(outer.countryToPayInfo == null || outer.countryToPayInfo.size() < 1) {
                                outer.showNoData();
                            } else {
                                // Falls back from the current code to "US", then to the first key.
                                // HashMap key order is not defined, so that last choice can be any
                                // country.
                                if(!outer.countryToPayInfo.containsKey(outer.countryCode)) {
                                    outer.countryCode = "US";
                                    if(!outer.countryToPayInfo.containsKey(outer.countryCode)) {
                                        outer.countryCode = (String)outer.countryToPayInfo.keySet().toArray()[0];
                                    }
                                }
                                // Rendering runs as a separate message, after the maps and
                                // countryCode are settled.
                                outer.handler.sendEmptyMessage(103);

                            }
                        }
                        else {
                            outer.showNoData();
                        }

                        break;
                    case 101:
                        // Persistent counter of pay-info fetches, incremented once per
                        // requestPayInfo call.
                        int count = (Integer) SdkUtils.getConfig("OASIS_GUIDE_PAY_COUNT", 0);
                        SdkUtils.setConfig("OASIS_GUIDE_PAY_COUNT", (count + 1));
                        break;
                    case 102:
                        SdkUtils.setConfig("OASIS_GUIDE_PAY_COUNT_FLAG", true);
                        try {
                            EventReporter.trackEvent("sdk_pcpay", new ArrayList<>(), new ArrayList<>());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    /**
     * 初始化起始数据
     */
    private void requestPayInfo() {
        // Counted before the request, so failed fetches are included.
        handler.sendEmptyMessage(101);

        //请求充值信息
        ApiService.getInstance().getPayInfo(new RequestCallback() {
            @Override
            public void success(Object data, String header, String code) {
                //成功则处理充值数据
                handler.sendEmptyMessage(0);
            }
            @Override
            public void fail(String errcode, String errmsg) {
                //失败显示异常提示信息
                handler.sendEmptyMessage(3);
            }
            @Override
            public void exception(Exception e) {
                //显示异常提示信息
                handler.sendEmptyMessage(3);
            }
        });
    }

    /**
     * Opened from the locale icon, which is visible only when more than one country is available.
     */
    private void showLocaleDialog() {
        View realview = buildLocaleDialogView();

        //显示dialog
        localeDialog = new AlertDialog.Builder(this)
                .setTitle(SdkUtils.getResId("string", "oasisgames_sdk_pay_notice5"))
                .setView(realview)
                .show();
    }

    private View buildLocaleDialogView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View localeView = inflater.inflate(R.layout.oasisgames_sdk_pay_changelocale_dialog, null);

        RecyclerView localeList = localeView.findViewById(R.id.oasisgames_sdk_pay_chagelocale_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        localeList.setLayoutManager(llm);
        // Built over the same list instance that message 103 sorted, so the position the listener
        // reports matches payInfoList.
        localeAdapter = new LocaleAdapter(this, payInfoList);
        localeAdapter.setOnLocaleSelectListener(new LocaleAdapter.LocaleSelectListener() {
            @Override
            public void onLocaleSelected(String countryCode, int poistion) {
                // Stored before onLocaleChanged so that message 103, which only sets the index
                // while it is negative, keeps this choice.
                selectedIndex = poistion;
                onLocaleChanged(countryCode);
            }
        });
        localeList.setAdapter(localeAdapter);
        localeList.scrollToPosition(selectedIndex);
        localeAdapter.notifyDataSetChanged();
        return localeView;
    }

    /**
     * 显示加载失败界面
     */
    private void showReloadView() {
        //显示加载失败提示，
        noticeLayout.setVisibility(View.VISIBLE);

        //礼包列表容器
        channelListLayout.setVisibility(View.GONE);

        // The click listener is attached again on every failure; a click restores the list view
        // and reruns the whole loadData decision.
        reloadButton = findViewById(SdkUtils.getResId("id", "oasisgames_sdk_pay_reload"));
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaitScreen(true);
                noticeLayout.setVisibility(View.GONE);

                channelListLayout.setVisibility(View.VISIBLE);
                loadData();
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Read on every loadData call, because onNewIntent may have replaced the intent.
        productId = getIntent().getStringExtra("inAppProductID");
        String rev = getIntent().getStringExtra("revenue");
        if(!TextUtils.isEmpty(rev)) {
            revenue = Float.valueOf(rev);
        }
        String coin = getIntent().getStringExtra("coins");
        if(!TextUtils.isEmpty(coin)) {
            // Integer.valueOf throws NumberFormatException on a non-numeric "coins" extra.
            coins = Integer.valueOf(coin);
        }
        currency = getIntent().getStringExtra("currency");

		/*
		 * 初始化handler
		 */
        handler = new ShopHandler(this);

        //设置加载中状态
        setWaitScreen(true);

		/*
		 * 请求充值数据
		 */
        if(SessionState.payInfoMap != null && SessionState.payInfoMap.size() > 0) {
            // After a locale change both maps are already built for this product, so the data is
            // only re-rendered. onNewIntent clears countryToDetails to force a rebuild.
            if(countryToDetails != null && countryToDetails.size() > 0 && countryToPayInfo != null && countryToPayInfo.size() > 0) {
                handler.sendEmptyMessage(103);
            }
            else {
                // Cached pay info exists but has not been filtered for this product yet.
                handler.sendEmptyMessage(0);
            }
        }
        else {
            // No cached pay info, so it is fetched from the network first.
            requestPayInfo();
        }
    }

    /**
     * Reports result code 1 to the payment callback and closes the screen, so the caller is told
     * no package matched the product.
     */
    private void showNoData() {
        setWaitScreen(false);
        //没有数据提示逻辑
        SdkUtils.notifyPayResult(null, 1, "productid没有对应的套餐信息");
        finish();
    }

    /**
     * Sorts in place, ascending by paywaySort. The list is the one stored in countryToDetails, so the stored
     * order changes too.
     */
    private void sortPayDetails(List<PayInfoDetail> list) {
        if(list != null && list.size() > 1) {
            Collections.sort(list, new Comparator<PayInfoDetail>() {
                @Override
                public int compare(PayInfoDetail lhs, PayInfoDetail rhs) {
                    // Details are ordered by ascending paywaySort, and equal values compare as 0.
                    return lhs.paywaySort == rhs.paywaySort ? 0 : lhs.paywaySort > rhs.paywaySort ? 1 : -1;
                }
            });
        }
    }

    /**
     * Orders countries by ascending sort field. It is used for both the locale dialog and
     * selectedIndex lookups.
     */
    private void sort(List<PayInfoList> list) {
        if(list != null && list.size() > 1) {
            Collections.sort(list, new Comparator<PayInfoList>() {
                @Override
                public int compare(PayInfoList lhs, PayInfoList rhs) {
                    return lhs.sort == rhs.sort ? 0 : lhs.sort > rhs.sort ? 1 : -1;
                }
            });
        }
    }

    /**
     * Passes the chosen detail to the order screen and finishes, so going back from the order
     * screen does not return here.
     */
    public void onPayChannelClick(View view, PayInfoDetail payInfo) {
        selectedDetail = payInfo;
        Intent intent = new Intent(this, OasisSdkPayOrder.class);
        intent.putExtra("payInfo", selectedDetail);
        startActivity(intent);
        finish();
    }

    public void showPayChannels(List<PayInfoDetail> payInfo) {
        TextView itemTv = findViewById(R.id.oasisgames_sdk_pay_channel_list_description);
        // The header comes from the first detail, which after sorting has the lowest paywaySort.
        // For example, a detail with no package_type, game_coins_show "100" and price_discount
        // "20" shows "100 + 20".
        PayInfoDetail payInfoDetail = payInfo.get(0);
        if(TextUtils.isEmpty(payInfoDetail.package_type)) {
            itemTv.setText(payInfoDetail.game_coins_show + (TextUtils.isEmpty(payInfoDetail.price_discount) ? "" : " + " + payInfoDetail.price_discount));
        }
        else {
            itemTv.setText(payInfoDetail.fb_description);
        }

        RecyclerView rv = findViewById(R.id.oasisgames_sdk_pay_channel_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        // Image loads are paused while the list moves and resumed when it settles.
                        glidePaused = true;
                        Glide.with(OasisSdkPayGameShopActivity.this).pauseRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if(glidePaused) {
                            Glide.with(OasisSdkPayGameShopActivity.this).resumeRequests();
                        }
                        glidePaused = false;
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        rv.setAdapter(new PayChannelAdapter(this, payInfo));
    }

    /**
     * Dismisses the dialog, then reruns loadData while the maps are still built, which takes the
     * message 103 path for the new country.
     */
    public void onLocaleChanged(String code) {
        if(localeDialog != null)
            localeDialog.dismiss();

        countryCode = code;
        loadData();
    }

    /**
     * Splits on "." when the id contains one, otherwise on "_", and joins the first three parts,
     * each followed by the separator. For example, "a_b_c_d" gives "a_b_c_".
     */
    public String getProductPrefix(String productId) {
        String prefix = "";
        StringBuilder sb = new StringBuilder();
        String sep = ".";
        String[] arr;

        if(productId.contains(".")) {
            arr = productId.split("\\.");
        }
        else {
            sep = "_";
            arr = productId.split("_");
        }

        if(arr.length < 3) {
            // Only logs the problem; the empty prefix returned makes message 0 match nothing.
            SdkUtils.logInfo("illegal argument", "product_price_id should be at least 3 part");
        }
        else {
            for (int i = 0; i <= 2; i++) {
                sb.append(arr[i]).append(sep);
            }
            prefix = sb.toString();
        }
        return prefix;
    }

    /**
     * Reports cancel code 4 before leaving the screen.
     */
    @Override
    public void onBackPressed() {
        //统计取消支付事件
        SdkUtils.notifyPayResult(null, 4, "用户取消支付");
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oasisgames_sdk_pay_gameshop);
        initializeToolbar(R.drawable.oasisgames_sdk_common_head_sysback, 0, null);
        setTitle(R.string.oasisgames_sdk_head_title_charge);

        localeIcon = findViewById(R.id.oasisgames_sdk_common_head_function_icon2);
        payInfoList = new ArrayList<>();
        localeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocaleDialog();
            }
        });

        countryCode = SdkHelper.getCountry2();

        channelListLayout = findViewById(R.id.oasisgames_sdk_pay_channellist_lv);
        noticeLayout = findViewById(R.id.oasisgames_sdk_pay_notice);

        loadData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Clearing one map is enough, because loadData requires both maps to be filled before it
        // skips rebuilding them for the new intent's product.
        countryToDetails = null;

        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button reports the same cancel code 4 as back.
        if(item.getItemId() == SdkUtils.getSystemResId("id", "home")) {
            //统计取消支付事件
            SdkUtils.notifyPayResult(null, 4, "用户取消支付");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

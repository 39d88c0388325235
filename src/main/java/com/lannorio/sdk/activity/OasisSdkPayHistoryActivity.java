/*
 * Shows the player's payment history as a list loaded ten entries per page. onCreate creates the
 * handler, shows the wait screen and calls loadHistory, which requests the page after
 * payHistory.page. On success it replaces payHistory and posts 0; on failure it posts 3. Message 0
 * creates the adapter the first time or appends the new rows to it, then posts 3 to hide the wait
 * screen. If no adapter exists by then, message 3 installs an empty one so the empty-text view
 * appears.
 */
package com.lannorio.sdk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdk.callback.RequestCallback;
import com.lannorio.sdk.base.entity.PayHistoryList;
import com.lannorio.sdk.base.list.PayHistoryAdapter;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.utils.SdkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 充值明细
 */
public class OasisSdkPayHistoryActivity extends OasisSdkBaseActivity {
    public static final String TAG = OasisSdkPayHistoryActivity.class.getName();
    private TextView emptyText;
    ListView historyListView;
    HistoryHandler handler;

    /**
     * loadHistory reads its page field, so it must be non-null before the first request; each
     * success replaces it with the returned page.
     */
    private PayHistoryList payHistory = new PayHistoryList();
    private PayHistoryAdapter historyAdapter = null;

    /**
     * The weak reference lets a closed activity be collected, and messages that arrive after that
     * are ignored.
     */
    public static class HistoryHandler extends Handler {
        private WeakReference<OasisSdkPayHistoryActivity> mOuter;

        public HistoryHandler(OasisSdkPayHistoryActivity mOuter) {
            this.mOuter = new WeakReference<OasisSdkPayHistoryActivity>(mOuter);
        }
        @Override
        public void handleMessage(Message msg) {
            final OasisSdkPayHistoryActivity outer = mOuter.get();
            if(outer != null) {
                switch(msg.what) {
                    case 0:
                        //成功显示加载成功view
                        if (outer.payHistory != null && outer.payHistory.msg != null && outer.payHistory.msg.size() > 0) {
                            // The first page with rows creates the adapter with the total page
                            // count; later pages append rows and advance currentPage.
                            if (outer.historyAdapter == null) {
                                outer.historyAdapter = new PayHistoryAdapter(outer, outer.payHistory.msg, outer.payHistory.pages, null);
                                outer.historyListView.setAdapter(outer.historyAdapter);
                                outer.historyListView.setEmptyView(outer.emptyText);
                            } else {
                                outer.historyAdapter.data.addAll(outer.payHistory.msg);
                                outer.historyAdapter.currentPage = outer.payHistory.page;
                                outer.historyAdapter.notifyDataSetChanged();
                            }
                        }
                        // Always continues to message 3, so the wait screen is cleared whether or
                        // not rows arrived.
                        sendEmptyMessage(3);
                        break;
                    case 3:
                        outer.setWaitScreen(false);
                        // Only when no page has produced rows: an empty adapter with one page lets
                        // the empty-text view show.
                        if (outer.historyAdapter == null) {
                            //显示加载失败或者无数据view
                            outer.historyAdapter = new PayHistoryAdapter(outer, new ArrayList<>(), 1, null);
                            outer.historyListView.setAdapter(outer.historyAdapter);
                            outer.historyListView.setEmptyView(outer.emptyText);
                            outer.historyAdapter.notifyDataSetChanged();
                        }

                        break;
                    case 1:
                        // Returns RESULT_OK with no data to the caller and closes the screen.
                        outer.setResult(RESULT_OK, null);
                        outer.finish();
                        break;
                }
            }
        }
    }

    private void initViews() {
        //初始化提示view
        emptyText = findViewById(SdkUtils.getResId("id", "oasisgames_sdk_pay_history_nodata"));
        historyListView = findViewById(SdkUtils.getResId("id", "oasisgames_sdk_pay_history_list"));
        //关闭列表滑动到边缘时的效果
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            // Turns off the edge glow effect when the list is scrolled past either end.
            historyListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    public void loadHistory() {
        // Requests the page after the last one received, ten entries per page.
        ApiService.getInstance().getPayHistory((payHistory.page + 1), 10, new RequestCallback() {
            @Override
            public void success(Object data, String header, String code) {
                // Assigned before posting message 0, because the handler reads the new page from
                // this field.
                payHistory = (PayHistoryList) data;
                handler.sendEmptyMessage(0);
            }

            @Override
            public void fail(String errcode, String errmsg) {
                handler.sendEmptyMessage(3);
            }

            @Override
            public void exception(Exception e) {
                handler.sendEmptyMessage(3);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.oasisgames_sdk_pay_history);
        // Created before loadHistory, because its callbacks post to this handler.
        handler = new HistoryHandler(this);
        initializeToolbar(R.drawable.oasisgames_sdk_common_head_sysback, 0, null);
        setTitle(R.string.oasisgames_sdk_pcenter_notice_4);

        initViews();
        setWaitScreen(true);

        loadHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

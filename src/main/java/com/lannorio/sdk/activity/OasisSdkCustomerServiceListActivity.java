package com.lannorio.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.sdk.callback.RequestCallback;
import com.lannorio.sdk.base.entity.QuestionType;
import com.lannorio.sdk.base.json.JsonBinder;
import com.lannorio.sdk.base.list.CustomerServiceTypeAdapter;
import com.lannorio.sdk.base.list.MsgListView;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.utils.SdkUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer service: the question types from the server in a pull-to-refresh list; choosing one
 * opens the feedback form.
 */
public class OasisSdkCustomerServiceListActivity extends OasisSdkBaseActivity {
    MsgListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new MsgListView(this);
        setContentView(listView);
        initializeToolbar(null, R.drawable.oasisgames_sdk_common_head_sysback, 0, null);
        setTitle(R.string.oasisgames_sdk_customer_service_title);
        listView.setonRefreshListener(new MsgListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTypes();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull header is item 0 and holds no question type.
                if (parent.getItemAtPosition(position) instanceof QuestionType) {
                    startActivity(new Intent(OasisSdkCustomerServiceListActivity.this, OasisSdkSuggestionActivity.class));
                }
            }
        });
        setWaitScreen(true);
        loadTypes();
    }

    void loadTypes() {
        ApiService.getInstance().getQuestionTypes(new RequestCallback() {
            @Override
            public void success(Object data, String code, String msg) {
                try {
                    List<QuestionType> types = new ArrayList<>();
                    for (Object type : JsonBinder.getInstance().listFromJson(
                            ((JSONObject) data).getJSONArray("question_types").toString(), new QuestionType())) {
                        types.add((QuestionType) type);
                    }
                    listView.setAdapter(new CustomerServiceTypeAdapter(OasisSdkCustomerServiceListActivity.this, types, 1, null));
                    loaded();
                } catch (Exception e) {
                    exception(e);
                }
            }

            @Override
            public void fail(String code, String msg) {
                loaded();
                SdkUtils.showNotice(OasisSdkCustomerServiceListActivity.this, "oasisgames_sdk_customer_service_notice_fail");
            }

            @Override
            public void exception(Exception e) {
                fail("", String.valueOf(e));
            }
        });
    }

    private void loaded() {
        setWaitScreen(false);
        listView.finishRefreshing();
    }
}

/*
 * Shows a list of QuestionType entries as rows that each display the entry's name, and hands the
 * list, threshold and loading row to PagedAdapter. Inflated rows are reused through a ViewHolder
 * stored in the view's tag.
 */
package com.lannorio.sdk.base.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.sdk.activity.OasisSdkCustomerServiceListActivity;
import com.lannorio.sdk.base.entity.QuestionType;
import com.lannorio.sdk.base.utils.SdkUtils;

import java.util.List;

public class CustomerServiceTypeAdapter extends PagedAdapter<QuestionType> {

	OasisSdkCustomerServiceListActivity customerServiceActivity;

	public CustomerServiceTypeAdapter(Activity ctx, List<QuestionType> list, int threshold, LinearLayout loadingItem){
		super(ctx, list, threshold, loadingItem);
		// The ctx argument must be an OasisSdkCustomerServiceListActivity or this cast throws
		// ClassCastException; its layout inflater builds the rows.
		customerServiceActivity = (OasisSdkCustomerServiceListActivity)ctx;
	}

	@Override
	public View getItemView(int position, View view, ViewGroup parent){
		ViewHolder holder;
		// A null view means there is no recycled row, so one is inflated and its holder is
		// attached with setTag so that later reuse skips findViewById.
		if (view == null) {
			view = customerServiceActivity.getLayoutInflater().inflate(SdkUtils.getResourceId("layout", "oasisgames_sdk_customer_service_type_item"), null);
			holder = new ViewHolder();
			holder.textView = view.findViewById(SdkUtils.getResourceId("id", "oasisgames_sdk_customer_service_type_item_content"));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		QuestionType item = getItem(position);
		holder.textView.setText(item.name);

		return view;
	}

	/**
	 * Empty, so this adapter requests no further items when PagedAdapter asks for more.
	 */
	@Override
	public void loadMore(){
	}

	static class ViewHolder {
		TextView textView;
	}
}

/*
 * Runs the SDK's top-up screen: it loads payment offers, optionally lets the host app hide
 * products, groups the offers for one country, and shows them as tabbed product grids. Loading
 * starts in readIntentExtras, which posts message 103 to PayHandler; loadPayData then posts 0 when
 * SessionState.payInfoMap holds data or 3 on failure, and 0 leads to showPayList, groupPayInfo,
 * showPayPage and setupTabs in that order. groupPayInfo fills the shared maps that setupTabs,
 * switchChannel and changeCountry later read, so it must run before the page is built.
 * switchChannel, showChannelDialog and onClickToPay act on one chosen offer, ending in
 * OasisSdkPayOrder.
 */
package com.lannorio.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.sdk.callback.RequestCallback;
import com.bumptech.glide.Glide;
import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.entity.PayInfoList;
import com.lannorio.sdk.base.entity.PayWays;
import com.lannorio.sdk.base.list.ChannelDialogAdapter;
import com.lannorio.sdk.base.list.LocaleAdapter;
import com.lannorio.sdk.base.list.PagerViewAdapter;
import com.lannorio.sdk.base.list.PayChannelAdapter;
import com.lannorio.sdk.base.list.PayProductAdapter;
import com.lannorio.sdk.base.list.PropProductAdapter;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.stats.EventReporter;
import com.lannorio.sdk.base.utils.BitmapDecoder;
import com.lannorio.sdk.base.utils.SdkHelper;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.SessionState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OasisSdkPayActivity
  extends OasisSdkBaseActivity
{
  public static final String TAG = OasisSdkPayActivity.class.getName();
  private ImageView functionIcon;
  LocaleAdapter localeAdapter;
  AlertDialog localeDialog;
  LinearLayout errorLayout;
  TextView reloadText;
  AlertDialog channelDialog;
  PayProductAdapter normalAdapter;
  RecyclerView channelList;
  PayChannelAdapter propChannelAdapter;
  PropProductAdapter propAdapter;
  RecyclerView propChannelList;
  /**
   * Stays -1 until showPayList matches countryCode in payInfoLists; a locale pick sets it to the
   * adapter position, and buildLocaleView scrolls the list to it.
   */
  public int selectedCountryIndex = -1;
  ViewPager pager;
  TabLayout tabLayout;
  String operation;
  PayHandler handler;
  String productId;
  /**
   * coins and revenue are parsed from intent strings only when non-empty, so they keep their
   * previous values otherwise; currency is overwritten on every read.
   */
  public int coins = 0;
  public String currency = "";
  public float revenue = 0;
  /**
   * Stays null until set from outside this class; onClickToPay shows a toast while it is null.
   */
  public PayInfoDetail selectedPayInfo = null;
  /**
   * Index into normalChannels (propPosition into propChannels); setupTabs resets both to 0, and
   * tab selection scrolls the channel strips to them.
   */
  public int channelPosition = 0;
  public int propPosition = 0;
  /**
   * Records that a scroll listener paused Glide, so a listener resumes requests at idle only if it
   * paused them itself.
   */
  boolean normalGlidePaused, propGlidePaused;

  /**
   * Every detail kept for the current country, grouped under normalType or propType.
   */
  Map<String,List<PayInfoDetail>> packageTypeMap = new HashMap<>();
  /**
   * Keyed by the trimmed product id from trimProductId; each value holds every detail of that
   * product, one per pay way.
   */
  public Map<String,List<PayInfoDetail>> normalProductMap = new HashMap<>();
  public Map<String,List<PayInfoDetail>> propProductMap = new HashMap<>();
  /**
   * Keyed by pay_way; each value holds every detail that pay way offers.
   */
  public Map<String,List<PayInfoDetail>> normalPayWayMap = new HashMap<>();
  public Map<String,List<PayInfoDetail>> propPayWayMap = new HashMap<>();
  /**
   * A detail with an empty package_type counts as normal; any other value counts as prop.
   */
  private final String normalType = "normal";
  private final String propType = "prop";
  List<PayInfoDetail> normalList = new ArrayList<>();
  List<PayInfoDetail> propList = new ArrayList<>();
  List<PayInfoDetail> normalChannels = new ArrayList<>();
  List<PayInfoDetail> propChannels = new ArrayList<>();
  /**
   * One entry per country, built once from SessionState.payInfoMap and sorted by sort; its size
   * decides whether the locale switch is shown.
   */
  List<PayInfoList> payInfoLists;
  /**
   * Empty means no country chosen yet; showPayList then tries the device country, then "US", then
   * the first key of the map.
   */
  public String countryCode = "";
  /**
   * Filled by the host's decideProductsVisibility answer; groupPayInfo skips products mapped to
   * false, and products missing from the map stay visible.
   */
  Map<String,Boolean> productVisibility = new HashMap<>();


  /**
   * Rebuilds the whole pay layout, so it is called again on every country change; it needs
   * groupPayInfo to have filled the maps first, because setupTabs reads them.
   */
  private void showPayPage()
  {
    this.setContentView(R.layout.oasisgames_sdk_pay);
    // Passing 0 shows no right-hand icon when the charge condition or the charge menu is off.
    this.initializeToolbar(R.drawable.oasisgames_sdk_common_head_sysback,
        (SessionState.controlInfo.getPc_charge_condition() && SdkUtils.isChargeMenuEnabled(this)) ? R.drawable.oasisgames_sdk_menu_ico_charge : 0,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Request code 1 is the code onActivityResult checks before opening the capture
            // screen.
            OASISPlatform.checkPermissions(OasisSdkPayActivity.this
                , 1
                , "android.permission.CAMERA"
                , getString(R.string.oasisgames_sdk_permissions_camera));
          }
        });
    this.setTitle(R.string.oasisgames_sdk_head_title_charge);

    this.functionIcon = this.findViewById(R.id.oasisgames_sdk_common_head_function_icon2);
    this.functionIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showLocaleDialog();
      }
    });
    // Switching country only makes sense with more than one country list.
    if (payInfoLists != null && payInfoLists.size() > 1) {
      this.functionIcon.setVisibility(View.VISIBLE);
    } else {
      this.functionIcon.setVisibility(View.GONE);
    }

    setupTabs();
  }

  /**
   * Message 101 raises the stored guide pay counter on each load, retries included. The handler's
   * case 0 reads SessionState.payInfoMap, not the result passed to success, so both branches end
   * in the same path.
   */
  private void loadPayData(){

      handler.sendEmptyMessage(101);
      // Data already held in SessionState is reused without a request.
      if (!(SessionState.payInfoMap != null && SessionState.payInfoMap.size() > 0)) {
        ApiService.getInstance().request(new RequestCallback() {
          @Override
          public void success(Object result, String bizCode, String msg) {
            handler.sendEmptyMessage(0);
          }

          @Override
          public void fail(String errorCode, String errorMsg) {
            handler.sendEmptyMessage(3);
          }

          @Override
          public void exception(Exception e) {
            handler.sendEmptyMessage(3);
          }
        });
      }else{
        handler.sendEmptyMessage(0);
      }
  }

  /**
   * The dialog is kept in localeDialog so changeCountry can dismiss it after a pick.
   */
  private void showLocaleDialog() {

    View v = buildLocaleView();
    localeDialog = new AlertDialog.Builder(this)
        .setTitle(SdkUtils.getResourceId("string", "oasisgames_sdk_pay_notice5"))
        .setView(v).show();

  }

  /**
   * A new LocaleAdapter is made each time the dialog opens; a pick records the position first,
   * then changeCountry rebuilds the page.
   */
  private View buildLocaleView() {
    View view = LayoutInflater.from(this).inflate(R.layout.oasisgames_sdk_pay_changelocale_dialog, null);

    RecyclerView localeList = view.findViewById(R.id.oasisgames_sdk_pay_chagelocale_list);
    LinearLayoutManager manager = new LinearLayoutManager(this);
    manager.setOrientation(LinearLayoutManager.VERTICAL);
    localeList.setLayoutManager(manager);

    localeAdapter = new LocaleAdapter(this,payInfoLists);
    localeAdapter.setOnLocaleSelectListener(new LocaleAdapter.LocaleSelectListener() {
      @Override
      public void onLocaleSelected(String countryCode, int position) {
        selectedCountryIndex = position;
        changeCountry(countryCode);
      }
    });
    localeList.setAdapter(localeAdapter);

    localeList.scrollToPosition(selectedCountryIndex);
    localeAdapter.notifyDataSetChanged();

    return view;
  }

  /**
   * Shown when loading fails (message 3). The reload link hides its panel, shows the wait screen
   * and runs loadPayData again, which posts a fresh 101.
   */
  private void showExceptionView() {
    this.setContentView(R.layout.oasisgames_sdk_pay_exception);
    this.initializeToolbar(R.drawable.oasisgames_sdk_common_head_sysback,
            (SessionState.controlInfo.getPc_charge_condition() && SdkUtils.isChargeMenuEnabled(this)) ?
                    R.drawable.oasisgames_sdk_menu_ico_charge
                    : 0,
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                OASISPlatform.checkPermissions(OasisSdkPayActivity.this
                    , 1
                    , "android.permission.CAMERA"
                    , getString(R.string.oasisgames_sdk_permissions_camera));
              }
            });
    this.setTitle(R.string.oasisgames_sdk_head_title_charge);

    reloadText = this.findViewById(SdkUtils.getResourceId("id", "oasisgames_sdk_pay_reload"));
    this.findViewById(SdkUtils.getResourceId("id","oasisgames_sdk_pay_reloadlv")).setVisibility(View.VISIBLE);
    reloadText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        findViewById(SdkUtils.getResourceId("id","oasisgames_sdk_pay_reloadlv")).setVisibility(View.INVISIBLE);
        resetWaitScreen();
        loadPayData();
      }
    });
  }

  /**
   * With charge_display_type "1" (channel mode) each tab gets a strip with one entry per pay way,
   * and its grid lists that pay way's products. In any other mode the grid lists one detail per
   * product, the one with the lowest paywaySort. Both grids are sorted by game coins.
   */
  private void setupTabs() {

    tabLayout = findViewById(R.id.oasisgames_sdk_pay_list_func_tab);
    pager = findViewById(R.id.oasisgames_sdk_pay_list_pager);
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // When there are no normal products the prop page sits at tab 0, so tab 0 falls back to
        // the prop strip.
        if(tab.getPosition() == 0){
          if(channelList != null){
            channelList.scrollToPosition(channelPosition);
          }else if(propChannelList != null) {
            propChannelList.scrollToPosition(propPosition);
          }
        }else{
          if(propChannelList != null){
            propChannelList.scrollToPosition(propPosition);
          }
        }
        SdkUtils.logInfo(TAG, "tabLayout - onTabSelected ");
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        SdkUtils.logInfo(TAG, "tabLayout - onTabUnSelected");
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        SdkUtils.logInfo(TAG, "tabLayout - onTabReselected");
      }
    });

    // The lists are cleared before refilling; in channel mode normalList and propList are then
    // replaced by the map's own lists, so the grid and the pay way map share one list object.
    normalList.clear();
    propList.clear();
    propChannels.clear();
    normalChannels.clear();

    if(SessionState.controlInfo != null && "1".equals(SessionState.controlInfo.getCharge_display_type())){
      for(Map.Entry<String,List<PayInfoDetail>> entry : normalPayWayMap.entrySet()){
        List<PayInfoDetail> list = entry.getValue();
        if(list != null && list.size() > 0){
          // The first detail grouped for each pay way stands for that channel in the strip.
          normalChannels.add(list.get(0));
        }
      }
      if(normalChannels != null && normalChannels.size() > 0){
        // After sorting by paywaySort the first channel is preselected and its products fill the
        // grid.
        sortByPayWaySort(normalChannels);
        channelPosition = 0;
        List<PayInfoDetail> list = normalPayWayMap.get(normalChannels.get(channelPosition).pay_way);
        sortByGameCoins(list);
        normalList = list;
      }
    }else {
      for (Map.Entry<String, List<PayInfoDetail>> entry : normalProductMap.entrySet()) {
        List<PayInfoDetail> list = entry.getValue();
        if (list != null && list.size() > 0) {
          // Sorting in place reorders the map's list. Example: a product offered at paywaySort 3
          // and 1 is shown through the detail with 1.
          sortByPayWaySort(list);
          normalList.add(list.get(0));
        }
      }
      sortByGameCoins(normalList);
    }

    if(SessionState.controlInfo != null && "1".equals(SessionState.controlInfo.getCharge_display_type())){
      for(Map.Entry<String,List<PayInfoDetail>> entry : propPayWayMap.entrySet()){
        List<PayInfoDetail> list = entry.getValue();
        if(list != null && list.size() > 0){
          propChannels.add(list.get(0));
        }
      }
      if(propChannels != null && propChannels.size() > 0){
        sortByPayWaySort(propChannels);
        propPosition = 0;
        List<PayInfoDetail> list = propPayWayMap.get(propChannels.get(propPosition).pay_way);
        sortByGameCoins(list);
        propList = list;
      }
    }else {
      for (Map.Entry<String, List<PayInfoDetail>> entry : propProductMap.entrySet()) {
        List<PayInfoDetail> list = entry.getValue();
        if (list != null && list.size() > 0) {
          sortByPayWaySort(list);
          propList.add(list.get(0));
        }
      }

      sortByGameCoins(propList);
    }

    // Pages and titles are kept in parallel lists; the normal page goes first when present and the
    // prop page is appended after it.
    List<View> list = new ArrayList();
    List<String> title = new ArrayList();

    // A tab exists only for a non-empty list; with both lists empty the pager gets no pages.
    if (normalList != null && normalList.size() > 0) {
      View normalRecyclerView = getLayoutInflater().inflate(R.layout.oasisgames_sdk_pay_pager_recyclerview,null);
      if(SessionState.controlInfo != null && "1".equals(SessionState.controlInfo.getCharge_display_type())){
        RelativeLayout normalChannelLayout = normalRecyclerView.findViewById(R.id.oasisgames_sdk_pay_pager_recyclerview_channel_layout);
        normalChannelLayout.setVisibility(View.VISIBLE);
        channelList = normalRecyclerView.findViewById(R.id.oasisgames_sdk_pay_pager_recyclerview_channel);
        GridLayoutManager manager = new GridLayoutManager(this, 1);
        channelList.setLayoutManager(manager);
        PayChannelAdapter channelAdapter = new PayChannelAdapter(this,normalChannels);
        channelList.setAdapter(channelAdapter);
        // Image loading is paused while the strip is dragged or settling and resumed once it comes
        // to rest.
        channelList.addOnScrollListener(new RecyclerView.OnScrollListener() {
          @Override
          public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
          }

          @Override
          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING){
              normalGlidePaused = true;
              Glide.with(OasisSdkPayActivity.this).pauseRequests();
            }else if(newState == RecyclerView.SCROLL_STATE_IDLE){
              if(normalGlidePaused){
                Glide.with(OasisSdkPayActivity.this).resumeRequests();
              }
              normalGlidePaused = false;
            }
          }
        });
        channelAdapter.notifyDataSetChanged();
      }

      RecyclerView normalGrid = normalRecyclerView.findViewById(R.id.oasisgames_sdk_pay_pager_recyclerview);
      DisplayMetrics dm = SdkUtils.getDisplayMetrics(this);
      // One column in portrait and two otherwise. Example: 1080x1920 gives width < height, so
      // spanCount is 1.
      int spanCount = 2;
      if(dm.widthPixels < SdkUtils.getDisplayMetrics(this)
              .heightPixels){
        spanCount = 1;
      }
      normalGrid.setLayoutManager(new GridLayoutManager(this,spanCount));
      normalAdapter = new PayProductAdapter(this,normalList);
      normalGrid.setAdapter(normalAdapter);
      normalAdapter.notifyDataSetChanged();
      list.add(0,normalRecyclerView);
      title.add(0, getString(R.string.oasisgames_sdk_pay_package_type_normal));
    }
    if (propList != null && propList.size() > 0) {
      View propRecyclerView = getLayoutInflater().inflate(R.layout.oasisgames_sdk_pay_pager_recyclerview,null);
      if(SessionState.controlInfo != null && "1".equals(SessionState.controlInfo.getCharge_display_type())){
        RelativeLayout propChannelLayout = propRecyclerView.findViewById(R.id.oasisgames_sdk_pay_pager_recyclerview_channel_layout);
        propChannelLayout.setVisibility(View.VISIBLE);
        propChannelList = propRecyclerView.findViewById(R.id.oasisgames_sdk_pay_pager_recyclerview_channel);
        GridLayoutManager manager = new GridLayoutManager(this, 1);
        propChannelList.setLayoutManager(manager);
        propChannelList.addOnScrollListener(new RecyclerView.OnScrollListener() {
          @Override
          public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
          }

          @Override
          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING){
              propGlidePaused = true;
              Glide.with(OasisSdkPayActivity.this).pauseRequests();
            }else if(newState == RecyclerView.SCROLL_STATE_IDLE){
              if(propGlidePaused){
                Glide.with(OasisSdkPayActivity.this).resumeRequests();
              }
              propGlidePaused = false;
            }
          }
        });

        propChannelAdapter = new PayChannelAdapter(this,propChannels);
        propChannelList.setAdapter(propChannelAdapter);
        propChannelAdapter.notifyDataSetChanged();
      }

      RecyclerView propGrid = propRecyclerView.findViewById(R.id.oasisgames_sdk_pay_pager_recyclerview);
      // The prop grid drops to one column in portrait only in channel mode; in product mode it
      // always has two.
      int spanCount = 2;
      if(SessionState.controlInfo != null && "1".equals(SessionState.controlInfo.getCharge_display_type())){
        DisplayMetrics dm = SdkUtils.getDisplayMetrics(this);
        if(dm.widthPixels < SdkUtils.getDisplayMetrics(this)
                .heightPixels){
          spanCount = 1;
        }
      }
      // Example: 1080 px wide, 2 columns, density 3: 540 - 144 = 396 px per item.
      int itemWidth = SdkUtils.getDisplayMetrics(this).widthPixels/spanCount - BitmapDecoder.dpToPx(48.0F,SdkUtils.getAppContext());
      propGrid.setLayoutManager(new GridLayoutManager(this,spanCount));
      propAdapter = new PropProductAdapter(this,propList,itemWidth,null);
      propGrid.setAdapter(propAdapter);
      list.add(list.size(),propRecyclerView);
      title.add(title.size(),getString(R.string.oasisgames_sdk_pay_package_type_prop));
    }

    PagerViewAdapter pagerAdapter = new PagerViewAdapter(list, title);
    pager.setAdapter(pagerAdapter);
    tabLayout.setupWithViewPager(pager);
    // setupWithViewPager makes one tab per page title; each is then replaced by a custom view with
    // the upper-cased title and its icon hidden.
    for (int i = 0; i < title.size(); i++) {
      RelativeLayout customTab = (RelativeLayout) LayoutInflater.from(this).inflate(SdkUtils.getResourceId("layout", "oasisgames_sdk_customer_service_list_tab_item"), null);
      TextView textView = customTab.findViewById(SdkUtils.getResourceId("id", "oasisgames_sdk_tab_name"));
      ImageView icon = customTab.findViewById(SdkUtils.getResourceId("id", "oasisgames_sdk_tab_icon"));
      icon.setVisibility(View.GONE);
      textView.setText(title.get(i).toUpperCase());
      TabLayout.Tab tab = tabLayout.getTabAt(i);
      tab.setCustomView(customTab);
    }
    // The custom view is marked selected by hand so the first tab looks active from the start.
    if(tabLayout.getTabAt(0) != null) {
      tabLayout.getTabAt(0).getCustomView().setSelected(true);
    }
  }

  /**
   * Needs a non-empty SessionState.payInfoMap, which handler case 0 checks before calling it. It
   * resolves the country and its index, then groups and draws.
   */
  private void showPayList(){

    this.setWaitScreen(false);
    if(payInfoLists == null || payInfoLists.size() == 0){
      payInfoLists = new ArrayList<>(SessionState.payInfoMap.values());
      sortPayInfoLists(payInfoLists);
    }
    if(TextUtils.isEmpty(countryCode)) {
      countryCode = SdkHelper.getCountry2();
      if (!SessionState.payInfoMap.containsKey(countryCode)) {
        if (SessionState.payInfoMap.containsKey("US")) {
          countryCode = "US";
        } else {
          // Falls back to the first key in the map's key-set order.
          ArrayList keyArrayList = new ArrayList(SessionState.payInfoMap.keySet());
          countryCode = (String) keyArrayList.get(0);
        }
      }
    }
    // The loop does not break, so the last case-insensitive match wins.
    if(selectedCountryIndex < 0){
      for (int i = 0; i < payInfoLists.size(); i++) {
        if(payInfoLists.get(i).country_code2.equalsIgnoreCase(countryCode)){
          selectedCountryIndex = i;
        }
      }
    }

    groupPayInfo();

    showPayPage();
  }

  /**
   * countryCode must be a key of SessionState.payInfoMap. The five maps are emptied first so a
   * country change leaves no offers from the previous country.
   */
  private void groupPayInfo() {
    /* 充值面板分类整理 */

    if(packageTypeMap != null){
      packageTypeMap.clear();
    }

    if(normalProductMap != null){
      normalProductMap.clear();
    }

    if(propProductMap != null){
      propProductMap.clear();
    }

    if(normalPayWayMap != null){
      normalPayWayMap.clear();
    }

    if(propPayWayMap != null){
      propPayWayMap.clear();
    }

    for (Map.Entry<String, PayWays> entry : SessionState.payInfoMap.get(countryCode).payWaysMap.entrySet()) {
      PayWays payways = entry.getValue();
      // With controlInfo present, "mob_google" is skipped when Google charging is off, and every
      // other pay way is skipped when third-party charging is off.
      if(("mob_google".equals(payways.payWays) && SessionState.controlInfo != null && !SessionState.controlInfo.getCharge_sdk_google_control())
              ||(!"mob_google".equals(payways.payWays) && SessionState.controlInfo != null && !SessionState.controlInfo.getCharge_sdk_third_control()))
      continue;
      for (Iterator productIterator = payways.payInfoDetail.entrySet().iterator(); productIterator.hasNext(); ) {
        Map.Entry productEntry = (Map.Entry) productIterator.next();
        for (PayInfoDetail payInfoDetail : (List<PayInfoDetail>) productEntry.getValue()) {

          // Details of one product across pay ways share this key. Example: "com.game.gold.100"
          // becomes "com.game.gold."; ids with fewer than three parts give "" and are skipped.
          String productKey = trimProductId(payInfoDetail.price_product_id);
          if(TextUtils.isEmpty(productKey)) continue;
          // Only an explicit false hides a product.
          if(productVisibility != null && productVisibility.containsKey(productKey)) {
            if (!productVisibility.get(productKey)) {
              continue;
            }
          }

          // Each of the three groupings below uses the same get-or-create-then-put pattern for its
          // list.
          List packageList = null;
          String list_key = "";
          if (TextUtils.isEmpty(payInfoDetail.package_type)){
            list_key = this.normalType;
          }else{
            list_key = this.propType;
          }

           /* 所有该国家列表 start*/
          if(packageTypeMap.containsKey(list_key)){
            packageList = packageTypeMap.get(list_key);
          }
           if(packageList == null){
            packageList = new ArrayList();
          }
          packageList.add(payInfoDetail);
          packageTypeMap.put(list_key,packageList);
           /* 所有该国家列表 end*/

          /* 根据渠道分类 start */
          List payWayList = null;
          if(TextUtils.isEmpty(payInfoDetail.package_type)){
            if(normalPayWayMap.containsKey(payInfoDetail.pay_way)){
              payWayList = normalPayWayMap.get(payInfoDetail.pay_way);
            }
            if(payWayList == null){
              payWayList = new ArrayList();
            }
            payWayList.add(payInfoDetail);
            normalPayWayMap.put(payInfoDetail.pay_way,payWayList);
          } else {
            if(propPayWayMap.containsKey(payInfoDetail.pay_way)){
              payWayList = propPayWayMap.get(payInfoDetail.pay_way);
            }
            if(payWayList == null){
              payWayList = new ArrayList();
            }
            payWayList.add(payInfoDetail);
            propPayWayMap.put(payInfoDetail.pay_way,payWayList);
          }
          /* 根据渠道分类 end */

          /* 根据商品分类 start*/
          List productList = null;
          if(TextUtils.isEmpty(payInfoDetail.package_type)){
            if(normalProductMap.containsKey(productKey)){
              productList = normalProductMap.get(productKey);
            }
            if(productList == null){
              productList = new ArrayList();
            }
            productList.add(payInfoDetail);
            normalProductMap.put(productKey,productList);
          } else{
            if(propProductMap.containsKey(productKey)){
              productList = propProductMap.get(productKey);
            }
            if(productList == null){
              productList = new ArrayList();
            }
            productList.add(payInfoDetail);
            propProductMap.put(productKey,productList);
          }
          /* 根据商品分类 end */

        }
      }
    }
  }

  /**
   * Called from onCreate and onNewIntent. A malformed revenue or coins string makes valueOf throw.
   * A new PayHandler replaces the old one, and message 103 defers loadPayData to the main looper
   * after this lifecycle callback returns.
   */
  private void readIntentExtras() {
    Intent intent = getIntent();
    this.productId = intent.getStringExtra("inAppProductID");
    String r = intent.getStringExtra("revenue");
    if (!TextUtils.isEmpty(r)) {
      this.revenue = Float.valueOf(r);
    }
    String coin = intent.getStringExtra("coins");
    if (!TextUtils.isEmpty(coin))
      this.coins = Integer.valueOf(coin);
    this.currency = intent.getStringExtra("currency");
    this.operation = intent.getStringExtra("operation");
    this.handler = new PayHandler(this);
    this.setWaitScreen(true);
    handler.sendEmptyMessage(103);
  }

  /**
   * Static, holding only a WeakReference, so queued messages do not keep the activity alive;
   * messages arriving after it is collected do nothing.
   */
  public static class PayHandler extends Handler {
    private WeakReference<OasisSdkPayActivity> mOuter;

    public PayHandler(OasisSdkPayActivity activity) {
      mOuter = new WeakReference<OasisSdkPayActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      final OasisSdkPayActivity activity = mOuter.get();
      if (activity != null) {
        switch (msg.what) {
          // Sent after the camera permission result; sets the guide flag and reports the event,
          // and a failing report is only printed.
          case 102:
            SdkUtils.putValue("OASIS_GUIDE_PAY_COUNT_FLAG", true);
            try {
              EventReporter.report("sdk_pcpay", new ArrayList(), new ArrayList());
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
          case 0:
            if (SessionState.payInfoMap != null) {
              // Empty pay info has no product to show: the branch below then shows the exception view.
              if(SessionState.paymentInterface == null && !SessionState.payInfoMap.isEmpty()){
                activity.showPayList();
                break;
              }else {
                // Collects every trimmed product key across all countries, each set to true, as
                // the proposal the host may edit.
                Map<String,Boolean> productMap = new HashMap<String, Boolean>();
                for (Map.Entry<String, PayInfoList> entry : SessionState.payInfoMap.entrySet()) {
                  PayInfoList payWayMap = entry.getValue();
                  if (payWayMap != null && !payWayMap.payWaysMap.isEmpty()) {
                    for (Map.Entry<String, PayWays> entry2 : payWayMap.payWaysMap.entrySet()) {
                      PayWays pay = entry2.getValue();
                      if (pay != null && !pay.payInfoDetail.isEmpty()){
                        for (Map.Entry<String, List<PayInfoDetail>> entry3 : pay.payInfoDetail.entrySet()){
                          List<PayInfoDetail> detailList = entry3.getValue();
                          if(!detailList.isEmpty()){
                            for(PayInfoDetail detail: detailList){
                              // An id with fewer than three parts adds "" as a key.
                              productMap.put(activity.trimProductId(detail.price_product_id),true);
                            }
                          }
                        }
                      }
                    }
                  }
                }
                // If paymentInterface is null we only get here with an empty payInfoMap, which
                // leaves productMap empty and posts 3, so the interface is never called while
                // null.
                if(!productMap.isEmpty()) {
                  SdkUtils.logInfo(TAG,
                      "需要实现OASISPlatformInterfaceForPayment接口里的decideProductsVisibility方法（注意：必须调用该方法的OasisCallback参数对象的success方法或者error方法，详情参考接入文档和Demo示例），如果已实现可以忽略");
                  SessionState.paymentInterface.decideProductsVisibility(productMap, new OasisCallback() {
                    @Override
                    public void success(Object data) {
                      // The host's answer must be a Map of product key to Boolean; the cast fails
                      // otherwise.
                      activity.productVisibility = (Map<String, Boolean>)data;
                      activity.showPayList();
                    }

                    @Override
                    public void error(String errorMessage) {
                      SdkUtils.logError(TAG, "决策套餐是否展示时出现错误.\n返回结果：" + errorMessage);
                      activity.handler.sendEmptyMessage(3);
                    }
                  });
                }else{
                  activity.handler.sendEmptyMessage(3);
                }
              }
            }else {
              // payInfoMap is null: show errorLayout if one exists, else close the screen.
              activity.setWaitScreen(false);
              if (activity.errorLayout != null) {
                activity.errorLayout.setVisibility(View.VISIBLE);
              } else {
                activity.finish();
              }
            }
            // Clears the wait screen on every path; with a host callback the list may appear
            // later, when success runs.
            activity.setWaitScreen(false);
            break;
          case 1:
            // Ends the screen reporting RESULT_OK to the caller.
            activity.setResult(RESULT_OK, null);
            activity.finish();
            break;
          case 3:
            activity.showExceptionView();
            activity.setWaitScreen(false);
            break;
          case 101:
            // Stored counter with default 0; each load adds one.
            int pay_count = (int) SdkUtils.getValue("OASIS_GUIDE_PAY_COUNT", 0);
            pay_count += 1;
            SdkUtils.putValue("OASIS_GUIDE_PAY_COUNT", pay_count);
            break;
          case 103:
            activity.loadPayData();
            break;
        }
      }
    }
  }

  /**
   * The exception layout and toolbar act as the screen shown during loading; readIntentExtras then
   * starts the load cycle.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.oasisgames_sdk_pay_exception);
    this.initializeToolbar(R.drawable.oasisgames_sdk_common_head_sysback,
            (SessionState.controlInfo.getPc_charge_condition() && SdkUtils.isChargeMenuEnabled(this)) ?
                    R.drawable.oasisgames_sdk_menu_ico_charge
                    : 0,
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                OASISPlatform.checkPermissions(OasisSdkPayActivity.this
                    , 1
                    , "android.permission.CAMERA"
                    , getString(R.string.oasisgames_sdk_permissions_camera));
              }
            });
    this.setTitle(R.string.oasisgames_sdk_head_title_charge);

    this.readIntentExtras();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent is needed so getIntent inside readIntentExtras sees the new extras; payInfoLists,
    // countryCode and selectedCountryIndex keep their earlier values.
    setIntent(intent);
    this.readIntentExtras();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Ascending by game_coins_show parsed as int, sorted in place; a non-numeric value makes valueOf
   * throw. Example: "100", "50" sort to 50, 100.
   */
  private void sortByGameCoins(List<PayInfoDetail> data) {
    if (data != null && data.size() > 1) {
      Collections.sort(data, new Comparator<PayInfoDetail>() {
        @Override
        public int compare(PayInfoDetail p1, PayInfoDetail p2) {
          int coin1 = Integer.valueOf(p1.game_coins_show).intValue();
          int coin2 = Integer.valueOf(p2.game_coins_show).intValue();
          return coin1 == coin2 ? 0 : coin1 > coin2 ? 1 : -1;
        }
      });
    }
  }

  /**
   * Ascending by sort, in place; null or single-item lists are left as they are.
   */
  private void sortPayInfoLists(List<PayInfoList> data) {
    if (data != null && data.size() > 1) {
      Collections.sort(data, new Comparator<PayInfoList>() {
        @Override
        public int compare(PayInfoList p1, PayInfoList p2) {
          int sort1 = p1.sort;
          int sort2 = p2.sort;
          return sort1 == sort2 ? 0 : sort1 > sort2 ? 1 : -1;
        }
      });
    }
  }

  /**
   * Swaps the grid's data for the chosen pay way's products, sorted by coins; it relies on the
   * adapters setupTabs created and leaves channelPosition unchanged.
   */
  public void switchChannel(PayInfoDetail detail){
    if(TextUtils.isEmpty(detail.package_type)){
      normalList = normalPayWayMap.get(detail.pay_way);
      sortByGameCoins(normalList);
      normalAdapter.data = normalList;
      normalAdapter.notifyDataSetChanged();
    }else {
      propList = propPayWayMap.get(detail.pay_way);
      sortByGameCoins(propList);
      propAdapter.data = propList;
      propAdapter.notifyDataSetChanged();
    }
  }

  /**
   * With one channel the order screen opens at once; otherwise the channels are sorted by
   * paywaySort (in place in the caller's list) and offered in a dialog.
   */
  public void showChannelDialog(List<PayInfoDetail> channels){
    if(channels != null && channels.size() == 1) {
      Intent intent = new Intent();
      intent.setClass(this, OasisSdkPayOrder.class);
      intent.putExtra("payInfo",channels.get(0));
      this.startActivity(intent);
    } else {
      sortByPayWaySort(channels);
      PayInfoDetail channel = channels.get(0);
      channelDialog = new AlertDialog.Builder(this).create();
      channelDialog.show();
      // AlertDialog installs its own layout during show, so the custom content is set after show.
      channelDialog.setContentView(R.layout.oasisgames_sdk_pay_channel);

      TextView subtitle = channelDialog.findViewById(R.id.oasisgames_sdk_pay_channel_subtitle);
      RecyclerView list = channelDialog.findViewById(R.id.oasisgames_sdk_pay_channel_list);
      LinearLayoutManager manager = new LinearLayoutManager(this);
      list.setLayoutManager(manager);
      // Shares normalGlidePaused with the normal channel strip.
      list.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          super.onScrollStateChanged(recyclerView, newState);
          if(newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING){
            normalGlidePaused = true;
            Glide.with(OasisSdkPayActivity.this).pauseRequests();
          }else if(newState == RecyclerView.SCROLL_STATE_IDLE){
            if(normalGlidePaused){
              Glide.with(OasisSdkPayActivity.this).resumeRequests();
            }
            normalGlidePaused = false;
          }
        }
      });

      // Example: a normal channel with game_coins_show "100" and price_discount "20" reads "100 +
      // 20"; a prop channel shows its fb_description.
      if (TextUtils.isEmpty(channel.package_type)) {
        subtitle.setText(channel.game_coins_show + (TextUtils.isEmpty(channel.price_discount) ? "" : (" + " + channel.price_discount)));
      } else {
        subtitle.setText(channel.fb_description);
      }

      ChannelDialogAdapter adapter = new ChannelDialogAdapter(this,channels);
      list.setAdapter(adapter);
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Ascending by paywaySort, in place; used both for channel order and for picking a product's
   * first detail.
   */
  public void sortByPayWaySort(List<PayInfoDetail> data) {
    if (data != null && data.size() > 1) {
      Collections.sort(data, new Comparator<PayInfoDetail>() {
        @Override
        public int compare(PayInfoDetail p1, PayInfoDetail p2) {
          return p1.paywaySort == p2.paywaySort ? 0 : p1.paywaySort > p2.paywaySort ? 1 : -1;
        }
      });
    }
  }

  /**
   * Regrouping and redrawing for the new country; selectedPayInfo is left as it was.
   */
  public void changeCountry(String countryCode) {
    if(localeDialog != null) localeDialog.dismiss();
    this.countryCode = countryCode;
    groupPayInfo();
    showPayPage();
  }

  /**
   * Splits on "." if the id contains one, else on "_", and keeps the first three parts, each
   * followed by the separator. Example: "a_b_c_d" gives "a_b_c_"; "a.b" gives "" after a log line.
   */
  public String trimProductId(String trimProductId){
    String split_flag = ".";
    String[] productArray;
    if(trimProductId.contains(split_flag)) {
      productArray = trimProductId.split("\\.");
    }else {
      split_flag = "_";
      productArray = trimProductId.split("_");
    }
    StringBuilder product_id = new StringBuilder();
    if (productArray.length < 3) {
      SdkUtils.logInfo("illegal argument", "product_price_id should be at least 3 part");
      return "";
    } else {
      for (int i = 0; i <= 2; i++) {
        product_id.append(productArray[i]).append(split_flag);
      }
      return product_id.toString();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 is the one passed to checkPermissions from the toolbar icon.
    if (requestCode == 1
        && resultCode == RESULT_OK) {
      this.startActivity(new Intent(this, OasisSdkCaptureActivity.class));
      handler.sendEmptyMessage(102);
    }
    // Result 1001 is passed on unchanged to whoever started this screen.
    if(requestCode == 1001){
      setResult(resultCode,data);
    }
  }

  /**
   * Checks run in order: a selection must exist, the user must have a server and role, and
   * chargeable must be 0 (1 and other values show different notices). Only then is any open
   * channel dialog cancelled and the order screen started with the selection.
   */
  public void onClickToPay(View view) {
    if (this.selectedPayInfo == null) {
      SdkUtils.showToast(this, this.getResources().getString(SdkUtils.getResourceId("string", "oasisgames_sdk_pay_notice_null")));
    } else if (SessionState.currentUser == null || TextUtils.isEmpty(SessionState.currentUser.serverID) || TextUtils.isEmpty(SessionState.currentUser.roleID)) {
      SdkUtils.showToast(this, this.getResources().getString(SdkUtils.getResourceId("string", "oasisgames_sdk_menu_notice_relogin")));
    } else if (SessionState.currentUser != null && SessionState.currentUser.chargeable != 0) {
      SdkUtils.showNotice(
          this.getApplicationContext(),
          SessionState.currentUser.chargeable == 1 ? "oasisgames_sdk_login_notice_11" : "oasisgames_sdk_login_notice_12");
    } else {
      if(channelDialog != null){
        channelDialog.cancel();
      }
      Intent intent = new Intent();
      intent.setClass(this, OasisSdkPayOrder.class);
      intent.putExtra("payInfo",selectedPayInfo);
      startActivity(intent);
    }
  }

}

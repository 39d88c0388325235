/*
 * Runs the SDK's pay flows end to end under Robolectric against a local OasisServer. The game
 * calls PayOrder on DevelopActivity's platform manager, and the shop lists pay ways. A chosen way
 * starts an order screen, which starts a pay-way screen whose result is handed back by hand.
 * Helpers build each activity from the intent its predecessor started for result, poll with await
 * until asynchronous loading lands, and bind RecyclerView rows themselves to read or click them.
 * Outcomes are checked three ways: the game's callbacks logged under the DevelopActivity tag, the
 * orders and requests the server recorded, and the SDK's pending-callback cache.
 */
package api.pwrd.sdk.oasis;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.OASISPlatformInterfaceForPayment;
import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.activity.GooglePlayBillingActivity;
import com.lannorio.sdk.activity.OasisSdkCaptureActivity;
import com.lannorio.sdk.activity.OasisSdkPayActivity;
import com.lannorio.sdk.activity.OasisSdkPayBoacompraActivity;
import com.lannorio.sdk.activity.OasisSdkPayGameShopActivity;
import com.lannorio.sdk.activity.OasisSdkPayHistoryActivity;
import com.lannorio.sdk.activity.OasisSdkPayOrder;
import com.lannorio.sdk.activity.OasisSdkPayVTCActivity;
import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.entity.PayInfoList;
import com.lannorio.sdk.base.entity.UserInfo;
import com.lannorio.sdk.base.list.PropProductAdapter;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.SessionState;
import com.lannorio.sdk.pay.googleplay.utils.GooglePlayPayHelper;
import com.lannorio.sdk.base.utils.SdkHelperTest;
import com.lannorio.sdk.server.OasisServer;
import com.lannorio.sdk.server.ThirdPartyCheckout;
import com.vtcpay.lib.home.VTCPay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import api.pwrd.develop.DevelopActivity;

import static api.pwrd.sdk.oasis.OasisStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's purchase and the SDK's pay screens, from DevelopActivity with SDK type 8 and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OasisPayTest {
    /**
     * Started fresh for every test on a free port; orderErrorsReachTheGameAsFailures replaces it
     * mid-test, so tearDown always stops whichever one is current.
     */
    private OasisServer server;
    /**
     * The game side; its pay callbacks end up in the log that engine() reads.
     */
    private DevelopActivity activity;
    /**
     * Kept so shopShowsOnlyTheProductAskedFor can deliver a new intent to the shop that payOrder
     * opened most recently.
     */
    private ActivityController<OasisSdkPayGameShopActivity> shopController;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so the address must come from url() and is
        // never fixed.
        server = OasisServer.start(0);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The SDK takes its server address from the application's manifest metadata, so the
        // address is written before any activity is built; the reload test rewrites the same
        // bundle later.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString("OASIS_SERVER_URL", server.url());
        activity = Robolectric.buildActivity(DevelopActivity.class).setup().get();
        // DevelopActivity starts an activity for result while it is set up. Answering it with
        // RESULT_OK moves the test past that step, and idling the main looper runs whatever the
        // answer posted.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Pay flows read the signed-in user from this static field; orders are created for u1, and
        // history lists u1's orders.
        SessionState.currentUser = user("u1");
    }

    @After
    public void tearDown() {
        // These paid flags and the payment interface are static and set by single tests, so they
        // are cleared here to stop one test's purchase from succeeding in the next.
        BillingClient.setPaid("ff.gem.60.usd", false);
        ThirdPartyCheckout.setPaid("mob_boacompra", false);
        VTCPay.setPaid(false);
        SessionState.paymentInterface = null;
        OASISPlatform.destroy(activity);
        server.stop();
    }

    /**
     * Only uid varies between users (role r1, server s1 are fixed), so a test can switch to a user
     * with no server data, as the history test does with u2.
     */
    private static UserInfo user(String uid) {
        UserInfo user = new UserInfo();
        user.uid = uid;
        user.roleID = "r1";
        user.serverID = "s1";
        return user;
    }

    /**
     * Joins every message logged under the DevelopActivity tag, one per line; the game's results
     * show up there as PayFailed, PaySuccess or PayCanceled. Every message ends with a newline, so
     * split on a word never has an empty trailing piece dropped, and its length minus one counts
     * the occurrences.
     */
    private String engine() {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DevelopActivity")) {
            messages.append(item.msg).append('\n');
        }
        return messages.toString();
    }

    /** The game's PayOrder: the shop it opens, with its pay ways loaded. */
    private OasisSdkPayGameShopActivity payOrder(String product) throws Exception {
        // The price is passed in cents: 499 reaches the shop as revenue "4.99". The coins extra
        // "60" is taken from totalDiamonds in the JSON argument, and the shop is started with
        // request code 1001.
        activity.getPlatformManager().PayOrder(1, "G-1001", product, "60 gems", 499, 1, "item", "{\"totalDiamonds\":60}",
                "S1", "s1", "Ann", "4");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertEquals("4.99", started.intent.getStringExtra("revenue"));
        assertEquals("60", started.intent.getStringExtra("coins"));
        // The shop is built from the exact intent the game started, and its controller is kept for
        // later newIntent calls.
        shopController = Robolectric.buildActivity(OasisSdkPayGameShopActivity.class, started.intent).setup();
        final OasisSdkPayGameShopActivity shop = shopController.get();
        // Pay ways load asynchronously. The wait ends when the pay-way list has an adapter, or
        // when the shop gave up and finished, as it does for a product it does not know.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shop.isFinishing() || channels(shop).getAdapter() != null;
            }
        });
        return shop;
    }

    private static RecyclerView channels(Activity shop) {
        return (RecyclerView) shop.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_channel_list);
    }

    /** The rows of a list, each bound to a view: its text, or it clicked when it starts with choice. */
    private static String rows(RecyclerView list, String choice) {
        StringBuilder texts = new StringBuilder();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound directly instead of laid out, so every item is
            // rendered whatever the screen height. Binding also sets the row's click listener
            // before performClick. The item view must be a TextView, e.g. "mob_google  4.99 USD".
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            String text = ((TextView) holder.itemView).getText().toString();
            texts.append(text).append('\n');
            // A null choice only reads. A prefix clicks every row that starts with it, so a short
            // prefix such as "60" would also click a row "60 + 6".
            if (choice != null && text.startsWith(choice)) {
                holder.itemView.performClick();
            }
        }
        return texts.toString();
    }

    /** Chooses the pay way in the shop: the order screen it opens, with the pay-way screen the order opens. */
    private OasisSdkPayOrder choose(OasisSdkPayGameShopActivity shop, String payWay) throws Exception {
        // Clicking a pay way must finish the shop and start the order screen for result; that
        // started intent is then used to build the real order activity.
        rows(channels(shop), payWay);
        assertTrue(shop.isFinishing());
        return order(shadowOf(shop).getNextStartedActivityForResult().intent);
    }

    private OasisSdkPayOrder order(Intent intent) throws Exception {
        final OasisSdkPayOrder order = Robolectric.buildActivity(OasisSdkPayOrder.class, intent).setup().get();
        // Ends when the order finished on its own, which is the order-error path, or has started a
        // pay-way screen. peek leaves that start queued so payScreen can take it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return order.isFinishing() || shadowOf(order).peekNextStartedActivityForResult() != null;
            }
        });
        return order;
    }

    /** Runs the pay-way screen the order started until it finishes (or backs out) and hands its result back. */
    private Activity payScreen(OasisSdkPayOrder order, Class<? extends Activity> screen, boolean back) throws Exception {
        // The order starts every pay-way screen with request code 1000; the intent's text becomes
        // the failure message if it does not.
        ShadowActivity.IntentForResult started = shadowOf(order).getNextStartedActivityForResult();
        assertEquals(started.intent.toString(), 1000, started.requestCode);
        final Activity pay = Robolectric.buildActivity(screen, started.intent).setup().get();
        // back simulates the user leaving the pay-way screen, which the game receives as
        // PayCanceled.
        if (back) {
            pay.onBackPressed();
        }
        await(new Callable<Boolean>() {
            public Boolean call() {
                return pay.isFinishing();
            }
        });
        // Robolectric does not pass results between activities by itself, so the pay screen's
        // result code and intent go to the order by hand; the order must then finish, passing the
        // outcome on to the game.
        shadowOf(order).receiveResult(started.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertTrue(order.isFinishing());
        return pay;
    }

    private Map<String, String> lastOrder() {
        // The last entry of server.orders(), the most recently created order; it throws if no
        // order exists yet.
        return server.orders().get(server.orders().size() - 1);
    }

    @Test
    public void purchaseFailsUnpaidAndSucceedsOncePaidAndConfirmed() throws Exception {
        OasisSdkPayGameShopActivity shop = payOrder("ff.gem.60");
        // A null choice reads the rows without clicking any.
        String rows = rows(channels(shop), null);
        // Rows read "pay way  price currency"; for the US, Google Play comes before card.
        assertTrue(rows, rows.startsWith("mob_google  4.99 USD\nmob_card  4.99 USD"));
        assertEquals("60", ((TextView) shop.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_channel_list_description)).getText().toString());
        // Billing is not paid yet, so the Google Play screen ends without a purchase; the game
        // gets PayFailed while the server keeps the order as created.
        payScreen(choose(shop, "mob_google"), GooglePlayBillingActivity.class, false);
        assertTrue(engine(), engine().contains("PayFailed"));
        // ext carries the game's own order id from PayOrder, and the product id is the server's US
        // Google product for the game's ff.gem.60.
        assertEquals("G-1001", lastOrder().get("ext"));
        assertEquals("us_google_gem60", lastOrder().get("product_id"));
        assertEquals("u1", lastOrder().get("uid"));
        assertEquals("created", lastOrder().get("status"));

        // Second round with the product paid: a new order succeeds, the server marks it paid, its
        // /pay/callback carries a purchase token, and nothing remains in the pending-callback
        // cache.
        BillingClient.setPaid("ff.gem.60.usd", true);
        payScreen(choose(payOrder("ff.gem.60"), "mob_google"), GooglePlayBillingActivity.class, false);
        assertTrue(engine(), engine().contains("PaySuccess"));
        assertEquals("paid", lastOrder().get("status"));
        assertTrue(server.received("/pay/callback").get(0).get("purchasetoken").length() > 10);
        assertTrue(SdkUtils.getPendingCallbacks().isEmpty());
    }

    @Test
    public void backingOutCancelsAndAnotherCountryHasItsOwnPayWays() throws Exception {
        // Backing out of the card screen reports only a cancel, never a failure.
        payScreen(choose(payOrder("ff.gem.60"), "mob_card"), com.lannorio.sdk.activity.OasisSdkPayCommonActivity.class, true);
        assertTrue(engine(), engine().contains("PayCanceled"));
        assertFalse(engine().contains("PayFailed"));

        OasisSdkPayGameShopActivity shop = payOrder("ff.gem.60");
        // The second header icon opens the country dialog. Clicking BR and idling makes the shop
        // reload for Brazil, where boacompra at 24.90 BRL is the only pay way.
        shop.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_common_head_function_icon2).performClick();
        RecyclerView countries = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_chagelocale_list);
        assertEquals("US\nBR\nVN\n", rows(countries, "BR"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mob_boacompra  24.90 BRL\n", rows(channels(shop), null));
        ThirdPartyCheckout.setPaid("mob_boacompra", true);
        Activity pay = payScreen(choose(shop, "mob_boacompra"), OasisSdkPayBoacompraActivity.class, false);
        // The pay way's config from the server reaches the checkout screen as the payConfig extra.
        assertEquals("{\"checkout\":\"boacompra\"}", pay.getIntent().getStringExtra("payConfig"));
        assertTrue(engine(), engine().contains("PaySuccess"));
        assertEquals("paid", lastOrder().get("status"));

        shop = payOrder("ff.gem.60");
        // Backing out of the shop itself also reports a cancel; with the card cancel earlier, the
        // log now holds two, so splitting yields three pieces.
        shop.onBackPressed();
        assertTrue(engine().split("PayCanceled").length == 3);

        // This order opens directly from a product id. Its extend value comes from the game
        // through getExtendValue; the interface keeps the callback so the test can answer after
        // the user has left.
        PayInfoDetail offer = new PayInfoDetail();
        offer.id = "us_google_gem60";
        final OasisCallback[] ext = new OasisCallback[1];
        SessionState.paymentInterface = new OASISPlatformInterfaceForPayment() {
            public void decideProductsVisibility(Map<String, Boolean> productIds, OasisCallback cb) {
            }

            public void getExtendValue(String payWay, String productId, String priceProductId, String packageType, OasisCallback cb) {
                ext[0] = cb;
            }
        };
        final OasisSdkPayOrder leaving = Robolectric.buildActivity(OasisSdkPayOrder.class,
                new Intent(activity, OasisSdkPayOrder.class).putExtra("payInfo", offer)).setup().get();
        // A full back press, down then up; it must finish the order before the game has answered.
        leaving.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        leaving.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(leaving.isFinishing());
        // The late answer still creates the order on the server, the third in this test after the
        // card and boacompra orders.
        ext[0].success("G-1004");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.orders().size() == 3;
            }
        });
        // Gives any late reaction to the answer time to post, then runs it, to show no pay screen
        // opens for an order the user left; the log gains exactly one more cancel, three in all.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(leaving).getNextStartedActivityForResult());
        assertEquals(4, engine().split("PayCanceled").length);
    }

    @Test
    public void shopShowsOnlyTheProductAskedFor() throws Exception {
        // ff.gem.300 has one pay way, Google at 19.99 USD.
        OasisSdkPayGameShopActivity shop = payOrder("ff.gem.300");
        assertEquals("mob_google  19.99 USD\n", rows(channels(shop), null));
        Intent next = new Intent(activity, OasisSdkPayGameShopActivity.class).putExtra("inAppProductID", "ff.pack.starter");
        // The same shop receives a new product id through newIntent; after the idle it lists only
        // the starter pack at 0.99 USD.
        shopController.newIntent(next);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mob_google  0.99 USD\n", rows(channels(shop), null));

        // The shop does not know gem60, so it finishes right away and the game gets PayFailed.
        shop = payOrder("gem60");
        assertTrue(shop.isFinishing());
        assertTrue(engine(), engine().contains("PayFailed"));
    }

    /**
     * Idles so the posted toast shows, then expects the notice text followed by " ErrorCode:" and
     * the code, e.g. "... ErrorCode:1004".
     */
    private void orderError(int code) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(com.wanmei.ff.R.string.oasisgames_sdk_pay_notice3) + " ErrorCode:" + code, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderErrorsReachTheGameAsFailures() throws Exception {
        OasisSdkPayGameShopActivity shop = payOrder("ff.gem.60");
        // With the server down, creating the order fails; the order finishes on its own and shows
        // code 1004.
        server.stop();
        OasisSdkPayOrder order = choose(shop, "mob_google");
        assertTrue(order.isFinishing());
        orderError(1004);
        assertTrue(engine(), engine().contains("PayFailed"));
        // Reassigning the field lets tearDown stop this new server.
        server = OasisServer.start(0);

        PayInfoDetail offer = new PayInfoDetail();
        offer.id = "us_google_gem60";
        Intent intent = new Intent(activity, OasisSdkPayOrder.class).putExtra("payInfo", offer);
        // The game refuses the extend value, which gives code 1003.
        SessionState.paymentInterface = new OASISPlatformInterfaceForPayment() {
            public void decideProductsVisibility(Map<String, Boolean> productIds, OasisCallback cb) {
            }

            public void getExtendValue(String payWay, String productId, String priceProductId, String packageType, OasisCallback cb) {
                cb.error("no order number");
            }
        };
        order(intent);
        orderError(1003);
        SessionState.paymentInterface = null;
        // No payInfo extra and no payment interface give 1002; after the platform interface is
        // cleared too, even a valid payInfo gives 1001.
        order(new Intent(activity, OasisSdkPayOrder.class).putExtra("other", 1));
        orderError(1002);
        SessionState.platformInterface = null;
        order(intent);
        orderError(1001);
        // Three of the four order errors reach the game as PayFailed.
        assertEquals(3, engine().split("PayFailed").length - 1);
    }

    @Test
    public void historyLoadsPageAfterPageUntilTheLast() throws Exception {
        // Posts 23 orders for u1 with ext G0 to G22, so the history needs pages of 10, 10 and 3.
        for (int i = 0; i < 23; i++) {
            SdkHelperTest.post(server, "/pay/order", "uid=u1&product_id=us_google_gem60&ext=G" + i);
        }
        final OasisSdkPayHistoryActivity screen = Robolectric.buildActivity(OasisSdkPayHistoryActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_history_list);
        // For 10, 20 and 23 rows in turn: wait until that many have loaded, lay the list out and
        // ask for its last row. Three /pay/history requests below show that reaching the last row
        // loads the next page.
        for (final int rows : new int[]{10, 20, 23}) {
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter() != null && list.getAdapter().getCount() >= rows;
                }
            });
            list.measure(480, 800);
            list.layout(0, 0, 480, 800);
            list.getAdapter().getView(rows - 1, null, list);
        }
        // After the short last page, waits and idles to show that no fourth page is requested.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.received("/pay/history").size());
        assertEquals(23, list.getAdapter().getCount());
        // Newest first: the top row is order 22, the last created, shown as "orderId  60 gems
        // 4.99 USD".
        String newest = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        assertTrue(newest, newest.startsWith(server.orders().get(22).get("orderId") + "  60 gems  4.99 USD"));

        // u2 has no orders, so the list stays empty and its empty view shows.
        SessionState.currentUser = user("u2");
        final OasisSdkPayHistoryActivity empty = Robolectric.buildActivity(OasisSdkPayHistoryActivity.class).setup().get();
        final ListView none = (ListView) empty.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_history_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return none.getAdapter() != null;
            }
        });
        assertEquals(0, none.getAdapter().getCount());
        assertEquals(View.VISIBLE, none.getEmptyView().getVisibility());
    }

    @Test
    public void vtcPayKeepsThePaidCallbackUntilTheServerTookIt() throws Exception {
        PayInfoDetail offer = new PayInfoDetail();
        offer.id = "vn_vtc_gem60";
        offer.pay_way = "mob_vtcpay";
        offer.amount = "110000";
        Intent intent = new Intent(activity, OasisSdkPayOrder.class).putExtra("payInfo", offer);
        // The VTC order for 110000 is not paid, so the game gets PayFailed.
        payScreen(order(intent), OasisSdkPayVTCActivity.class, false);
        assertTrue(engine(), engine().contains("PayFailed"));

        // Paid, but for 100000: no success and a second PayFailed, while this order's callback is
        // kept in the pending cache under its order id.
        VTCPay.setPaid(true);
        offer.amount = "100000";
        payScreen(order(new Intent(activity, OasisSdkPayOrder.class).putExtra("payInfo", offer)), OasisSdkPayVTCActivity.class, false);
        assertFalse(engine().contains("PaySuccess"));
        assertEquals(2, engine().split("PayFailed").length - 1);
        final String refused = server.orders().get(1).get("orderId");
        assertTrue(SdkUtils.getPendingCallbacks().containsKey(refused));

        // Back to 110000 while still paid, the third order succeeds; its callback, the second the
        // server received, carries an order code starting with VTC.
        offer.amount = "110000";
        payScreen(order(intent), OasisSdkPayVTCActivity.class, false);
        assertTrue(engine(), engine().contains("PaySuccess"));
        assertEquals("paid", lastOrder().get("status"));
        assertTrue(server.received("/pay/callback").get(1).get("ordercode").startsWith("VTC"));

        final String unpaid = server.orders().get(0).get("orderId");
        // Caches a paid callback for the first, never-paid order and runs the retry task. The wait
        // ends when that order is paid and only the refused one remains pending.
        SdkUtils.cachePendingCallback(unpaid, "oasorderid=" + unpaid + "&orderstatus=1&amount=110000");
        GooglePlayPayHelper.pendingTask.run();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "paid".equals(server.orders().get(0).get("status")) && SdkUtils.getPendingCallbacks().keySet().toString().equals("[" + refused + "]");
            }
        });
        // The refused order stays created on the server even though its callback is still kept.
        assertEquals("created", server.orders().get(1).get("status"));
    }

    /** The top-up centre, loaded: its pager laid out. */
    private OasisSdkPayActivity centre() throws Exception {
        // Pay info arrives asynchronously, and the pager view may not exist until then, so both
        // are checked.
        final OasisSdkPayActivity centre = Robolectric.buildActivity(OasisSdkPayActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return centre.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_list_pager) != null && pager(centre).getAdapter() != null;
            }
        });
        return centre;
    }

    private static ViewPager pager(Activity centre) {
        ViewPager pager = (ViewPager) centre.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_list_pager);
        // ViewPager adds its page views only during measure and layout, so page() finds no grid
        // before this runs; exact 480x800 specs give the pages a size.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        return pager;
    }

    /** The list of that id on the pager's page of coins (or of packs). */
    private static RecyclerView page(Activity centre, boolean packs, int id) {
        ViewPager pager = pager(centre);
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView grid = (RecyclerView) pager.getChildAt(i).findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_pager_recyclerview);
            // The packs page is the one whose grid adapter is a PropProductAdapter; any other page
            // counts as coins. Returns null when no page matches, e.g. a country without packs
            // asked for its packs.
            if (grid.getAdapter() instanceof PropProductAdapter == packs) {
                return (RecyclerView) pager.getChildAt(i).findViewById(id);
            }
        }
        return null;
    }

    private PayInfoDetail ordered(Activity from) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Every purchase path ends by starting the order screen, carrying the chosen offer as its
        // payInfo extra.
        assertEquals(OasisSdkPayOrder.class.getName(), started.intent.getComponent().getClassName());
        return (PayInfoDetail) started.intent.getSerializableExtra("payInfo");
    }

    @Test
    public void topUpCentreListsCoinsAndPacksAndOrdersTheChosenChannel() throws Exception {
        OasisSdkPayActivity centre = centre();
        TabLayout tabs = (TabLayout) centre.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_list_func_tab);
        assertEquals(2, pager(centre).getAdapter().getCount());
        assertEquals("COINS", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(com.wanmei.ff.R.id.oasisgames_sdk_tab_name)).getText().toString());
        assertEquals("PACKS", pager(centre).getAdapter().getPageTitle(1).toString().toUpperCase());
        assertEquals("Starter pack  0.99 USD\n", rows(page(centre, true, com.wanmei.ff.R.id.oasisgames_sdk_pay_pager_recyclerview), null));
        RecyclerView coins = page(centre, false, com.wanmei.ff.R.id.oasisgames_sdk_pay_pager_recyclerview);
        // Coin rows read "amount [+ bonus]  price". Clicking 60 opens a dialog of its pay ways,
        // and picking card there orders the card product.
        assertEquals("60  4.99 USD\n300 + 30  19.99 USD\n", rows(coins, "60 "));
        RecyclerView channels = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_channel_list);
        assertEquals("mob_google  4.99 USD\nmob_card  4.99 USD\n", rows(channels, "mob_card"));
        assertEquals("us_card_gem60", ordered(centre).id);
        // 300 has only Google, so clicking it orders at once without a dialog.
        rows(coins, "300");
        assertEquals("us_google_gem300", ordered(centre).id);
    }

    @Test
    public void topUpCentreSortsManyCountriesOfTheSameSort() throws Exception {
        // 32 countries, most with the default sort 0: a sort that never answers "equal" throws on them.
        String sorts = "02002211020010010000002000000001";
        // A LinkedHashMap keeps insertion order, which is the order expected within each run of
        // equal sorts.
        Map<String, PayInfoList> countries = new java.util.LinkedHashMap<>();
        for (int i = 0; i < sorts.length(); i++) {
            PayInfoList country = new PayInfoList();
            country.country_code2 = i == 0 ? "US" : "C" + i;
            // Each digit becomes that country's sort: C1 gets 2, C6 gets 1, US gets 0.
            country.sort = sorts.charAt(i) - '0';
            countries.put(country.country_code2, country);
        }
        SessionState.payInfoMap = countries;
        OasisSdkPayActivity centre = Robolectric.buildActivity(OasisSdkPayActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        centre.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_common_head_function_icon2).performClick();
        String rows = rows((RecyclerView) ShadowDialog.getLatestDialog().findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_chagelocale_list), null);
        // Ascending by sort with ties kept in insertion order: all sort-0 countries from US to C30
        // first, then sort 1 (C6, C7, C12, C15, C31), then sort 2 (C1, C4, C5, C9, C22).
        assertTrue(rows, rows.startsWith("US\nC2\nC3\nC8\n") && rows.endsWith("C30\nC6\nC7\nC12\nC15\nC31\nC1\nC4\nC5\nC9\nC22\n"));
    }

    @Test
    public void topUpCentreOffersAReloadWhenThePayInfoDidNotCome() throws Exception {
        android.os.Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // A server with no pay info at all (an empty map).
        com.sun.net.httpserver.HttpServer none = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with an ok status and an empty val, so pay info loads with no
        // countries.
        none.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
                byte[] body = "{\"status\":\"ok\",\"val\":{}}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        none.start();
        // Set before the centre is built, so its first load goes to the empty server.
        meta.putString("OASIS_SERVER_URL", "http://127.0.0.1:" + none.getAddress().getPort());
        final OasisSdkPayActivity centre = Robolectric.buildActivity(OasisSdkPayActivity.class).setup().get();
        final View reload = centre.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_reloadlv);
        // Pay info with no countries shows the reload view.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return reload.getVisibility() == View.VISIBLE;
            }
        });
        none.stop(0);
        // The real server is restored before reload is clicked, so the second load builds the
        // pager with two pages.
        meta.putString("OASIS_SERVER_URL", server.url());
        centre.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_reload).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return centre.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_list_pager) != null;
            }
        });
        assertEquals(2, pager(centre).getAdapter().getCount());
    }

    /**
     * Clicks an offer on the coins page and expects this toast instead of an order.
     */
    private void toast(Activity centre, String offer, int notice) {
        rows(page(centre, false, com.wanmei.ff.R.id.oasisgames_sdk_pay_pager_recyclerview), offer);
        assertEquals(centre.getString(notice), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(centre).getNextStartedActivityForResult());
    }

    @Test
    public void channelStripSwitchesTheGridAndPayingIsCheckedFirst() throws Exception {
        // Display type 1 puts a pay-way strip above the grid instead of the dialog.
        SessionState.controlInfo.setCharge_display_type("1");
        OasisSdkPayActivity centre = centre();
        // Paying with nothing chosen only shows the notice_null toast.
        centre.onClickToPay(null);
        assertEquals(centre.getString(com.wanmei.ff.R.string.oasisgames_sdk_pay_notice_null), ShadowToast.getTextOfLatestToast());
        RecyclerView strip = page(centre, false, com.wanmei.ff.R.id.oasisgames_sdk_pay_pager_recyclerview_channel);
        assertEquals(View.VISIBLE, ((View) strip.getParent()).getVisibility());
        // Choosing card in the strip refills the grid with the card offers, 60 + 6 at 4.99 USD.
        assertEquals("mob_google  4.99 USD\nmob_card  4.99 USD\n", rows(strip, "mob_card"));
        assertEquals("60 + 6  4.99 USD\n", rows(page(centre, false, com.wanmei.ff.R.id.oasisgames_sdk_pay_pager_recyclerview), null));
        // Checks before ordering: an empty role id asks for a new login; chargeable 1 and 3 each
        // show their own notice; only 0 lets the order through.
        SessionState.currentUser.roleID = "";
        toast(centre, "60", com.wanmei.ff.R.string.oasisgames_sdk_menu_notice_relogin);
        SessionState.currentUser.roleID = "r1";
        SessionState.currentUser.chargeable = 1;
        toast(centre, "60", com.wanmei.ff.R.string.oasisgames_sdk_login_notice_11);
        SessionState.currentUser.chargeable = 3;
        toast(centre, "60", com.wanmei.ff.R.string.oasisgames_sdk_login_notice_12);
        SessionState.currentUser.chargeable = 0;
        rows(page(centre, false, com.wanmei.ff.R.id.oasisgames_sdk_pay_pager_recyclerview), "60");
        assertEquals("us_card_gem60", ordered(centre).id);
    }

    @Test
    public void countryDialogAndScanEntryAfterTheCameraGrant() throws Exception {
        // A charge condition of 1 together with a camera lets the scan entry, menu item 1, work.
        SessionState.controlInfo.setPc_charge_condition("1");
        shadowOf(activity.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        OasisSdkPayActivity centre = centre();
        centre.findViewById(com.wanmei.ff.R.id.oasisgames_sdk_common_head_function_icon2).performClick();
        RecyclerView countries = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(com.wanmei.ff.R.id.oasisgames_sdk_pay_chagelocale_list);
        assertEquals("US\nBR\nVN\n", rows(countries, "BR"));
        // Brazil has no packs, so the pager has one page.
        assertEquals(1, pager(centre).getAdapter().getCount());
        assertEquals("60  24.90 BRL\n", rows(page(centre, false, com.wanmei.ff.R.id.oasisgames_sdk_pay_pager_recyclerview), null));

        // Menu item 1 first asks for the CAMERA permission through an activity started for result.
        // Granting it starts the capture screen and sets the pay guide flag.
        assertTrue(shadowOf(centre).clickMenuItem(1));
        ShadowActivity.IntentForResult ask = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals("android.permission.CAMERA", ask.intent.getStringArrayExtra("permissions")[0]);
        shadowOf(centre).receiveResult(ask.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(centre).getNextStartedActivity();
        assertEquals(OasisSdkCaptureActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals(true, SdkUtils.getValue("OASIS_GUIDE_PAY_COUNT_FLAG", false));
        // The capture screen starts the system camera with ACTION_IMAGE_CAPTURE and finishes once
        // it gets the result.
        OasisSdkCaptureActivity camera = Robolectric.buildActivity(OasisSdkCaptureActivity.class, capture).setup().get();
        ShadowActivity.IntentForResult shot = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
    }
}

/*
 * Sends every request through send. It reads the server address on the calling thread, runs the
 * HTTP call on one background thread so requests go out one at a time in call order, reads the
 * JSON envelope and posts success, fail or exception to the main looper. Typed loaders such as
 * getPayInfo and getPayHistory turn val into entity objects with fill and details, and may store
 * them in SessionState. userParams adds the current user's identity to payment requests.
 */
package com.lannorio.sdk.base.service;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.sdk.callback.RequestCallback;
import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.entity.ControlInfo;
import com.lannorio.sdk.base.entity.PayHistoryList;
import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.entity.PayInfoList;
import com.lannorio.sdk.base.entity.PayWays;
import com.lannorio.sdk.base.entity.UserInfo;
import com.lannorio.sdk.base.json.JsonBinder;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.SessionState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's client of its server. The server's address is the application meta-data
 * OASIS_SERVER_URL. Requests are form posts (GET when there are no parameters); the server
 * answers {"status":"ok"|"fail","code":...,"msg":...,"val":...}. Callbacks come on the main
 * thread.
 */
public class ApiService {
	private static final String TAG = "ApiService";

	private static ApiService instance;

	/**
	 * There is one thread, so a slow request delays all later ones, and answers arrive in request
	 * order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized ApiService getInstance() {
		if (instance == null) {
			instance = new ApiService();
		}
		return instance;
	}

	/** The server's address, e.g. http://127.0.0.1:8780. */
	public String getServerUrl() {
		// Any failure, including absent meta-data, gives null; send then calls "null" plus the
		// path, which is not a valid URL, so the callback gets exception.
		try {
			return SdkUtils.appContext.getPackageManager().getApplicationInfo(SdkUtils.appContext.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("OASIS_SERVER_URL");
		} catch (Exception e) {
			return null;
		}
	}

	/** Loads the control info into SessionState.controlInfo. */
	public void loadControlInfo() {
		send("/control", null, new RequestCallback() {
			@Override
			public void success(Object data, String code, String msg) {
				try {
					ControlInfo info = new ControlInfo();
					// data is the envelope's val; String.valueOf turns a JSONObject back into its
					// JSON text for JsonBinder.
					JsonBinder.getInstance().fromJson(String.valueOf(data), info);
					SessionState.controlInfo = info;
					// Set only after the control info is parsed; a fail or exception leaves the
					// SDK uninitialised and only logs.
					SdkUtils.setInitialized(true);
				} catch (Exception e) {
					exception(e);
				}
			}

			@Override
			public void fail(String code, String msg) {
				Log.e(TAG, "no control info: " + msg);
			}

			@Override
			public void exception(Exception e) {
				Log.e(TAG, "no control info: " + e);
			}
		});
	}

	/** Sends events, a JSON array of EventReporter's events. */
	public void sendEvents(String events, RequestCallback callback) {
		// events must already be the text of a JSON array; it goes as one form field.
		send("/events", params("events", events), callback);
	}

	public void request(String requestStr, RequestCallback callback) {
		send("/request", params("data", requestStr), callback);
	}

	public void validateToken(String accountData, String serverArea, final OasisCallback callback) {
		Map<String, String> params = params("account_data", accountData);
		params.put("server_area", serverArea);
		send("/token/validate", params, answerTo(callback));
	}

	/** Hands a request's answer to an OasisCallback: the value on success, the message otherwise. */
	private static RequestCallback answerTo(final OasisCallback callback) {
		// The server's code is dropped: the callback sees only the value or a message, and an
		// exception becomes its text.
		return new RequestCallback() {
			@Override
			public void success(Object data, String code, String msg) {
				callback.success(data);
			}

			@Override
			public void fail(String code, String msg) {
				callback.error(msg);
			}

			@Override
			public void exception(Exception e) {
				callback.error(String.valueOf(e));
			}
		};
	}

	private static Map<String, String> params(String key, String value) {
		// LinkedHashMap keeps the order in which fields are added, which is the order they appear
		// in the form body.
		Map<String, String> params = new LinkedHashMap<>();
		params.put(key, value);
		return params;
	}

	private void send(final String path, final Map<String, String> params, final RequestCallback callback) {
		final String server = getServerUrl();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Runnable answer;
				try {
					// Any error here (a bad URL, I/O, an HTTP error status making getInputStream
					// throw, or a body that is not JSON) ends in callback.exception.
					final JSONObject json = new JSONObject(call(server + path, params));
					final String code = json.optString("code");
					final String msg = json.optString("msg");
					// Only status "ok" is success, and its value is val or null when val is
					// absent; any other or missing status is fail with the envelope's code and
					// msg.
					answer = "ok".equals(json.optString("status")) ? new Runnable() {
						@Override
						public void run() {
							callback.success(json.opt("val"), code, msg);
						}
					} : new Runnable() {
						@Override
						public void run() {
							callback.fail(code, msg);
						}
					};
				} catch (final Exception e) {
					Log.e(TAG, path + " failed: " + e);
					answer = new Runnable() {
						@Override
						public void run() {
							callback.exception(e);
						}
					};
				}
				// Every outcome, exceptions too, is delivered on the main thread, so callbacks may
				// touch views.
				new Handler(Looper.getMainLooper()).post(answer);
			}
		});
	}

	private static String call(String url, Map<String, String> params) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		// Without params the request stays a GET with no body.
		if (params != null) {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// E.g. {uid:7, page:1} gives "uid=7&page=1"; keys and values are URL-encoded in
				// UTF-8, and a null value is sent as empty.
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
			byte[] form = body.toString().getBytes("UTF-8");
			connection.setDoOutput(true);
			// Streamed, so that a lost answer is not silently posted again (the server may have taken it).
			connection.setFixedLengthStreamingMode(form.length);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form);
			out.close();
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which stops the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		connection.disconnect();
		return bytes.toString("UTF-8");
	}

	// Payment: pay info, orders, history, pay callbacks; the verification code.

	/** The top-up centre's one-argument request: the pay info. */
	public void request(RequestCallback callback) {
		getPayInfo(callback);
	}

	/** Loads the pay info of every country into SessionState.payInfoMap. */
	public void getPayInfo(final RequestCallback callback) {
		// val is nested as country → payWaysMap → pay way → payInfoDetail → product → list of
		// offers. Any missing level throws and goes to callback.exception, leaving
		// SessionState.payInfoMap as it was.
		send("/pay/info", userParams(), new RequestCallback() {
			@Override
			public void success(Object data, String code, String msg) {
				try {
					Map<String, PayInfoList> countries = new HashMap<>();
					JSONObject json = (JSONObject) data;
					for (Iterator<String> c = json.keys(); c.hasNext(); ) {
						JSONObject country = json.getJSONObject(c.next());
						PayInfoList list = fill(new PayInfoList(), country);
						JSONObject ways = country.getJSONObject("payWaysMap");
						for (Iterator<String> w = ways.keys(); w.hasNext(); ) {
							JSONObject way = ways.getJSONObject(w.next());
							PayWays payWays = fill(new PayWays(), way);
							JSONObject products = way.getJSONObject("payInfoDetail");
							for (Iterator<String> p = products.keys(); p.hasNext(); ) {
								String product = p.next();
								payWays.payInfoDetail.put(product, details(products.getJSONArray(product)));
							}
							// Keyed by the parsed payWays field, not the JSON key; two ways with
							// the same field value keep only the last.
							list.payWaysMap.put(payWays.payWays, payWays);
						}
						// Likewise keyed by country_code2; a country without it is stored under
						// null.
						countries.put(list.country_code2, list);
					}
					// Stored before the callback runs, so the caller can read
					// SessionState.payInfoMap at once.
					SessionState.payInfoMap = countries;
					callback.success(countries, code, msg);
				} catch (Exception e) {
					callback.exception(e);
				}
			}

			@Override
			public void fail(String code, String msg) {
				callback.fail(code, msg);
			}

			@Override
			public void exception(Exception e) {
				callback.exception(e);
			}
		});
	}

	/** Creates the order of an offer with the game's extend value; success gives the order id. */
	public void createOrder(String productId, String ext, RequestCallback callback) {
		// userParams comes first, so the user's uid, role_id and server_id precede product_id and
		// ext in the body.
		Map<String, String> params = userParams();
		params.put("product_id", productId);
		params.put("ext", ext);
		send("/pay/order", params, callback);
	}

	/** One page of the user's orders; success gives a PayHistoryList. */
	public void getPayHistory(int page, int pageSize, final RequestCallback callback) {
		Map<String, String> params = userParams();
		// Page numbers are sent as given; no range check is made here.
		params.put("page", String.valueOf(page));
		params.put("page_size", String.valueOf(pageSize));
		send("/pay/history", params, new RequestCallback() {
			@Override
			public void success(Object data, String code, String msg) {
				try {
					JSONObject json = (JSONObject) data;
					PayHistoryList history = fill(new PayHistoryList(), json);
					// fill skips msg because it is a list, so the orders are parsed separately
					// from the "msg" array.
					history.msg = details(json.getJSONArray("msg"));
					callback.success(history, code, msg);
				} catch (Exception e) {
					callback.exception(e);
				}
			}

			@Override
			public void fail(String code, String msg) {
				callback.fail(code, msg);
			}

			@Override
			public void exception(Exception e) {
				callback.exception(e);
			}
		});
	}

	/** Tells the server a pay way's answer, a query "oasorderid=...&orderstatus=...&...". */
	public void sendPayCallback(String query, final OasisCallback callback) {
		Map<String, String> params = new LinkedHashMap<>();
		// E.g. "oasorderid=7&orderstatus=ok&x" gives oasorderid=7 and orderstatus=ok. Pairs
		// without a key before '=' are dropped, and a repeated key keeps its last value.
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		send("/pay/callback", params, answerTo(callback));
	}

	// The panels' requests.
	/** Sends the feedback form; type 2 is a suggestion. */
	public void sendSuggestion(String email, String content, int type, RequestCallback callback) {
		Map<String, String> params = params("email", email);
		params.put("content", content);
		params.put("type", String.valueOf(type));
		// Without a signed-in user the uid is sent empty.
		params.put("uid", SessionState.currentUser == null ? "" : SessionState.currentUser.uid);
		send("/suggestion", params, callback);
	}

	/** The customer service's question types: val {"question_types":[{"name":...},...]}. */
	public void getQuestionTypes(RequestCallback callback) {
		send("/question/types", null, callback);
	}

	/** Asks the server to send a verification code to the phone (source "mobile") or email. */
	public void requestVerifyCode(int countryCode, String countryNum, String account, String source, RequestCallback callback) {
		Map<String, String> params = params("country_code", String.valueOf(countryCode));
		params.put("country_num", countryNum);
		params.put("account", account);
		params.put("source", source);
		send("/verify/code", params, callback);
	}

	private static Map<String, String> userParams() {
		// Without a user the map is empty and the request carries no identity; null fields of a
		// user are sent as empty values.
		Map<String, String> params = new LinkedHashMap<>();
		UserInfo user = SessionState.currentUser;
		if (user != null) {
			params.put("uid", user.uid);
			params.put("role_id", user.roleID);
			params.put("server_id", user.serverID);
		}
		return params;
	}

	/**
	 * Each array element becomes one PayInfoDetail through fill; an element that is not an object
	 * throws.
	 */
	private static List<PayInfoDetail> details(JSONArray array) throws Exception {
		List<PayInfoDetail> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fill(new PayInfoDetail(), array.getJSONObject(i)));
		}
		return list;
	}

	/** Sets the public String and int fields of obj from the same keys of json. */
	private static <T> T fill(T obj, JSONObject json) throws Exception {
		// getFields lists public fields, inherited ones too. Only int and String fields are set,
		// so maps and lists stay as constructed.
		for (Field field : obj.getClass().getFields()) {
			// An absent key or a JSON null keeps the field's default.
			if (json.has(field.getName()) && !json.isNull(field.getName())) {
				if (field.getType() == int.class) {
					// getInt also accepts a numeric string such as "5"; a value that can't be read
					// as a number throws and fails the whole parse. getString turns a number into
					// its text.
					field.setInt(obj, json.getInt(field.getName()));
				} else if (field.getType() == String.class) {
					field.set(obj, json.getString(field.getName()));
				}
			}
		}
		return obj;
	}

	/** Logs in the user a provider signed in (platform: google, twitter, vk or line); the server answers the user. */
	public void login(String platform, String platformId, String name, String token, String secret, RequestCallback callback) {
		Map<String, String> params = params("platform", platform);
		params.put("platform_id", platformId);
		params.put("name", name);
		params.put("token", token);
		params.put("secret", secret);
		send("/login", params, callback);
	}

	/** Logs in again the user a token was issued to; the server answers the user. */
	public void autoLogin(String uid, String token, RequestCallback callback) {
		Map<String, String> params = params("uid", uid);
		params.put("token", token);
		send("/login/auto", params, callback);
	}
}

/*
 * Static helpers shared by the app's screens: process-wide flags and the shared LoginInfo and
 * SmartCard slots, address builders for the operator server, typed access to one private
 * preferences file, phone and network queries, dialogs, a single progress dialog and notification,
 * and page and event calls that only write to the debug log. The URL builders read their base
 * through MainApplication.mMainContext, so that context must be set before any address is built.
 * Flags change only where callers assign them; init resets just two of them.
 */
package com.lanrovio.slimduet.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.MainApplication;
import com.lanrovio.slimduet.activity.download.DownloadActivity;
import com.lanrovio.slimduet.activity.manager.ManagerActivity;
import com.lanrovio.slimduet.activity.service.ServiceActivity;
import com.lanrovio.slimduet.activity.setup.SetupActivity;
import com.lanrovio.slimduet.utils.duosim.SmartCard;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state, stored settings, dialogs and the operator server's URLs.
 */
public class Utils {
	/**
	 * Used both as the log tag and as the notification channel id.
	 */
	private static final String TAG = "slimduet";
	/**
	 * One id for the one notification, so a new homeKeyNotify replaces the old one and disNotify
	 * removes it.
	 */
	private static final int NOTIFY_ID = 1;

	/**
	 * These statics are shared by every caller in the process and keep their values until assigned
	 * again; init touches only loginInfo and IS_HOMEKEYNOTIFY.
	 */
	public static int CURRENT_FUN_ID = 1;
	public static boolean FOOTANIMATION = false;
	public static boolean IS_BACKFORMAIL = false;
	public static boolean IS_CN = false;
	public static boolean IS_HOMEKEYLISTEN = true;
	public static boolean IS_HOMEKEYNOTIFY = false;
	public static boolean IS_HTTPS = true;
	public static boolean IS_ONLINE = false;
	public static boolean IS_RECHECKNET = true;
	public static boolean NEEDWRITEEMAIL = false;
	public static boolean NEED_APN_DIALOG = false;
	public static boolean STARTFROMSPLASH = true;
	public static String SUBSCRIBER_ID = null;
	public static boolean SWIPEACTIVITY = true;
	public static int SWITCHCARD_METHOD = 0;
	public static String USER_ID = "";
	public static boolean isActivated = false;
	public static LoginInfo loginInfo = new LoginInfo();
	public static HomeKeyListener mHomeKeyListener = null;
	public static SmartCard mSmartCard = null;
	public static boolean onCreateFlag = false;
	public static boolean useSTK = false;
	/**
	 * Sent by DoLogin as the app_id header; useSlimduet sets the same value as this initializer
	 * and ignores its context.
	 */
	private static String APPID = "slimduet";
	/**
	 * At most one progress dialog is held; showProgressBar dismisses the earlier one before making
	 * another.
	 */
	private static ProgressDialog progressDialog;

	public static void useSlimduet(Context context) {
		APPID = "slimduet";
	}

	/**
	 * Resets only the shared login snapshot and the home-key notify flag; every other static flag
	 * keeps its value.
	 */
	public static void init() {
		loginInfo = new LoginInfo();
		IS_HOMEKEYNOTIFY = false;
	}

	public static String getAPPID() {
		return APPID;
	}

	// ------------------------- server URLs -------------------------

	/** The operator server's base address, the resource setting server_url. */
	private static String server() {
		// Every address below starts with this base and adds a path with a leading slash, so a
		// base ending in a slash would give a double slash.
		return MainApplication.mMainContext.getString(R.string.server_url);
	}

	public static String encode(String value) {
		// null becomes "", so a missing value gives an empty parameter rather than the text null;
		// for example "a b&c" becomes "a+b%26c".
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static String getSlimduetNet() {
		return server();
	}

	public static String getImageDomain() {
		return server();
	}

	public static String getH5webView() {
		// Lang returns only zh_CN, zh_TW or en, so it is appended without encoding.
		return server() + "/webapp/region.php?lang=" + GetLanguage.Lang();
	}

	public static String getH5webViewForLogin(String subscriberId) {
		// Joins with & because getH5webView already opens the query with ?lang=.
		return getH5webView() + "&subscriberId=" + encode(subscriberId);
	}

	public static String getAppVersionUrl(int verCode) {
		return server() + "/api/version?os=android&versionCode=" + verCode;
	}

	public static String getLoginUrl() {
		return server() + "/api/login";
	}

	public static String getActivationUrl() {
		return server() + "/api/activation";
	}

	public static String getActivationResultUrl(String msgId, boolean succ) {
		// The result parameter is one of two fixed words, Success or Fail, taken from the boolean.
		return server() + "/api/activation/result?messageId=" + encode(msgId) + "&result=" + (succ ? "Success" : "Fail");
	}

	public static String getOTPVerifyMsisdn() {
		return server() + "/api/otp";
	}

	public static String getCreatWithEmail() {
		return server() + "/api/account";
	}

	public static String getSendEmailUrl() {
		return server() + "/api/email";
	}

	public static String getProductUrlByCountry(String alpha2Code) {
		return server() + "/api/products?alpha2Code=" + encode(alpha2Code);
	}

	public static String getProductUrlByCountryForlogin(String alpha2Code, String subscriberId) {
		// Joins with & after the alpha2Code query of getProductUrlByCountry.
		return getProductUrlByCountry(alpha2Code) + "&subscriberId=" + encode(subscriberId);
	}

	public static String getProductDetailUrl(String productId) {
		return server() + "/api/product?productId=" + encode(productId);
	}

	public static String getProvinceUrl() {
		return server() + "/api/provinces";
	}

	public static String getCardPriceUrl(String simType) {
		return server() + "/api/card/price?simType=" + encode(simType);
	}

	public static String getCreditPaymentUrl(String base64Json) {
		// Base64 text can hold +, / and =, which encode turns into %2B, %2F and %3D, so the server
		// does not read + as a space.
		return server() + "/api/payment?data=" + encode(base64Json);
	}

	/** arrivalDate goes in as given: callers pass it encoded or empty. */
	public static String getPaymentResultUrl(String msisdn, String productId, String status, String txId,
			int otiType, String arrivalDate, String alpha2Code) {
		return server() + "/api/payment/result?msisdn=" + encode(msisdn) + "&productId=" + encode(productId)
				+ "&status=" + encode(status) + "&txId=" + encode(txId) + "&otiType=" + otiType
				+ "&arrivalDate=" + arrivalDate + "&alpha2Code=" + encode(alpha2Code);
	}

	public static String getHttpDownloadResultUrl(String serviceOrder, String status) {
		// status is appended as given, so callers pass a value that needs no escaping.
		return server() + "/api/download/result?serviceOrder=" + encode(serviceOrder) + "&status=" + status;
	}

	public static String getMyNumberUrl(String refreshKey) {
		return server() + "/api/mynumber?refreshKey=" + encode(refreshKey);
	}

	public static String getRetryUrl(String msisdn) {
		return server() + "/api/redownload?msisdn=" + encode(msisdn);
	}

	public static String kycPayment(String kind, String subscriberDataId, String mnoId, String mnoCountry,
			String productId, String productName) {
		return server() + "/webapp/kyc.php?type=" + encode(kind) + "&subscriberDataId=" + encode(subscriberDataId)
				+ "&mnoId=" + encode(mnoId) + "&mnoCountry=" + encode(mnoCountry) + "&productId="
				+ encode(productId) + "&productName=" + encode(productName);
	}

	// ------------------------- stored settings -------------------------

	private static SharedPreferences prefs(Context context) {
		// Every stored setting lives in this one private file; apply writes to disk in the
		// background but updates memory at once, so a read right after a put sees the new value.
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private static String getString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	private static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	private static boolean getBoolean(Context context, String key) {
		// A key never written reads as false.
		return prefs(context).getBoolean(key, false);
	}

	private static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static String getUserToken(Context context) {
		return getString(context, "user_token", "");
	}

	public static void setUserToken(Context context, String token) {
		putString(context, "user_token", token);
	}

	public static String getUserSubscriberId(Context context) {
		// The default is the four-letter text "null", not a null reference, so callers test for
		// that string.
		return getString(context, "subscriber_id", "null");
	}

	public static void setUserSubscriberId(Context context, String subscriberId) {
		putString(context, "subscriber_id", subscriberId);
	}

	/** The saved login answer; "" before the first login. */
	public static String loadLoginInfo(Context context) {
		return getString(context, "login_info", "");
	}

	public static void saveLoginInfo(Context context, String json) {
		putString(context, "login_info", json);
	}

	/** The tab shown last, 1 to 4; 1 before any was shown. */
	public static int getLastTab(Context context) {
		// An int, default 1; gotoTabActivity clamps whatever is stored to 1..4.
		return prefs(context).getInt("last_tab", 1);
	}

	public static void setLastTab(Context context, int tab) {
		prefs(context).edit().putInt("last_tab", tab).apply();
	}

	public static boolean getAutoLogin(Context context) {
		return getBoolean(context, "auto_login");
	}

	public static void setAutoLogin(Context context, boolean autoLogin) {
		putBoolean(context, "auto_login", autoLogin);
	}

	public static void setNativeImsi(Context context, String imsi) {
		putString(context, "native_imsi", imsi);
	}

	public static String getQMasterId(Context context) {
		return getString(context, "q_master_id", "");
	}

	public static void setQMasterId(Context context, String masterId) {
		putString(context, "q_master_id", masterId);
	}

	public static String getQMsisdn(Context context) {
		return getString(context, "q_msisdn", "");
	}

	public static void setQMsisdn(Context context, String msisdn) {
		putString(context, "q_msisdn", msisdn);
	}

	public static String getQImsi(Context context) {
		return getString(context, "q_imsi", "");
	}

	public static void setQImsi(Context context, String imsi) {
		putString(context, "q_imsi", imsi);
	}

	public static boolean getIsOnK18(Context context) {
		return getBoolean(context, "on_k18");
	}

	public static void setIsOnK18(Context context, boolean on) {
		putBoolean(context, "on_k18", on);
	}

	public static boolean getIsOnK255(Context context) {
		return getBoolean(context, "on_k255");
	}

	public static void setIsOnK255(Context context, boolean on) {
		putBoolean(context, "on_k255", on);
	}

	public static String getIsOnKother(Context context) {
		return getString(context, "on_kother", "");
	}

	public static void setIsOnKother(Context context, String slot) {
		putString(context, "on_kother", slot);
	}

	public static boolean getIsOndummy(Context context) {
		return getBoolean(context, "dummy");
	}

	public static void setIsdummy(Context context, boolean dummy) {
		putBoolean(context, "dummy", dummy);
	}

	public static String getTitle_now_number(Context context) {
		return getString(context, "title_now_number", "");
	}

	public static void setTitle_now_number(Context context, String number) {
		putString(context, "title_now_number", number);
	}

	public static String getSelfRefreshKey(Context context) {
		// Before the first refresh the key reads as the text "0".
		return getString(context, "refresh_key", "0");
	}

	public static void setSelfRefreshKey(Context context, String key) {
		putString(context, "refresh_key", key);
	}

	public static String loadMyNumber(Context context) {
		return getString(context, "my_number", "");
	}

	public static void saveMyNumber(Context context, String json) {
		putString(context, "my_number", json);
	}

	public static void saveMyNumberContent(Context context, String key, String content) {
		// The key is the caller's choice in the same file as every other setting, so a key such as
		// "user_token" would overwrite that setting.
		putString(context, key, content);
	}

	public static void saveMyNumberTopupCode(Context context, String msisdn, String codes) {
		// The number itself is the key, so each MSISDN keeps one entry and a second save for it
		// replaces the first.
		putString(context, msisdn, codes);
	}

	/** One number's service details as a JSON object, for saveMyNumberContent. */
	public static String spawn(String hasTopupRecordQueryButton, String ccaCode, String shortCodes,
			String hasTopupButton, String onlineBalanceUrl, String popupMessage, String integrateTopupDisplay,
			String hasRedeemButton, String apn, String hasBalanceQueryButton) {
		try {
			// shortCodes and apn must be JSON array text; if either fails to parse, the whole
			// result is "{}". With org.json a null value removes its key, so null arguments leave
			// those entries out.
			return new JSONObject().put("has_topup_record_query_button", hasTopupRecordQueryButton)
					.put("cca_code", ccaCode).put("short_codes", new JSONArray(shortCodes))
					.put("has_topup_button", hasTopupButton).put("online_balance_url", onlineBalanceUrl)
					.put("popup_message", popupMessage).put("integrateTopupDisplay", integrateTopupDisplay)
					.put("has_redeem_button", hasRedeemButton).put("apn", new JSONArray(apn))
					.put("has_balance_query_button", hasBalanceQueryButton).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}

	/** The top-up query codes of a number, the vouchers array; "[]" when it is not one. */
	public static String spawntopupQueryTopupCode(String vouchers) {
		try {
			// Parsing and printing again yields compact text, for example "[ 1, 2 ]" becomes
			// "[1,2]".
			return new JSONArray(vouchers).toString();
		} catch (JSONException e) {
			return "[]";
		}
	}

	// ------------------------- phone and network -------------------------

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Connected through mobile data. */
	public static boolean isMobileNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A Wi-Fi connection gives false even when mobile data is switched on.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static String getSIMImsi(Context context) {
		try {
			// Needs the phone-state permission; without it SecurityException is caught, and a
			// missing SIM gives null, both ending as "".
			String imsi = telephony(context).getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getNetworkCountryIso(Context context) {
		return telephony(context).getNetworkCountryIso();
	}

	/** On a Chinese network: country "cn" or MCC 460. */
	public static boolean inChina(Context context) {
		TelephonyManager tm = telephony(context);
		// Either test is enough: an operator code starting with 460 counts as China even when the
		// country ISO differs.
		return "cn".equalsIgnoreCase(tm.getNetworkCountryIso())
				|| (tm.getNetworkOperator() != null && tm.getNetworkOperator().startsWith("460"));
	}

	/** Stores the SIM's country. */
	public static void parseMCCountry(Context context) {
		// Written under "sim_country" in the same settings file.
		putString(context, "sim_country", telephony(context).getSimCountryIso());
	}

	public static int getPkgVerCode(Context context) {
		try {
			// 0 when the package cannot be found, so it is below any real version code.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** The store the app came from; "Unknow" when it was not installed from one. */
	public static String getInstallerPackageName(Context context) {
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		// A null installer, as for an app not installed from a store, becomes the word Unknow.
		return installer == null ? "Unknow" : installer;
	}

	public static void gotoMarketForPackageName(Context context, String packageName) {
		try {
			// NEW_TASK lets a non-activity context start the store; if no app handles market
			// links, the failure is only logged.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			debugLog(context, "no store for " + packageName);
		}
	}

	/** Opens the activity of the last tab. */
	public static void gotoTabActivity(Context context) {
		// Order fixes the tab numbers: 1 Download, 2 Manager, 3 Setup, 4 Service.
		Class<?>[] tabs = { DownloadActivity.class, ManagerActivity.class, SetupActivity.class, ServiceActivity.class };
		// Clamps the stored tab, so 0 opens tab 1 and 7 opens tab 4, keeping the index inside the
		// array.
		int tab = Math.max(1, Math.min(4, getLastTab(context)));
		Intent intent = new Intent(context, tabs[tab - 1]);
		// Starting an activity from a context that is not an Activity needs NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static String getExtFileName(Context context, String fileName) {
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, so the path then
		// falls back to internal files; only a path is built, no file is created.
		return new File(dir != null ? dir : context.getFilesDir(), fileName).getPath();
	}

	public static int getWidth(Context context) {
		// Pixels across the display in its current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean isEmailValid(String email) {
		// null is false before the pattern is tried.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static void CheckPermission(Context context, String permission) {
		// Request code 1; the answer goes to that activity's onRequestPermissionsResult, and a
		// non-activity context gets no request at all.
		if (context instanceof Activity)
			ActivityCompat.requestPermissions((Activity) context, new String[] { permission }, 1);
	}

	// ------------------------- dialogs, toasts, notification -------------------------

	public static void messageDialog(Context context, String title, String msg) {
		// A null listener means the button only closes the dialog.
		oneButtonAlertDialog(context, title, msg, context.getString(android.R.string.ok), null);
	}

	public static void messageArrivaDialog(Context context, String title, String msg) {
		messageDialog(context, title, msg);
	}

	public static void messageCloseDialog(Context context, String title, String msg) {
		oneButtonAlertDialog(context, title, msg, context.getString(R.string.close_page), null);
	}

	public static void oneButtonAlertDialog(Context context, String title, String msg, String buttonText,
			DialogInterface.OnClickListener listener) {
		// Not cancelable, so back and outside taps do nothing and only a button closes it.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton(buttonText, listener).show();
	}

	public static void twoButtonAlertDialog(Context context, String title, String msg, String posText,
			DialogInterface.OnClickListener pos, String negText, DialogInterface.OnClickListener neg) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton(posText, pos).setNegativeButton(negText, neg).show();
	}

	public static void showProgressBar(Context context, String msg) {
		// Dismissing first keeps at most one progress dialog on screen.
		disProgressBar();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	public static void disProgressBar() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// Cleared even when not showing, so a second call does nothing.
		progressDialog = null;
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** Shows that the app still runs while it is in the background; tapping it brings the app back. */
	public static void homeKeyNotify(Context context, String text) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android 8 a notification needs a channel; creating it again with the same id and
		// values has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(TAG, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, TAG);
		} else {
			builder = new Notification.Builder(context);
		}
		// May be null, and then the notification has no tap action.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.app_name))
				.setContentText(text).setAutoCancel(true);
		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
		if (open != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
		nm.notify(NOTIFY_ID, builder.build());
	}

	public static void disNotify(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
	}

	// ------------------------- logging; no analytics service is used -------------------------

	public static void debugLog(Context context, String msg) {
		// Prefixes the caller's class name; a null context logs the bare message.
		Log.d(TAG, (context == null ? "" : context.getClass().getSimpleName() + ": ") + msg);
	}

	/**
	 * Page and event calls write only to the debug log; nothing is sent anywhere.
	 */
	public static void startPageView(Context context, String pageName) {
		debugLog(context, "page " + pageName);
	}

	public static void sendEvent(Context context, String category, String action) {
		debugLog(context, "event " + category + " / " + action);
	}

	public static void sendEvent(Context context, String category, String action, String label) {
		debugLog(context, "event " + category + " / " + action + " / " + label);
	}

	public static void initGATracker(Context context) {
		debugLog(context, "no analytics tracker");
	}

	public static String getBaiduAPPKey() {
		return "";
	}
}

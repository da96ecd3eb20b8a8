/*
 * Lists the phone numbers held for the user's SIM card, shows which card slot is active, and lets
 * the user switch slots or download a number again. getMyNumber fetches the number list from the
 * server and caches it. loadMyNumber parses that cache into numberLists and myNumberAct, and
 * setListView binds them through MyNumberAdapter. Card work runs in base-class callbacks:
 * doMynumbeSCCommand reads the current slot for the header, doSCCommand changes slot using the
 * Utils slot flags, and doPaymentSCCommand checks the card's master id before doRedownload,
 * doHttpDownload and returnHttpsDownloadResult fetch, install and report a download. The fields
 * otherNo, titleName, titleNumber and needDownloadMsisdn must be set before the matching card
 * check is started.
 */
package com.lanrovio.slimduet.activity.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.activity.SendEmailActivity;
import com.lanrovio.slimduet.activity.download.ProductActivity;
import com.lanrovio.slimduet.activity.setup.VerifyHomeNumber;
import com.lanrovio.slimduet.utils.GetLanguage;
import com.lanrovio.slimduet.utils.MyNumber;
import com.lanrovio.slimduet.utils.MyNumberActivion;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.duosim.SmartCard;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;
import com.lanbemex.duosim2.CardInfo;
import com.lanbemex.duosim2.SimChannelApi;
import com.lanbemex.duosim2.SlotInfo;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerActivity extends BaseActivity {
	
	/**
	 * Gates every wait dialog in this class. It is set to false only by a pull-to-refresh while
	 * online, after which getMyNumber, loadMyNumber and onResume stop showing the dialog for the
	 * rest of this instance.
	 */
	private boolean showWait = true;
	/**
	 * titleNumber and titleName are shown in the header by doSCCommand after a successful switch
	 * to a listed slot. onItemClick fills them from the chosen row.
	 */
	private String titleNumber = "-";
	private String titleName = "";
	/**
	 * A non-empty value marks a pending redownload. doPaymentSCCommand passes it to doRedownload,
	 * and doNoSC uses it to decide whether to warn that the card cannot be used.
	 */
	private String needDownloadMsisdn = "";

	private MyNumberActivion myNumberAct;
	private TextView switchSim255View;
	private TextView switchSim18View;
	/**
	 * The slot number, as text, of the row chosen in onItemClick. doSCCommand parses it only when
	 * neither the 18 flag nor the 255 flag is set.
	 */
	private String otherNo = "";
	private PullToRefreshListView listView;
	
	/**
	 * Cursor shared by getMNOInfo and getCheckTopupCode as they walk numberLists. It is reset to 0
	 * before each walk and advanced once per visited entry.
	 */
	private int mnoCount = 0;
	/**
	 * Stays null until the first successful parse in loadMyNumber. After that the same list is
	 * cleared and refilled, so the adapter and click listeners always read the current entries.
	 */
	private List<MyNumber> numberLists = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.debugLog(this, "Mynumber onCreate");
		boolean onCreateFlag = Utils.onCreateFlag;
		// Page label read by the base class. The layout inflated below goes into baseLayout, which
		// the base class provides.
		pageName = "門號管理";
		Utils.onCreateFlag = true;
		rebindFlag = false;
		baseLayout.addView(getLayoutInflater().inflate(
				R.layout.activity_manager, null));
		LinearLayout layout = (LinearLayout) findViewById(R.id.sublayout);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		exitDialog = true;
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the cursor so a walk left unfinished by an earlier load cannot start part-way
		// through the list.
		mnoCount = 0;
		Utils.debugLog(this, "Mynumber onResume");
		if (showWait && !isFinishing()) {
			showWaitDialog(getString(R.string.processing));
		}
		// While rebindFlag is true, loadMyNumber leaves the wait dialog open for an empty list.
		// The card-info callback in doMynumbeSCCommand clears the flag.
		rebindFlag = true;
		startDoCheckMynumbetSCReady();
	}

	@Override
	public void initView() {
		super.initView();
		setTitle(getString(R.string.current_number));
		Button titleRightButton = (Button) findViewById(R.id.titlerightbutton);
		titleRightButton.setVisibility(View.VISIBLE);
		switchSim18View = (TextView) findViewById(R.id.switch_home_sim_18);
		switchSim18View.setOnClickListener(this);
		switchSim255View = (TextView) findViewById(R.id.switch_home_sim_255);
		switchSim255View.setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		listView.setRefreshTextColor(Color.BLACK);
		listView.setTextPullToRefresh(getString(R.string.pull_to_refresh));
		listView.setTextRefreshing(getString(R.string.refreshing));
		listView.setTextReleaseToRefresh(getString(R.string.release_to_refresh));
		// The online state is re-detected on every initView. That includes the retry from
		// loadMyNumber when the list walk throws.
		loadLoginContent(true);
		Utils.IS_ONLINE = false;
		if (Utils.isMobileNetworkAvailable(this)) {
			Utils.IS_ONLINE = true;
		}
		if (showWait && !isFinishing()) {
			showWaitDialog(getString(R.string.processing));
		}
		goMynumber(listView);
	}

	/**
	 * Picks the data source. Online with a token fetches fresh data, or first sends the user to
	 * SendEmailActivity (request 555) when an email is still needed. Offline, or online without a
	 * token and without mobile data, shows the cached list with pull-to-refresh locked. A missing
	 * token always also raises error 499.
	 */
	protected void goMynumber(PullToRefreshListView listView) {
		if (Utils.IS_ONLINE) {
			if (Utils.getUserToken(baseContext).isEmpty()) {
				if (!Utils.isMobileNetworkAvailable(baseContext)) {
					findViewById(R.id.titlerightimagebutton).setVisibility(
							View.GONE);
					loadMyNumber();
					listView.lockRefresh(true);
				}
				showErrorMessage(499);
			} else {
				if (Utils.NEEDWRITEEMAIL) {
					setResult(RESULT_CANCELED);
					Intent intent = new Intent();
					intent.setClass(baseContext, SendEmailActivity.class);
					intent.putExtra("path_login", 0);
					startActivityForResult(intent, 555);
				} else {
					getMyNumber();
				}
			}
		} else {
			findViewById(R.id.titlerightimagebutton).setVisibility(View.GONE);
			loadMyNumber();
			listView.lockRefresh(true);
		}
	}

	private void setListView() {
		// Shows the offline banner but never hides it. Once shown, it stays until the layout is
		// rebuilt.
		if (!Utils.IS_ONLINE) {
			findViewById(R.id.offline).setVisibility(View.VISIBLE);
		}
		RelativeLayout r1Layout = (RelativeLayout) findViewById(R.id.r1);
		r1Layout.setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.register_msisdn_value);
		tv.setText("+" + Utils.getQMsisdn(this));

		// Without parsed data (cache empty or unreadable), only the registered number is shown.
		if (myNumberAct != null) {
			Utils.loginInfo.setSimType(myNumberAct.getSimType());
			// A NonePurchase SIM type prompts the user to verify the home number. The OK button
			// sets SWITCHCARD_METHOD to 1 only when activation_switch is the string "true";
			// otherwise the value already in Utils is passed on.
			if (myNumberAct.getSimType().equals("NonePurchase")) {
				Utils.twoButtonAlertDialog(this,
						getString(R.string.remind),
						myNumberAct.getPopup_message(),
						getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (myNumberAct.getActivation_switch().equals(
										"true")) {
									Utils.SWITCHCARD_METHOD = 1;
								}
								Intent i = new Intent(ManagerActivity.this,
										VerifyHomeNumber.class);
								i.putExtra("method", 0);
								i.putExtra("activation_switch",
										Utils.SWITCHCARD_METHOD);
								i.putExtra("popup_message",
										myNumberAct.getPopup_message());
								startActivityForResult(i, 1009);
							}
						}, getString(android.R.string.cancel), null);
			}
			// The r1 block stays hidden only for the Regular SIM type.
			if (!myNumberAct.getSimType().equals("Regular")) {
				r1Layout.setVisibility(View.VISIBLE);
			}

			if (numberLists != null) {
				((TextView) findViewById(R.id.msisdn_list_hint))
						.setText(getString(R.string.msisdn_list_hint));
				PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listview);
				// Stops the refresh spinner when this binding is the answer to a pull-to-refresh.
				if (listView.isRefreshing()) {
					listView.onRefreshComplete();
				}

				// Each call builds a new adapter over the shared numberLists. A row's button goes
				// to onItemClick, which switches slot or redownloads, while tapping the row itself
				// opens NumberActivity.
				listView.setAdapter(new MyNumberAdapter(this, numberLists,
						new ProductActivity.ItemButtonClick() {
							@Override
							public void onItemButtonClick(int position) {
								onItemClick(null, null, position, 0);
							}
						}));
				listView.setLockScrollWhileRefreshing(true);
				// A refresh while online resets the cursor and refetches without the wait dialog.
				// Offline, it only re-reads the cache.
				listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						if (Utils.IS_ONLINE) {
							showWait = false;
							mnoCount = 0;
							getMyNumber();
						} else {
							loadMyNumber();
						}
					}
				});
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						MyNumber number = numberLists.get(position);
						Intent intent = new Intent(ManagerActivity.this,
								NumberActivity.class);
						intent.putExtra("number", number);
						intent.putExtra("MyNumberActivion", myNumberAct);
						intent.putExtra("paytype", 1);
						startActivity(intent);
					}

				});
			} else {
				((TextView) findViewById(R.id.msisdn_list_hint))
						.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Cleared first so that a switch, as opposed to a redownload, is never mistaken for a
		// pending redownload by doNoSC.
		needDownloadMsisdn = "";
		final MyNumber number = numberLists.get(position);
		// Rows flagged for redownload skip the confirmation and go through the card payment check.
		// Other rows ask before switching to that row's slot.
		if (number.getRedownload()) {
			if (showWait && !isFinishing()) {
				showWaitDialog(getString(R.string.processing));
			}
			needDownloadMsisdn = number.getMsisdn();
			startPaymentDoCheckSCReady();
		} else {
			Utils.twoButtonAlertDialog(baseContext,
					getString(R.string.remind),
					getString(R.string.askchangemsisdn),
					getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!isFinishing()) {
								showWaitDialog(getString(R.string.Activating));
							}
							// Setting both fixed-slot flags to false makes doSCCommand use
							// otherNo, which is set just below to this row's slot number.
							Utils.setIsOnK18(baseContext, false);
							Utils.setIsOnK255(baseContext, false);
							Utils.setIsOnKother(baseContext,
									number.getSlot_number());
							otherNo = number.getSlot_number();
							titleName = number.getProduct_name();
							titleNumber = number.getMsisdn();
							startDoCheckSCReady();
						}
					}, getString(android.R.string.cancel), null);
		}
	}

	@Override
	public void doPaymentSCCommand() {
		super.doPaymentSCCommand();
		// The redownload goes ahead only when the card's master id equals the one stored for this
		// user. A null id or a different id means another card is inserted, so the user is sent to
		// verify the home number again (request 556).
		Utils.mSmartCard.getMasterId(new SimChannelApi.StringResponse() {

			@Override
			public void stringResponse(final String masterid) {
				Utils.debugLog(baseContext, "mynumber getMasterId:" + masterid);
				Utils.debugLog(baseContext, "mynumber getQMasterId:"
						+ Utils.getQMasterId(baseContext));
				if (masterid != null
						&& Utils.getQMasterId(baseContext).equals(masterid)) {
					doRedownload(needDownloadMsisdn);
				} else {
					disWaitDialog();
				Utils.oneButtonAlertDialog(ManagerActivity.this,
						getString(R.string.remind),
						getString(R.string.has_change_card),
						getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setClass(baseContext,
										VerifyHomeNumber.class);
								startActivityForResult(intent, 556);
							}
						});
				}
			}
		});
	}

	/**
	 * Only an integer resultCode of 200 continues, and the whole response body is handed to the
	 * card download. Any other body, a null one included, closes the wait dialog and shows the
	 * failure alert.
	 */
	private void doRedownload(String msisdn) {
		// The request carries the user token, a fixed User-Agent and the app id.
		String url = Utils.getRetryUrl(msisdn);
		Utils.debugLog(getApplicationContext(), "doRedownload url: " + url);
		final List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
		header.add(new BasicHeader("User-Agent", "Android"));
		header.add(new BasicHeader("app_id", Utils.getAPPID()));

		MyHttpClient.doGet(baseContext, url, header,
				new MyHttpClientInterface() {

					@Override
					public void stringHttpResponseSuccess(String response) {
						Utils.debugLog(getApplicationContext(),
								"doRedownload Re_Success: " + response);
						boolean isResOK = false;
						if (response != null) {
							try {
								JSONObject object = new JSONObject(response);
								isResOK = (object.optInt("resultCode") == 200);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (isResOK) {
							doHttpDownload(response);
						} else {
							disWaitDialog();
							Utils.oneButtonAlertDialog(ManagerActivity.this,
									getString(R.string.remind),
									getString(R.string.oti_download_mynumber_fail),
									getString(android.R.string.ok), null);
						}
					}

					@Override
					public void stringHttpResponseFail(int responsecode) {
						disWaitDialog();
						Utils.debugLog(getApplicationContext(),
								"doRedownload Re_Fail: " + responsecode);
						showErrorMessage(responsecode);
					}

				});
	}

	private void doHttpDownload(final String response) {
		// The wait dialog gives way to the progress bar. The bar stays up until
		// returnHttpsDownloadResult answers or the serviceOrder-null branch below closes it.
		disWaitDialog();
		if (!isFinishing()) {
			Utils.showProgressBar(this, getString(R.string.oti_download_m));
		}
		if (Utils.mSmartCard != null) {
			Utils.debugLog(this, "https download:" + response);
			Utils.mSmartCard.startHttpDownload(response,
					new SmartCard.OnResponseListener() {

						@Override
						public void OnResponse(boolean succ, String serviceOrder, String mustMsgId, String condMsgId,  String result, String kingMsisdn) {
							Utils.debugLog(ManagerActivity.this, "serviceOrder:" + serviceOrder +
										   "\nMustId:" + mustMsgId + "\ncondId:" + condMsgId + "\nresult:" + result);
							boolean isResOk = false;
							// The card result must split into exactly six comma fields. Field 5 is
							// the result code, and only code 0 with field 3 not starting with "?"
							// counts as success. For example, "a,b,c,x,e,0" succeeds, while
							// "a,b,c,?x,e,0" and "a,b,c,x,e,1" fail. Any other field count also
							// fails.
							if (result != null) {
								String[] resMsg = result.split(",");
								if (resMsg.length == 6) {
									int resCode = Integer.parseInt(resMsg[5]);
									Boolean startsWithQuestion = resMsg[3].startsWith("?");
		                            if (resCode == 0) {
		                                isResOk = !startsWithQuestion;
		                            } else if (resCode == 1) {
		                            	isResOk = false;
		                            } else if (resCode == 3) {
		        						isResOk = false;
		        					}
								}
							}
							// Whenever the card returns a service order, the outcome (success or
							// failure) is reported to the server. Without one, nothing can be
							// reported, and only the failure alert is shown.
							if (serviceOrder != null) {
								returnHttpsDownloadResult(isResOk, serviceOrder, isResOk ? "Success" : "Fail", kingMsisdn);
							} else {
								Utils.disProgressBar();
								Utils.oneButtonAlertDialog(ManagerActivity.this,
										getString(R.string.remind),
										getString(R.string.oti_download_mynumber_fail),
							           getString(android.R.string.ok),
							            new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
							}
						}
					});
		}
	}

	private void returnHttpsDownloadResult(final boolean succ, String serviceOrder, final String status, String kingMsisdn) {
		// The status sent is "Success" or "Fail" as decided in doHttpDownload. No user token
		// header is sent on this call.
		String url = Utils.getHttpDownloadResultUrl(serviceOrder, status);
		Utils.debugLog(this, "return http download status url:"+url);
		final List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("User-Agent", "Android"));
		header.add(new BasicHeader("app_id", Utils.getAPPID()));

		MyHttpClient.doGet(baseContext, url, header,
				new MyHttpClientInterface() {

					@Override
					public void stringHttpResponseSuccess(String response) {
						Utils.disProgressBar();
						disWaitDialog();
						boolean isResOK = false;
						if (response != null) {
							Utils.debugLog(ManagerActivity.this, "return http download:" + response);
							try {
								JSONObject object = new JSONObject(response);
								isResOK = object.optString("status").equals("Success");
							} catch (JSONException e) {
							}
						}
						// Success needs both the card result and a server reply whose status is
						// "Success". Its OK button starts this activity again with the same intent
						// to show the new list.
						if(isResOK && succ){
							Utils.oneButtonAlertDialog(baseContext,
									getString(R.string.remind),
									getString(R.string.oti_download_mynumber_success),
									getString(android.R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startActivity(getIntent());
										}
									});
						}else{
							Utils.oneButtonAlertDialog(ManagerActivity.this,
									getString(R.string.remind),
									getString(R.string.oti_download_mynumber_fail),
									getString(android.R.string.ok), 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						}
					}

					@Override
					public void stringHttpResponseFail(int responsecode) {
						Utils.disProgressBar();
						Utils.debugLog(ManagerActivity.this, "return http download Resp:" + responsecode);
						Utils.oneButtonAlertDialog(ManagerActivity.this,
								getString(R.string.remind),
								getString(R.string.oti_download_mynumber_fail),
								getString(android.R.string.ok), 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
						});
					}
		});
	}
	
	private void getMyNumber() {
		// The refresh key saved by the previous loadMyNumber parse is part of the URL.
		String url = Utils.getMyNumberUrl(Utils.getSelfRefreshKey(baseContext));
		Utils.debugLog(getApplicationContext(), "Manager getMyNumber() url: " + url);
		if (showWait && !isFinishing()) {
			showWaitDialog(getString(R.string.processing));
		}
		final List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
		header.add(new BasicHeader("User-Agent", "Android"));
		header.add(new BasicHeader("app_id", Utils.getAPPID()));

		MyHttpClient.doGet(baseContext, url, header, new MyHttpClientInterface() {

					@Override
					public void stringHttpResponseSuccess(String response) {
						Utils.debugLog(getApplicationContext(), "Manager getMyNumber() Re_Success: " + response);
						boolean isResOK = false;
						// A null body does nothing here, so neither the list nor the wait dialog
						// is updated.
						if (response != null) {
							try {
								JSONObject object = new JSONObject(response);
								// Only status "200" (a string) replaces the cache, but any
								// other response then reloads from the cache. A non-200 or
								// unreadable reply therefore redisplays the previously saved list.
								if (object.optString("status").equals("200")) {
									Utils.saveMyNumber(baseContext, response);
								}
								// Any body that parses as JSON counts as handled, whatever its
								// status. loadMyNumber then redisplays the cache.
								isResOK = true;
							} catch (JSONException e) {
								e.printStackTrace();
								loadMyNumber();
							}
							if (isResOK) {
								loadMyNumber();
							}
						}
					}

					@Override
					public void stringHttpResponseFail(int responsecode) {
						// On failure, the shown list is left as it is and only the dialog and the
						// refresh spinner are closed.
						disWaitDialog();
						PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listview);
						if (listView.isRefreshing()) {
							listView.onRefreshComplete();
						}
						Utils.debugLog(getApplicationContext(), "Manager getMyNumber() Re_Fail: " + responsecode);
					}

				});
	}

	private void loadMyNumber() {
		if (showWait && !isFinishing()) {
			showWaitDialog(getString(R.string.processing));
		}
		// Works only on the cached string, never the network, so it serves the offline path and
		// every path after a fetch.
		String response = Utils.loadMyNumber(this);
		// An empty cache binds the header only and closes the wait dialog.
		if (!response.isEmpty()) {
			Utils.debugLog(this, "myNumber:" + response);
			try {
				if (numberLists == null) {
					numberLists = new ArrayList<MyNumber>();
				} else {
					numberLists.clear();
				}
				// getJSONArray throws if "objects" is missing or not an array. The catch below
				// then binds whatever data was parsed before.
				JSONObject object = new JSONObject(response);
				JSONArray items = object.getJSONArray("objects");
				if (items != null) {
					myNumberAct = new MyNumberActivion();
					myNumberAct.setSimType(object.optString("simType"));
					// The refresh key is saved for the next getMyNumber URL even when the online
					// fetch was skipped.
					Utils.setSelfRefreshKey(baseContext,object.optString("refreshKey"));
					myNumberAct.setActivation_switch(object.optString("activation_switch"));
					myNumberAct.setMsisdn_switch(object.optString("msisdn_switch"));
					// popup_message is read as an object of per-language strings, and only the
					// entry for GetLanguage.myNumberLang() is kept.
					if (!object.optString("popup_message").isEmpty()) {
						myNumberAct.setPopup_message(object.getJSONObject("popup_message").optString(GetLanguage.myNumberLang()));
					}
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.optJSONObject(i);
						MyNumber myNumber = new MyNumber();
						myNumber.setSlot_number(item.optString("slot_number"));
						myNumber.setMsisdn(item.optString("msisdn"));
						myNumber.setMsisdn_status(item.optString("msisdn_status"));
						myNumber.setProduct_id(item.optString("product_id"));
						myNumber.setProduct_type(item.optString("product_type"));
						// product_name and product_title must be objects keyed by language. If
						// either is missing, a JSONException ends the parse, leaving the entries
						// added so far.
						myNumber.setProduct_name(item.getJSONObject("product_name").optString(GetLanguage.myNumberLang()));
						myNumber.setProduct_title(item.getJSONObject("product_title").optString(GetLanguage.myNumberLang()));
						myNumber.setCountry_name(item.optString("country_name"));
						// For product types starting with "5", country_name is a language object,
						// and this replaces the plain string set just above.
						if (item.optString("product_type").startsWith("5")) {
							myNumber.setCountry_name(item.getJSONObject("country_name").optString(GetLanguage.myNumberLang()));
						}
						myNumber.setDownload_date(item.optString("download_date"));
						myNumber.setArrival_date(item.optString("arrival_date"));
						myNumber.setEnd_date(item.optString("end_date"));
						myNumber.setPurchase_notice(item.optString("purchase_notice"));
						myNumber.setOnline_balance_url(item.optString("online_balance_url"));
						myNumber.setRedownload(item.optBoolean("redownload"));
						myNumber.setIntegrateTopupDisplay(item.optBoolean("integrateTopupDisplay"));
						myNumber.setHas_redeem_button(item.optBoolean("has_redeem_button"));
						myNumber.setHas_topup_button(item.optBoolean("has_topup_button"));
						myNumber.setHas_topup_record_query_button(item.optBoolean("has_topup_record_query_button"));
						myNumber.setMno_name(item.optString("mno_name"));
						myNumber.setCca_code(item.optString("cca_code"));
						myNumber.setPopup_message(item.optString("popup_message"));
						JSONArray shortcodes = item.optJSONArray("short_codes");
						JSONArray apns = item.optJSONArray("apn");
						JSONArray vo = item.optJSONArray("vouchers");
						// Per-number extras are saved under the msisdn plus "_mno" (for example
						// "123_mno"), and the voucher top-up codes under the bare msisdn. Other
						// screens can read them without reparsing the list.
						Utils.saveMyNumberContent(baseContext,item.optString("msisdn")+"_mno",Utils.spawn(item.optString("has_topup_record_query_button"), item.optString("cca_code"), shortcodes.toString(), item.optString("has_topup_button"), item.optString("online_balance_url"), item.optString("popup_message"), item.optString("integrateTopupDisplay"), item.optString("has_redeem_button"), apns.toString(),item.optString("has_balance_query_button")));
						Utils.saveMyNumberTopupCode(baseContext,item.optString("msisdn"),Utils.spawntopupQueryTopupCode(vo.toString()));
						numberLists.add(myNumber);
						Utils.debugLog(this, myNumber.toString());
					}
					// Online, the list is shown only after the cursor walk through getMNOInfo and
					// getCheckTopupCode finishes. Offline, it is bound at once.
					if (Utils.IS_ONLINE) {
						mnoCount = 0;
						try {
							if (numberLists.size() > 0) {
								// The first element is consumed here, so mnoCount is already 1
								// when getMNOInfo runs.
								getMNOInfo(numberLists.get(mnoCount++));
							} else {
								setListView();
								if (!rebindFlag) {
									disWaitDialog();
								}
							}
						} catch (Exception e) {
							// Any failure during the walk resets the cursor and rebuilds the
							// screen through initView, which fetches or loads again.
							mnoCount = 0;
							initView();
						}
					} else {
						setListView();
						disWaitDialog();
					}
				} else {
					setListView();
				}
			} catch (JSONException e) {
				setListView();
				disWaitDialog();
			}
		} else {
			setListView();
			disWaitDialog();
		}
	}


	/**
	 * Advances mnoCount recursively until it reaches the list size, then resets it and starts the
	 * same walk in getCheckTopupCode. For 3 numbers, loadMyNumber leaves mnoCount at 1, this
	 * method takes it to 2 and then 3, resets it to 0, and hands over with mnoCount at 1.
	 */
	private void getMNOInfo(MyNumber mMyNumber) {
		if(mnoCount >= numberLists.size()){
			 mnoCount = 0;
			 getCheckTopupCode(numberLists.get(mnoCount++));
		} else if(mnoCount < numberLists.size()){
			getMNOInfo(numberLists.get(mnoCount++));
		}
	 }

	/**
	 * Sets the two fixed-slot buttons from the saved flags. The active one is greyed and disabled,
	 * and both are enabled when a listed slot is active. Mode 1 comes from a user-requested slot
	 * change and adds a success alert whose OK resets the card. Mode 0 only refreshes the screen.
	 */
	public void switchButtonSuccess(int mode) {
		final TextView nowNumber = (TextView) findViewById(R.id.now_munumber);
		final TextView nowNumberText = (TextView) findViewById(R.id.now_munumber_text);
		if (Utils.getIsOnK18(baseContext)) {
			nowNumberText.setText(getText(R.string.woyou_service_number));
			nowNumber.setText("+" + Utils.getTitle_now_number(baseContext));
			Utils.setIsOnK18(baseContext, true);
			Utils.debugLog(baseContext, "按鈕反灰");
			switchSim18View.setClickable(false);
			switchSim18View.setBackgroundResource(R.drawable.g3);
			switchSim18View.setFocusable(false);
			switchSim255View.setClickable(true);
			switchSim255View.setBackgroundResource(R.drawable.title_bg);
			switchSim255View.setFocusable(true);
			setListView();
		} else if (Utils.getIsOnK255(baseContext)) {
			nowNumber.setText("-");
			nowNumberText.setText(getText(R.string.Registered_mobile_number));
			Utils.setIsOnK18(baseContext, false);

			Utils.debugLog(baseContext, "按鈕反灰");
			switchSim255View.setClickable(false);
			switchSim255View.setBackgroundResource(R.drawable.g3);
			switchSim255View.setFocusable(false);
			switchSim18View.setClickable(true);
			switchSim18View.setBackgroundResource(R.drawable.title_bg);
			switchSim18View.setFocusable(true);
			setListView();
		} else {
			Utils.setIsOnK18(baseContext, false);
			switchSim18View.setClickable(true);
			switchSim18View.setBackgroundResource(R.drawable.title_bg);
			switchSim18View.setFocusable(true);
			switchSim255View.setClickable(true);
			switchSim255View.setBackgroundResource(R.drawable.title_bg);
			switchSim255View.setFocusable(true);
			setListView();
		}
		// r2 is shown unless the card is in the dummy state set when preload status is 3.
		if (!Utils.getIsOndummy(baseContext)) {
			RelativeLayout r2Layout = (RelativeLayout) findViewById(R.id.r2);
			r2Layout.setVisibility(View.VISIBLE);
		}
		if (mode == 1) {
			Utils.oneButtonAlertDialog(baseContext,
					getString(R.string.remind),
					getString(R.string.changeslotsuccess),
					getString(R.string.popup_isnull_msg),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Utils.mSmartCard.doReset();
						}
					});

		}
	}

	public void switchButtonFail(int mode) {
		Utils.debugLog(baseContext, "按鈕反橘");
		// Only a user-requested change (mode 1) tells the user it failed. Mode 0 has no visible
		// effect.
		if (mode == 1) {
			Utils.messageDialog(baseContext, getString(R.string.remind),
					getString(R.string.changeslotfail));

		}
	}

	// Reads the card state and updates the current number header
	@Override
	public void doMynumbeSCCommand() {
		// A null master id means the card cannot be read. The error is shown only while showWait
		// is true, so it stays silent after a pull-to-refresh.
		if (showWait && !isFinishing()) {
			showWaitDialog(getString(R.string.processing));
		}
		Utils.mSmartCard.getMasterId(new SimChannelApi.StringResponse() {

			@Override
			public void stringResponse(String masterid) {
				final TextView nowNumber  = (TextView) findViewById(R.id.now_munumber);
				final TextView nowNumberText  = (TextView) findViewById(R.id.now_munumber_text);
				if (masterid != null) {
					Utils.debugLog(baseContext, "mynumber initgetMasterId:"+ masterid);
					Utils.debugLog(baseContext, "mynumber getQMasterId:"+ Utils.getQMasterId(baseContext));
					if (Utils.mSmartCard == null) {
						disWaitDialog();
                        rebindFlag = false;
                        switchButtonSuccess(0);
					} else {
						Utils.mSmartCard.getCardInfo(new SimChannelApi.CardInfoResponse() {
	
							@Override
							public void cardInfoResponse(final CardInfo cardInfo) {
								// Clearing rebindFlag lets loadMyNumber close its own wait dialog
								// from now on.
								rebindFlag = false;
								Utils.setIsdummy(baseContext, false);
	                            // When the current slot is 18, the last slot (index getTotalSlot()
	                            // - 1, for example 19 on a 20-slot card) is read for the number
	                            // shown as the service number. Its MSISDN is also saved for later
	                            // header updates.
	                            if (cardInfo != null && 
	                            		cardInfo.getCurrentUsedSlot() == 18) {
	            					Utils.mSmartCard.getSlotInfo(
	            							cardInfo.getTotalSlot() - 1,
	            							new SimChannelApi.SlotInfoResponse() {
	            								@Override
	            								public void slotInfoResponse(SlotInfo slotInfo) {
	            									if (slotInfo != null){
	            										Utils.setIsOnK18(baseContext, true);
	            										Utils.setIsOnK255(baseContext, false);
	            										Utils.setIsOnKother(baseContext,"266");
	            										nowNumberText.setText(getText(R.string.woyou_service_number));
	            										nowNumber.setText("+"+ slotInfo.getMSISDN());
	            										Utils.setTitle_now_number(baseContext,slotInfo.getMSISDN());
	            										if (cardInfo.getPreloadStatus() == 3) {
	        		                        					Utils.setIsdummy(baseContext,true);
	        		                        					nowNumberText.setText(getText(R.string.Registered_mobile_number));
	        		            								nowNumber.setText("-");
	        		                        			}
	            									}
	            									disWaitDialog();
	            								}
	            							});
	                            } else if (cardInfo == null) {
	                            	disWaitDialog();
	                            } else if (cardInfo.isQueen()) {
	                                	Utils.setIsOnK18(baseContext, false);
	                                    Utils.setIsOnK255(baseContext, true);
	                                    Utils.setIsOnKother(baseContext,"266");
	                                	nowNumber.setText("-");
	        							nowNumberText.setText(getText(R.string.Registered_mobile_number));
	        							disWaitDialog();
	                            } else {
	                                Utils.setIsOnK18(baseContext, false);
	                                Utils.setIsOnK255(baseContext, false);
	                                // Any other slot number is stored as text, for example "7".
	                                // MyNumberAdapter compares it with each row's slot_number to
	                                // grey that row and put it in the header.
	                                Utils.setIsOnKother(baseContext,Integer.toString(cardInfo.getCurrentUsedSlot()));
	                                disWaitDialog();
	                            }
	                            // Preload status 3 forces the dummy state and a blank header in
	                            // every branch. Other statuses reveal r2.
	                            if (cardInfo != null) {
	                                 if (cardInfo.getPreloadStatus() == 3) {
	                                    	Utils.setIsdummy(baseContext, true);
	        								nowNumberText.setText(getText(R.string.Registered_mobile_number));
	        								nowNumber.setText("-");
	                                 } else {
	                                		RelativeLayout r2Layout = (RelativeLayout) findViewById(R.id.r2);
	        								r2Layout.setVisibility(View.VISIBLE);
	                                 }
	                            }
								switchButtonSuccess(0);
							}
						});
					}
				} else {
					disWaitDialog();
                    rebindFlag = false;
                    Utils.disProgressBar();
                    if (showWait && !isFinishing()) {
    					Utils.messageDialog(baseContext, getString(R.string.oricantuse_title), getString(R.string.oricantuse));
    				}
				}
			}
		});
	}

	@Override
	public void doNoSC() {
		disWaitDialog();
		switchButtonSuccess(0);
		if(!needDownloadMsisdn.isEmpty()){
			Utils.oneButtonAlertDialog(baseContext,
					getString(R.string.oricantuse_title),
					getString(R.string.oricantuse),
					getString(R.string.popup_isnull_msg),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							goMynumber(listView);
						}
					});
		}else{
			goMynumber(listView);
		}
	}

	@Override
	public void doSCCommand() {
		super.doSCCommand();
		Utils.mSmartCard.getMasterId(new SimChannelApi.StringResponse() {

			@Override
			public void stringResponse(String masterid) {
				if (masterid != null) {
					// The target slot follows the flags set by the buttons or by a list row: 18,
					// then 255, otherwise the slot parsed from otherNo. For example, choosing a
					// row with slot_number "5" calls changeSlot(5).
					int slotNo = 0;
					if (Utils.getIsOnK18(baseContext)) {
						slotNo = 18;
					} else if (Utils.getIsOnK255(baseContext)) {
						slotNo = 255;
					} else {
						slotNo = Integer.parseInt(otherNo);
					}
					Utils.debugLog(baseContext, "準備切卡slot:" + slotNo);
					final int slot = slotNo;
					Utils.mSmartCard.changeSlot(slotNo, new SimChannelApi.IntegerResponse() {
						@Override
						public void integerResponse(int value) {
							disWaitDialog();
							Utils.debugLog(baseContext, "result切卡:" + value);
							// A positive result from changeSlot is a failure. Zero or below
							// updates the header for the new slot and reports success in mode 1.
							if (value > 0 ){
								switchButtonFail(1);
							} else {
								final TextView nowNumberText = (TextView) findViewById(R.id.now_munumber_text);
								final TextView nowNumber = (TextView) findViewById(R.id.now_munumber);
								if (slot == 18) {
									nowNumberText.setText(getText(R.string.woyou_service_number));
									nowNumber.setText("+" + Utils.getTitle_now_number(baseContext));
								} else if (slot == 255) {
									nowNumberText.setText(getText(R.string.Registered_mobile_number));
									nowNumber.setText("-");
								} else {
									nowNumberText.setText(titleName);
									nowNumber.setText("+" + titleNumber);
								}
								disWaitDialog();
								switchButtonSuccess(1);
							}
						}
					});
				} else {
					disWaitDialog();
					Utils.disProgressBar();
					Utils.messageDialog(baseContext, getString(R.string.oricantuse_title), getString(R.string.oricantuse));
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.switch_home_sim_255:
				Utils.twoButtonAlertDialog(baseContext, getString(R.string.remind), getString(R.string.askchangemsisdn), getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (showWait && !isFinishing()) {
									showWaitDialog(getString(R.string.Activating));
								}
								Utils.setIsOnK18(baseContext, false);
								Utils.setIsOnK255(baseContext, true);
								// Both fixed-slot buttons set the other-slot value to "266" and
								// clear any pending redownload, so doSCCommand picks the slot from
								// the flags and doNoSC loads the list straight away.
								Utils.setIsOnKother(baseContext, "266");
								needDownloadMsisdn = "";
								startDoCheckSCReady();
							}
						}, getString(android.R.string.cancel), null);
				break;
			case R.id.switch_home_sim_18:
				Utils.twoButtonAlertDialog(baseContext, getString(R.string.remind), getString(R.string.askchangemsisdn), getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (showWait && !isFinishing()) {
									showWaitDialog(getString(R.string.Activating));
								}
								Utils.setIsOnK18(baseContext, true);
								Utils.setIsOnK255(baseContext, false);
								Utils.setIsOnKother(baseContext, "266");
								needDownloadMsisdn = "";
								startDoCheckSCReady();
							}
						}, getString(android.R.string.cancel), null);
				break;
		}
	}

	private void getCheckTopupCode(MyNumber mMyNumber) {
		if(mnoCount >= numberLists.size()){
			setListView();
			disWaitDialog();
		}else if(mnoCount < numberLists.size()){
			getCheckTopupCode(numberLists.get(mnoCount++));
		}
    }

	@Override
	public void onActivityResult(int requestcode, int resultcode, Intent data) {
		switch (requestcode) {
			case 555:
				// Coming back from the email screen clears the flag and fetches the list, whatever
				// the result code.
				Utils.NEEDWRITEEMAIL = false;
				getMyNumber();
				break;
			case 556:
				if (resultcode == RESULT_OK) {
					// After a successful re-verification, the email screen is requested again if
					// no email is set. goMynumber then reloads.
					if (!Utils.loginInfo.getSetEmailExist()) {
						Utils.NEEDWRITEEMAIL = true;
					}
					goMynumber(listView);
				}
				break;
		}
	}

	/**
	 * Renders one row per MyNumber from the shared list. Each row's button is forwarded by
	 * position to the given click callback.
	 */
	class MyNumberAdapter extends ArrayAdapter<MyNumber> {
		private Context context;
		private List<MyNumber> lists;
		
		final ProductActivity.ItemButtonClick mItemButtonClick;
		public MyNumberAdapter(Context context, List<MyNumber> lists, ProductActivity.ItemButtonClick itemButtonClick) {
			super(context, 0, lists);
			this.context = context;
			this.lists = lists;
			this.mItemButtonClick = itemButtonClick;	
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				rowView = layoutInflater.inflate(R.layout.numberitem, null);
			}
			
			MyNumber number = lists.get(position);
			TextView msisdn = (TextView) rowView.findViewById(R.id.msisdn);
			TextView productTitle = (TextView) rowView.findViewById(R.id.producttitle);
			TextView country = (TextView) rowView.findViewById(R.id.countryname);
			TextView product = (TextView) rowView.findViewById(R.id.productname);
			TextView msisdnStatus = (TextView) rowView.findViewById(R.id.msisdnstatus);
			TextView downloadDate = (TextView) rowView.findViewById(R.id.downloaddate);
			TextView lookButton = (TextView) rowView.findViewById(R.id.look);
			
			// The row for the active slot has its button disabled and, as a side effect of drawing
			// it, writes its product name and number into the activity header.
			String currentSlot = Utils.getIsOnKother(baseContext);
			if(currentSlot.equals(String.valueOf(number.getSlot_number()))){
				lookButton.setBackgroundResource(R.drawable.g3);
 				lookButton.setClickable(false);
				final TextView nowNumber = (TextView) findViewById(R.id.now_munumber);
				final TextView nowNumberText = (TextView) findViewById(R.id.now_munumber_text);
				nowNumberText.setText(number.getProduct_name());
				nowNumber.setText("+"+number.getMsisdn());
			}else{
				lookButton.setBackgroundResource(R.drawable.title_bg);
 				lookButton.setClickable(true);
			}
			lookButton.setOnClickListener(new View.OnClickListener() {
		        @Override
			        public void onClick(View v) {
		            mItemButtonClick.onItemButtonClick(position);
		        }
		    });
			msisdn.setText("+" + number.getMsisdn());
			productTitle.setText(number.getProduct_title());
			country.setText(number.getCountry_name());
			product.setText(number.getProduct_name());
			downloadDate.setText(number.getDownload_date());
			lookButton.setText(getString(R.string.doswitch));
			lookButton.setVisibility(View.VISIBLE);
			if(!number.getDownload_date().isEmpty()){
				downloadDate.setText(getString(R.string.download_date)+number.getDownload_date());
			}
			msisdnStatus.setText("");
			// expired numbers hide the switch button
			if (number.getMsisdn_status().equals("Expire")) {
				msisdnStatus.setText(getString(R.string.expire));
				lookButton.setVisibility(View.GONE);
			}
			// The label chosen here overrides the one set above: rows flagged for redownload offer
			// a redownload instead of a switch.
			if (number.getRedownload()){
				lookButton.setText(getString(R.string.redownload));
			}else{
				lookButton.setText(getString(R.string.doswitch));
			}
			return rowView;
		}
	}
}

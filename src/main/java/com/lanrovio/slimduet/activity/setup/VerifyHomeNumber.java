/*
 * Runs the setup step that reads the SIM card's last slot through the shared connection in
 * Utils.mSmartCard and then either logs in directly or activates the card first. A card already
 * activated with a phone number goes straight to DoLogin. A card that is not activated but has a
 * number gets its identifiers posted to the activation server, and the APDUs that come back are
 * written to the card. The write outcome is reported back to the server, and only then does the
 * login run. initCardInfo runs in two passes: the first opens the card connection, and its enable
 * callback calls initCardInfo again to query the card. The IMSI and MSISDN fields and the values
 * stored through Utils carry the identifiers between the asynchronous callbacks, and only a login
 * that returns 200 finishes with RESULT_OK.
 */
package com.lanrovio.slimduet.activity.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.utils.DoLogin;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.duosim.SmartCard;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;
import com.lanbemex.duosim2.CardInfo;
import com.lanbemex.duosim2.SimChannelApi;
import com.lanbemex.duosim2.SlotInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyHomeNumber extends Activity {

	private boolean showWait = true;
	/**
	 * Holds the IMSI of the card's last slot. It is reset to empty on each initCardInfo pass and
	 * filled by the slot-info callback, which must run before the login branch reads it.
	 */
	private String IMSI;
	private String MSISDN;

	private boolean isActivated = false;
	/**
	 * Stays true until the card connection reports it is enabled. It is then cleared so the second
	 * initCardInfo pass doesn't show a second progress bar.
	 */
	private boolean isNeedProcess = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_inputhomenumber);
		// Starts as cancelled so that back presses and every failure dialog leave the caller with
		// RESULT_CANCELED; only a 200 login switches the result to RESULT_OK.
		this.setResult(RESULT_CANCELED);
		initView();
	}

	public void initView() {
		Utils.debugLog(this, "VerifyActivity_initView");
		// Any shared card connection left from earlier is shut down and cleared, so initCardInfo
		// always opens a fresh one.
		if (Utils.mSmartCard != null) {			
			Utils.debugLog(this, "VerifyActivity_initView_mSmartCard !=null");
			Utils.mSmartCard.shutdown();
		}
		Utils.mSmartCard=null;
		
		initCardInfo();
	}

	public void initCardInfo() {		
		// Cleared first so that a number from an earlier pass can never feed the activation
		// request.
		IMSI="";
		MSISDN="";
		// Without a connection, the else branch creates one and comes back here once it is
		// enabled; with a connection, the card is queried.
		if (Utils.mSmartCard != null) {
			Utils.debugLog(this, "VerifyActivity_initCardInfo_做卡片");
			// Skipped when initCardInfo runs again after the card is enabled, because the
			// progress bar shown while opening the card is still visible.
			if(isNeedProcess){
				Utils.showProgressBar(this,getString(R.string.oti_init));
			}
			
			Utils.mSmartCard.getCardInfo(new SimChannelApi.CardInfoResponse() {
				@Override
				public void cardInfoResponse(final CardInfo cardInfo) {
					if (cardInfo != null) {
						Utils.debugLog(VerifyHomeNumber.this, "VerifyActivity_initCardInfo_getCardinfo");
						if (cardInfo.getCurrentUsedSlot() == 18) {							
							Utils.setIsOnK18(VerifyHomeNumber.this, true);
						} else {
							Utils.setIsOnK18(VerifyHomeNumber.this, false);
						}
						// Only a card whose preload status is not NOPRELOAD is read further. The
						// slot read is the last one, at index getTotalSlot() - 1, so a card
						// reporting 4 slots is read at index 3.
						if (cardInfo.getPreloadStatus() != CardInfo.NOPRELOAD) {
							Utils.mSmartCard.getSlotInfo(cardInfo.getTotalSlot() - 1, new SimChannelApi.SlotInfoResponse() {
								@Override
								public void slotInfoResponse(SlotInfo slotInfo) {
										if (slotInfo != null) {
											IMSI = slotInfo.getIMSI();
											MSISDN = slotInfo.getMSISDN();											
											// There are three outcomes. A card that is not
											// activated but has a number goes to server
											// activation. A card with no number shows the
											// can't-use dialog and closes. An activated card with
											// a number logs in with its master id.
											if (!cardInfo.isActivated() && !MSISDN.isEmpty()) {
												Utils.setSelfRefreshKey(VerifyHomeNumber.this, "0");
												Utils.debugLog(VerifyHomeNumber.this, "VerifyActivity_initCardInfo_requestVerifyMsisdn");
												requestVerifyMsisdn(IMSI, MSISDN);
											} else if (MSISDN.isEmpty()) {
												Utils.disProgressBar();
												Utils.oneButtonAlertDialog(VerifyHomeNumber.this, getString(R.string.oricantuse_title), getString(R.string.oricantuse), getString(android.R.string.ok),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																finish();
															}
														});
											} else {
												Utils.debugLog(VerifyHomeNumber.this, "VerifyActivity_initCardInfo_有開卡有MSISDN 做登入");
												Utils.mSmartCard.getMasterId(new SimChannelApi.StringResponse() {
													@Override
													public void stringResponse(String masterid) {
														if (masterid != null) {
															// The three identifiers are stored first and then
															// read back for DoLogin, so the stored values match
															// what the login sends.
															Utils.setQMasterId(VerifyHomeNumber.this,masterid);											
															Utils.setQMsisdn(VerifyHomeNumber.this, MSISDN);
															Utils.setQImsi(VerifyHomeNumber.this, IMSI);
															Utils.setSelfRefreshKey(VerifyHomeNumber.this, "0");
															new DoLogin(VerifyHomeNumber.this,Utils.getQMasterId(VerifyHomeNumber.this),Utils.getQMsisdn(VerifyHomeNumber.this),Utils.getQImsi(VerifyHomeNumber.this),
																	new DoLogin.LoginCallBack() {
																@Override
																public void LoginResult(int responseCode) {
																	Utils.disProgressBar();
																	// Any code other than 200 goes through
																	// showErrorMessage, which ends in a dialog that
																	// finishes the activity.
																	if (responseCode == 200) {
																		VerifyHomeNumber.this.setResult(RESULT_OK);
																		finish();
																	} else {
																		showErrorMessage(responseCode);
																	}
																}
															});
														}else{
															Utils.disProgressBar();
															closeDialog();
														}
													}
												});
											}
										}else{
											Utils.disProgressBar();
											closeDialog();
										}
								}
							});
						}else{
							Utils.disProgressBar();
							closeDialog();
						}
					}else{
						Utils.disProgressBar();
						closeDialog();
					}
				}
			});
		}else{
		   // If an earlier pass already put up a progress bar, it is dismissed before the new one
		   // is shown, so bars don't stack.
		   if(!isNeedProcess){
			   Utils.disProgressBar();
		   }
		   Utils.debugLog(this, "VerifyActivity_initCardInfo_ check smartcard");
		   Utils.showProgressBar(this,getString(R.string.oti_init));
		   // The new connection goes into the shared static field. OnEnabled checks that field
		   // again before calling initCardInfo again, which then takes the card-query branch.
		   Utils.mSmartCard = new SmartCard(VerifyHomeNumber.this, new SmartCard.OnEnabledListener() {
			 @Override
			public void OnEnabled(boolean enabled) {
				 
				if (enabled) {				
					if (Utils.mSmartCard != null) {
						isNeedProcess = false;
						Utils.debugLog(VerifyHomeNumber.this, "VerifyActivity_initCardInfo_otiType:" + Utils.mSmartCard.getOtiType());
						initCardInfo();
					}else{
						Utils.disProgressBar();
						closeDialog();
					}
				} else {
					Utils.disProgressBar();
					closeDialog();
				}
			}
		});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the master id from the card and passes it to queryServer together with the IMSI and
	 * number. A null master id ends the flow in the can't-use dialog.
	 */
	public void requestVerifyMsisdn(final String imsi, final String msisdn) {
		
		Utils.mSmartCard.getMasterId(new SimChannelApi.StringResponse() {				
			@Override
			public void stringResponse(final String masterid) {
				if (masterid != null) {
				    queryServer(masterid, imsi, msisdn);
				}else{
					Utils.disProgressBar();
					closeDialog();
				}
			}
		});	
	}
	/**
	 * Stores the three identifiers for the login that follows a successful activation. It then
	 * posts them as JSON, with the user token and app id headers, to the activation URL.
	 */
	private void queryServer(final String masterid, final String imsi,
			final String msisdn) {
		Utils.setQImsi(this, imsi);
		Utils.setQMasterId(this, masterid);
		Utils.setQMsisdn(this, msisdn);

		final String url = Utils.getActivationUrl();
		Utils.debugLog(this, "activation:" + url);

		List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("Content-Type", "application/json"));
		header.add(new BasicHeader("vsftoken", Utils.getUserToken(this)));
		header.add(new BasicHeader("app_id", Utils.getAPPID()));

		JSONObject object = new JSONObject();
		try {
			object.put("master_id", masterid);
			object.put("queen_msisdn", msisdn);
			object.put("queen_imsi", imsi);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Utils.debugLog(this, "綁卡資所需資料:" + object.toString());

		MyHttpClient.doPost(this, url, header, object.toString(), new MyHttpClientInterface() {
			@Override
			public void stringHttpResponseSuccess(String response) {
				// A resultCode of "200" with an sms array counts as success. Every content item of
				// every sms entry is Base64-decoded with NO_WRAP and added, in order, to one flat
				// list. With two sms entries holding 2 and 1 contents, the list gets 3 APDUs, and
				// msgId ends up as the second entry's messageId, because each entry overwrites it.
				boolean isResOK = false;
				List<byte[]> apduLists = null;
				String errMsg = getString(R.string.oti_http_verify_error);
				String msgId = null;

				if (response != null) {
					Utils.debugLog(VerifyHomeNumber.this,"requestVerifyMsisdn:" + response);

					try {
						JSONObject object = new JSONObject(response);
						String status = object.optString("resultCode");
						if (status.equals("200")) {
							JSONArray smss = object.optJSONArray("sms");
							// A 200 response without an sms array leaves isResOK false, so the
							// default verify-error text is shown.
							if (smss != null) {
								apduLists = new ArrayList<byte[]>();
								for (int i = 0; i < smss.length(); i++) {
									JSONObject sms = smss.getJSONObject(i);
									msgId = sms.optString("messageId");
									JSONArray contents = sms.optJSONArray("content");
									if (contents != null) {
										for (int j = 0; j < contents.length(); j++) {
											JSONObject content = contents.optJSONObject(j);
											String apduStr = content.optString("apdu");
											byte[] apdu = Base64.decode(apduStr, Base64.NO_WRAP);
											apduLists.add(apdu);
										}
									}
								}
								isResOK = true;
							}
						} else if (status.equals("001")) {
							errMsg = getString(R.string.verifycodeexpired);
						} else if (status.equals("002")) {
							errMsg = getString(R.string.please_input_verify_code);
						}

					} catch (JSONException e) {
						isResOK = false;
					}
				}

				if (isResOK) {
					writeActivationToSIM(msgId, apduLists);
				} else {
					Utils.disProgressBar();
					Utils.messageArrivaDialog(VerifyHomeNumber.this, getString(R.string.error), errMsg);
				}

			}

			@Override
			public void stringHttpResponseFail(int responsecode) {
				Utils.disProgressBar();
				Utils.debugLog(getApplicationContext(),"requestVerifyMsisdn err: " + responsecode);
				showErrorMessage(responsecode);
			}

		});
	}

	/**
	 * Sends all decoded APDUs to the card in one call. The listener's succ flag is not used;
	 * success is judged from the result message alone.
	 */
	private void writeActivationToSIM(final String msgId, List<byte[]> apduLists) {	     
		if (Utils.mSmartCard != null && apduLists != null) {

			Utils.mSmartCard.writeAPDUtoSC(apduLists,new SmartCard.OnWriteAPDUResponseListener() {
						@Override
						public void onResponse(boolean succ,String resultMessage) {

							Utils.debugLog(VerifyHomeNumber.this,"Verify...resultMessage=" + resultMessage);

							boolean result = false;
							if (resultMessage == null) {
								result = false;
							} else {
								// The message must split on commas into exactly six fields, and
								// the sixth must parse to 4. For example, "a,b,c,d,e,4" counts as
								// success, while five fields or a last field of 3 do not.
								String[] resMsg = resultMessage.split(",");

								if (resMsg.length == 6) {
									int resultCode = Integer.parseInt(resMsg[5]);
									if (resultCode == 4) {
										result = true;
									} else {
										result = false;
									}
								} else {
									result = false;
								}
							}

							// The outcome is reported to the server whether or not the write
							// succeeded, so failures are sent as well.
							notifyActivationResult(result, msgId);
						}
					});
			
		}
	}

	/**
	 * Sends a GET to a URL built from the message id and the write outcome. Activation counts as
	 * successful only when the card write succeeded and the server answers with status "Success".
	 */
	private void notifyActivationResult(final boolean succ, final String msgId) {
		String url = Utils.getActivationResultUrl(msgId, succ);
		Utils.debugLog(this, "activation notify:" + url);

		List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("vsftoken", Utils.getUserToken(this)));
		header.add(new BasicHeader("app_id", Utils.getAPPID()));

		MyHttpClient.doGet(this, url, header,new MyHttpClientInterface() {
					@Override
					public void stringHttpResponseSuccess(String response) {
						boolean isResOK = false;

						if (response != null) {
							Utils.debugLog(VerifyHomeNumber.this,"activation notify:" + response);
							try {
								JSONObject object = new JSONObject(response);
								String status = object.optString("status");
								if (status.equals("Success")) {
									isResOK = true;
								}
							} catch (JSONException e) {
								isResOK = false;
							}
						}

						if (isResOK && succ) {
							showResult(true);
						} else {
							showResult(false);
						}

					}

					@Override
					public void stringHttpResponseFail(int responsecode) {
						Utils.disProgressBar();
						Utils.debugLog(getApplicationContext(),"activation notify err: " + responsecode);
						// A failed notify request is shown as an activation failure rather than
						// through showErrorMessage.
						showResult(false);
					}

				});
	}

	/**
	 * On success, logs in with the master id, number and IMSI that queryServer stored. On failure,
	 * shows the activation-failed dialog, and pressing OK closes the activity with the result
	 * still cancelled.
	 */
	private void showResult(final boolean succ) {
		Utils.debugLog(getApplicationContext(), "activation 寫卡狀態: " + succ);

		if (succ) {
			new DoLogin(VerifyHomeNumber.this,Utils.getQMasterId(this),Utils.getQMsisdn(this),Utils.getQImsi(this),new DoLogin.LoginCallBack() {
				@Override
				public void LoginResult(int responseCode) {
					Utils.disProgressBar();
					if (responseCode == 200) {
						VerifyHomeNumber.this.setResult(RESULT_OK);
						finish();
					} else {
						showErrorMessage(responseCode);
					}
				}
			});
		} else {
			Utils.disProgressBar();
			Utils.oneButtonAlertDialog(this, getString(R.string.remind),
					getString(R.string.activation_fail),
					getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

		}
	    
	}

	/**
	 * Maps an HTTP or login code to a dialog title and message. The title defaults to the error
	 * string; codes 400, 404, 408, -2 and anything at or above 500 use the remind title instead.
	 * For example, 503 falls to the default branch and gets the server-error text, while 302 gets
	 * the request-timeout text.
	 */
	private void showErrorMessage(int responsecode) {
		Utils.disProgressBar();

		String title = getString(R.string.error);
		String message = "";

		switch (responsecode) {
		case 400:
			title = getString(R.string.remind);
			message = getString(R.string.id_password_incorrect);
			break;
		case 401:
			message = getString(R.string.id_password_incorrect);
			break;
		case 403:
			message = getString(R.string.user_suspend);
			break;
		case 404:
			title = getString(R.string.remind);
			message = getString(R.string.id_password_incorrect);
			break;
		case 408:
			title = getString(R.string.remind);
			message = getString(R.string.sms_error);
			break;
		case 423:
		// Codes 423 and 451 share the too-many-logins message under the default error title.
		case 451:
			message = getString(R.string.login_more_than_number);
			break;

		default:
			if (responsecode >= 500) {
				title = getString(R.string.remind);
				message = getString(R.string.server_error_please_wait);
			} else if (responsecode == -2) {
				title = getString(R.string.remind);
				message = getString(R.string.login_internet_error);
			} else {
				message = getString(R.string.request_timeout);
			}

			break;
		}
		Utils.oneButtonAlertDialog(VerifyHomeNumber.this, title, message,getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
	}
	/**
	 * Used by the failure branches where the card, slot info or master id is missing. Confirming
	 * the dialog finishes the activity with the result still cancelled.
	 */
	public void closeDialog() {	    
		    Utils.oneButtonAlertDialog(VerifyHomeNumber.this,  getString(R.string.oricantuse_title), getString(R.string.oricantuse), getString(R.string.yes),
		            new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	finish();
		                }
		            });
	}
}

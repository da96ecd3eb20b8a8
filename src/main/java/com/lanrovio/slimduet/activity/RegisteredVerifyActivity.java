/*
 * Second step of registration: it takes the code the user received by SMS and asks the server to
 * confirm it, together with the number and email passed from RegisteredActivity. verifyMsisdn
 * posts all three and, on status 200, shows the server's popupMessage. Confirming that message
 * stores subscriberId in Utils.SUBSCRIBER_ID and through setUserSubscriberId, then returns
 * RESULT_OK with login_path. reSendOTPSMS repeats the send-code request and speaks up only when
 * the server refuses. The userid, useremail and login_path extras are read once in onCreate and
 * reused by both requests.
 */
package com.lanrovio.slimduet.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.utils.GetLanguage;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisteredVerifyActivity extends BaseActivity implements View.OnClickListener {

	private String pageName;
	private Handler handler = new Handler();
	/**
	 * Taken from the extras in onCreate and used unchanged in both request bodies.
	 */
	private String userId,userEmail;
	/**
	 * Echoed back in the result intent so RegisteredActivity can read it in onActivityResult.
	 */
	private int path = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(
				R.layout.activity_register_verifymsisdn, null));
		LinearLayout ll = (LinearLayout) findViewById(R.id.sublayout);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		pageName = "verifyMsisdn";
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		userId = getIntent().getStringExtra("userid");
		userEmail = getIntent().getStringExtra("useremail");
		path = getIntent().getIntExtra("login_path", 0);
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		setTitle(getString(R.string.Register));
		
		ImageButton bk = (ImageButton) findViewById(R.id.titleleftimagebutton);
		bk.setVisibility(View.VISIBLE);
		bk.setOnClickListener(this);

		Button verifyOTP_sms = (Button) findViewById(R.id.verifyOTP_sms);
		verifyOTP_sms.setOnClickListener(this);

		Button btn_resend = (Button) findViewById(R.id.resend_sms);
		btn_resend.setOnClickListener(this);

	}
	
	private void verifyMsisdn(String userOTP) {
		// When Utils reports no mobile network, only a dialog is shown and no request is made.
		if (!Utils.isMobileNetworkAvailable(this)) {
			Utils.messageDialog(this, getString(R.string.remind), getString(R.string.login_internet_error));
		}else{
			// Same number and verification_type as the send-code request, plus the email and the
			// typed code.
			JSONObject param = new JSONObject();
			try {
				param.put("email", userEmail);
				param.put("queen_msisdn", userId);
				param.put("verification_type", "1");
				param.put("verification_code", userOTP);
				param.put("lang", GetLanguage.Lang());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Uses a different endpoint from the send-code request in reSendOTPSMS.
			String url = Utils.getCreatWithEmail();
			showWaitDialog(getString(R.string.processing));
			
			List<Header> header = new ArrayList<Header>();
			Utils.debugLog(getApplicationContext(), "registered param:"+param);
			header.add(new BasicHeader("Content-Type","application/json"));
			header.add(new BasicHeader("User-Agent","Android"));
			header.add(new BasicHeader("app_id",Utils.getAPPID()));		

			MyHttpClient.doPost(RegisteredVerifyActivity.this, url, header, param.toString(), new MyHttpClientInterface() {
	            @Override
	            public void stringHttpResponseSuccess(final String response) {
	            	disWaitDialog();
	            	Utils.debugLog(getApplicationContext(),"getOTPSMS Success:"+response);
	            	if(response!=null){
	            		try {
							JSONObject object = new JSONObject(response);
							String status = object.optString("status");
							String error = object.optString("error");
							// Kept final so the success dialog's listener can store it after the
							// user confirms.
							final String SUBSCRIBER_ID = object.optString("subscriberId");
							String popupMessage = object.optString("popupMessage");
							
							if(status.equals("200")){
								// store the new subscriber id once the user confirms
								Utils.oneButtonAlertDialog(RegisteredVerifyActivity.this.baseContext,
										RegisteredVerifyActivity.this.getString(R.string.remind),
										popupMessage,
										RegisteredVerifyActivity.this.getString(android.R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,	int which) {
												// Both the static Utils field and
												// setUserSubscriberId get the id before the result
												// is set and the screen closes.
												Utils.SUBSCRIBER_ID = SUBSCRIBER_ID;
								            	Utils.setUserSubscriberId(baseContext, SUBSCRIBER_ID);
								            	
								            	Intent intent = new Intent();
												intent.putExtra("login_path", path);
												setResult(RESULT_OK, intent);
												finish();
											}
										});				            	
							}else{
								// A refused code only dismisses the dialog and keeps the screen
								// open, so the user can type it again or ask for a new code.
								Utils.oneButtonAlertDialog(RegisteredVerifyActivity.this.baseContext,
										RegisteredVerifyActivity.this.getString(R.string.remind),
										error,
										RegisteredVerifyActivity.this.getString(android.R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,	int which) {
												dialog.dismiss();
											}
										});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
	            	}
	            }
	            @Override
	            public void stringHttpResponseFail(int responsecode) {
	            	disWaitDialog();
	            	Utils.debugLog(getApplicationContext(), "getOTPSMS err: "+responsecode );
	            	showErrorMessage(responsecode);
	            }
	        }); 
		}
	}
	
	/**
	 * Posts the same body to the same endpoint as RegisteredActivity.getOTPSMS, so a new code is
	 * requested for the same number.
	 */
	public void reSendOTPSMS() {
		if (!Utils.isMobileNetworkAvailable(this)) {
			Utils.messageDialog(this, getString(R.string.remind), getString(R.string.login_internet_error));
		}else{
			JSONObject param = new JSONObject();
			try {
				param.put("queen_msisdn", userId);
				param.put("verification_type", "1");
				param.put("lang", GetLanguage.Lang());		
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url = Utils.getOTPVerifyMsisdn();
			showWaitDialog(getString(R.string.processing));
			   List<Header> header = new ArrayList<Header>();
			   Utils.debugLog(getApplicationContext(), "registered param:"+param);
			   header.add(new BasicHeader("Content-Type","application/json"));
			   header.add(new BasicHeader("User-Agent","Android"));
			   header.add(new BasicHeader("app_id",Utils.getAPPID()));
	           MyHttpClient.doPost(RegisteredVerifyActivity.this, url, header, param.toString(), new MyHttpClientInterface() {
	            @Override
	            public void stringHttpResponseSuccess(String response) {
	            	disWaitDialog();
	            	Utils.debugLog(getApplicationContext(),"reSendOTPSMS Success:"+response);
	            	if(response!=null){
	            		try {
							JSONObject object = new JSONObject(response);
							String status = object.optString("status");
							String error = object.optString("error");
							// Success stays silent. A refusal shows the error and closes this
							// screen on OK without setting a result, and RegisteredActivity then
							// finishes as well, because it closes on any result for 988.
							if(!status.equals("200")){
								Utils.oneButtonAlertDialog(RegisteredVerifyActivity.this.baseContext,
										RegisteredVerifyActivity.this.getString(R.string.remind),
										error,
										RegisteredVerifyActivity.this.getString(android.R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,	int which) {
												RegisteredVerifyActivity.this.finish();
											}
										});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
	            	}
	            }
	            @Override
	            public void stringHttpResponseFail(int responsecode) {
	            	disWaitDialog();
	            	Utils.debugLog(getApplicationContext(), "reSendOTPSMS err: "+responsecode );
	            	showErrorMessage(responsecode);
	            }
	        }); 
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closing here returns no result, which also makes RegisteredActivity finish.
		case R.id.titleleftimagebutton:
			finish();
			break;
		case R.id.verifyOTP_sms:
			EditText otpCode = (EditText) findViewById(R.id.optpassword);
			String str_otpCode = otpCode.getText().toString().trim();

			// An empty code is caught here, so the server is never asked to check one.
			if(str_otpCode.isEmpty()){
				Utils.oneButtonAlertDialog(RegisteredVerifyActivity.this,
						getString(R.string.remind),
						getString(R.string.need_input_otp_code),
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
							}
						});
				break;
			}
			
			verifyMsisdn(str_otpCode);
			break;
		case R.id.resend_sms:
			reSendOTPSMS();
			// The toast appears whatever reSendOTPSMS did, including when it only showed the
			// no-network dialog.
			Utils.showToast(baseContext,getString(R.string.resendverifytoast));
			break;
		}
	}
}

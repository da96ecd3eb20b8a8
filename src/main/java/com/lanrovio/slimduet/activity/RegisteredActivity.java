/*
 * First step of registration: it collects a mobile number and an email, checks them, and asks the
 * server to send an SMS code to the number. onClick validates the fields in a fixed order and
 * calls getOTPSMS. getOTPSMS posts a JSON body and, on status 200, opens RegisteredVerifyActivity
 * for result with request code 988. Whatever that screen returns, onActivityResult first takes any
 * login_path it sends back and then finishes this one. The screen also shows an agreement line
 * whose terms part opens LegalMessage.
 */
package com.lanrovio.slimduet.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.setup.LegalMessage;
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

public class RegisteredActivity extends BaseActivity implements View.OnClickListener {
	
	private String pageName;
	/**
	 * Created once in initLoginAgreement and shared by every legal link, so each click overwrites
	 * SERVER_NO before launching.
	 */
	private Bundle bundleLegal;
	private Intent legalMessage1;
	/**
	 * Login-flow marker from the login_path extra (0 when absent); it is passed to the verify
	 * screen and updated from that screen's result.
	 */
	private int path = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflates this screen into baseLayout supplied by BaseActivity, then stretches the
		// sublayout to fill it.
		baseLayout.addView(getLayoutInflater().inflate(
				R.layout.activity_registered, null));
		LinearLayout ll = (LinearLayout) findViewById(R.id.sublayout);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		pageName = "取SMS";
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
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

		Button getOTP_sms = (Button) findViewById(R.id.getOTP_sms);
		getOTP_sms.setOnClickListener(this);

		Button finish_activity = (Button) findViewById(R.id.finish_activity);
		finish_activity.setOnClickListener(this);

		initLoginAgreement();
	}
	
	/**
	 * Needs bundleLegal to exist, which initLoginAgreement guarantees before any span can be
	 * tapped.
	 */
	private void intentLegal(int legalNo) {
		Intent legalMessage1 = new Intent();
		legalMessage1.setClass(this, LegalMessage.class);
		bundleLegal.putInt("SERVER_NO", legalNo);
		legalMessage1.putExtras(bundleLegal);
		startActivity(legalMessage1);
	}

	private void initLoginAgreement() {
		TextView textView1 = (TextView) findViewById(R.id.textView2);
		bundleLegal = new Bundle();
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder();

		String regularText = getString(R.string.login_agree);
		String clickableText1 = getString(R.string.login_service_terms_and_conditions);
		String andText = getString(R.string.login_agreee);

		spanBuilder.append(regularText);
		spanBuilder.append(clickableText1);
		
		// The range is taken right after the terms text is appended: with a 10-character prefix
		// and 8-character terms the length is 18, so the span covers 10 to 18. andText is appended
		// afterwards and stays outside the span.
		spanBuilder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				intentLegal(0);
			}
		}, spanBuilder.length() - clickableText1.length(),
		spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// Colours the same range as the clickable span black.
		spanBuilder.setSpan(new ForegroundColorSpan(Color.BLACK),
				spanBuilder.length() - clickableText1.length(),
				spanBuilder.length(),
				1);
		spanBuilder.append(andText);

		textView1.setText(spanBuilder);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		textView1.setMovementMethod(LinkMovementMethod.getInstance());
		
		initCardInfor();
	}
	
	public void initCardInfor() {
	}
	
	public void getOTPSMS(final String userid,final String useremail) {
		// When Utils reports no mobile network, only a dialog is shown and no request is made.
		if (!Utils.isMobileNetworkAvailable(this)) {
			Utils.messageDialog(this, getString(R.string.remind), getString(R.string.login_internet_error));
		}else{
			// Sends the number as queen_msisdn with verification_type 1 and the current language;
			// the email is not sent here but is carried to the verify screen.
			final JSONObject param = new JSONObject();
			try {
				param.put("queen_msisdn", userid);
				param.put("verification_type", "1");
				param.put("lang", GetLanguage.Lang());	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url = Utils.getOTPVerifyMsisdn();
			// The wait dialog is closed in both the success and the fail callback.
			showWaitDialog(getString(R.string.processing));
			   List<Header> header = new ArrayList<Header>();
			   Utils.debugLog(getApplicationContext(), "registered param:"+param);
			   header.add(new BasicHeader("Content-Type","application/json"));
			   header.add(new BasicHeader("User-Agent","Android"));
			   header.add(new BasicHeader("app_id",Utils.getAPPID()));
	           MyHttpClient.doPost(RegisteredActivity.this, url, header, param.toString(), new MyHttpClientInterface() {
	            @Override
	            public void stringHttpResponseSuccess(String response) {
	            	disWaitDialog();
	            	Utils.debugLog(getApplicationContext(),"getOTPSMS Success:"+response);
	            	// A null body or unparseable JSON leaves the screen unchanged, with the wait
	            	// dialog already closed.
	            	if(response!=null){
	            		try {
							JSONObject object = new JSONObject(response);
							String status = object.optString("status");
							String error = object.optString("error");
							// Only status 200 moves on; any other status shows the server's error
							// text and closes this screen when OK is pressed.
							if(status.equals("200")){
								Intent intent = new Intent(RegisteredActivity.this.baseContext,RegisteredVerifyActivity.class);
								intent.putExtra("userid", userid);
								intent.putExtra("useremail", useremail);
								intent.putExtra("login_path", path);
								// The request code 988 is the one matched in onActivityResult.
								startActivityForResult(intent, 988);
							}else{
								Utils.oneButtonAlertDialog(RegisteredActivity.this.baseContext,
										RegisteredActivity.this.getString(R.string.remind),
										error,
										RegisteredActivity.this.getString(android.R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,	int which) {
												RegisteredActivity.this.finish();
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
	
	@Override
	public void onActivityResult(int requestcode, int resultcode, Intent data) {		
		// Any result for 988, OK or cancelled, closes this screen; login_path from the returned
		// intent replaces path, and the current value is kept when the extra or the intent is
		// missing.
		switch(requestcode){
		case 988:	
			if(data != null){
				path = data.getIntExtra("login_path", path);
			}
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleleftimagebutton:
		case R.id.finish_activity:
			finish();
			break;
		case R.id.getOTP_sms:		
			EditText userid = (EditText) findViewById(R.id.userid);
			String str_userid = userid.getText().toString().trim();
			
			EditText useremail = (EditText) findViewById(R.id.useremail);
			String str_useremail = useremail.getText().toString().trim();
			
			// The checks run in order: both empty, then number, then email, then email format. The
			// first failure shows its dialog and stops, so an empty number with a malformed email
			// reports only the missing number.
			if(str_userid.isEmpty() && str_useremail.isEmpty()){
				Utils.oneButtonAlertDialog(RegisteredActivity.this,
						getString(R.string.remind),
						getString(R.string.Registered_both_isnull),
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
							}
						});
				break;
			}
			
			if(str_userid.isEmpty()){
				Utils.oneButtonAlertDialog(RegisteredActivity.this,
						getString(R.string.remind),
						getString(R.string.Registered_mobile_number_isnull),
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
							}
						});
				break;
			}
			
			if(str_useremail.isEmpty()){
				Utils.oneButtonAlertDialog(RegisteredActivity.this,
						getString(R.string.remind),
						getString(R.string.Registered_email_isnull),
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
							}
						});
				break;
			}
			
			// The format rule itself lives in Utils.isEmailValid.
			if(Utils.isEmailValid(str_useremail)==false){
				Utils.messageDialog(RegisteredActivity.this, getString(R.string.remind), getString(R.string.email_error));
				break;
			}		
			getOTPSMS(str_userid,str_useremail);
			break;
		}
	}
}

/*
 * Collects an email address, a country calling code and a contact mobile number, checks them, and
 * posts them as JSON to the send-email endpoint. When the country field gains focus, a picker
 * opens; it is built from the bundled country_code.txt asset and writes the chosen code back as
 * "+code". The confirm button checks the three fields before doSendEmail runs. A 200 status leads
 * to a success dialog whose OK button logs in again through DoLogin, and a successful login
 * updates shared Utils flags before leaving the screen.
 */
package com.lanrovio.slimduet.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.utils.CountryCode;
import com.lanrovio.slimduet.utils.DoLogin;
import com.lanrovio.slimduet.utils.GetLanguage;
import com.lanrovio.slimduet.utils.SpinnerStringAdapter;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendEmailActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener{
	/**输入邮箱错误代码***/
	private TextView mailError;
	/** 邮箱数据**/
	private EditText inputEmail;
	/**确认**/
	private Button fButton;

	private TextView et;
	private TextView emailRewardDescription;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_email);
		// Starts with the soft keyboard hidden; initUserNumber also hides it before and after
		// showing the country picker.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mailError = (TextView) findViewById(R.id.inputemail_error_text);
		
		inputEmail = (EditText) findViewById(R.id.input_email);
		
		fButton = (Button) findViewById(R.id.confirm);
		loadLoginContent(true);
		emailRewardDescription=(TextView) findViewById(R.id.email_reward_description);
		emailRewardDescription.setText(Utils.loginInfo.getIsSubscriberEmailExist());
		EditText spinnerNumber = (EditText)findViewById(R.id.number_list);
		// The country field acts as a button: gaining focus calls onFocusChange, which opens the
		// picker built in initUserNumber.
		spinnerNumber.setOnFocusChangeListener(this);
		fButton.setOnClickListener(this);
	}

	/**
	 * This runs only after onClick has checked the fields, which ensures the country field
	 * contains a '+' so that index 1 below exists. The wait dialog stays up until one of the two
	 * callbacks dismisses it.
	 */
	private void doSendEmail() {
		showWaitDialog(getString(R.string.processing));
		String url = Utils.getSendEmailUrl();
		Utils.debugLog(getApplicationContext(),
				"doSendEmail url: " + url);
		List<Header> header = new ArrayList<Header>();
		// The request carries the stored user token, a JSON content type and the app id as
		// headers.
		header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
		header.add(new BasicHeader("Content-type", "application/json"));
		header.add(new BasicHeader("app_id", Utils.getAPPID()));

		JSONObject params = new JSONObject();
		String countryNumber;
		String contactMobileNumber;

		try {
			// The field holds text like "+86". Splitting on the escaped plus gives ["", "86"], so
			// index 1 is the bare code sent as countryCode.
			String countryParts[] = ((EditText)findViewById(R.id.number_list)).getText().toString().split("\\+");
			countryNumber = countryParts[1];
			contactMobileNumber = ((EditText)findViewById(R.id.contact_mobile_number)).getText().toString();
			params.put("email", inputEmail.getText());
			params.put("lang", GetLanguage.PaymentLang());
			params.put("countryCode", countryNumber);
			params.put("contactMobileNumber", contactMobileNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Utils.debugLog(baseContext, "email first params..."+params.toString());
		MyHttpClient.doPost(baseContext, url, header, params.toString(),
				new MyHttpClientInterface() {
					@Override
					public void stringHttpResponseSuccess(String response) {
						disWaitDialog();
						boolean isRes = false;
						
						Utils.debugLog(
								getApplicationContext(),
								"doSendEmail Re_Success: " + response);
						// A null response only dismisses the wait dialog and shows no message.
						if(response != null){
							try {
								JSONObject object = new JSONObject(response);
								// optInt yields 0 when status is missing or not a number, which
								// leads to the error dialog.
								int responseCode = object.optInt("status");
								// The subscriber_data_id is stored before the status check, so it
								// is overwritten even on a failed request, and with an empty
								// string when the key is absent.
								Utils.loginInfo.setSubscriberDataId(object.optString("subscriber_data_id"));
								String errorMsg = object.optString("error");
								if(responseCode==200){
									isRes = true;
								}

								if (isRes ) {
									callSuccessDialog();
								} else {
									// The server's error text becomes the dialog message; when the
									// key is absent, optString makes it empty.
									Utils.oneButtonAlertDialog(
											baseContext,
                                            getString(R.string.remind),
                                            errorMsg,
											getString(R.string.popup_isnull_msg),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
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
						Utils.debugLog(getApplicationContext(),
								"doSendEmail Re_Fail: " + responsecode);
						// Failures pass the code to the inherited showErrorMessage, after the wait
						// dialog is closed.
						showErrorMessage(responsecode);
					}

				});
	}

	/**
	 * Confirms that the email was saved, then on OK refreshes the login with the stored master id,
	 * msisdn and imsi before leaving this screen.
	 */
	protected void callSuccessDialog() {
		Utils.oneButtonAlertDialog(this,
                getString(R.string.remind),
                getString(R.string.input_user_email_success),
				this.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showWaitDialog(getString(R.string.processing));
						new DoLogin(SendEmailActivity.this,Utils.getQMasterId(SendEmailActivity.this),Utils.getQMsisdn(SendEmailActivity.this),Utils.getQImsi(SendEmailActivity.this), new DoLogin.LoginCallBack() {
							@Override
							public void LoginResult(int responseCode) {
								disWaitDialog();
								// Any code other than 200 shows an error and keeps the user on
								// this screen.
								if(responseCode!=200){
                                    showErrorMessage(responseCode);
								} else{
									// Clears the need-email flag and records the email as set in
									// the shared Utils state, so the change is in place before
									// this activity finishes.
									Utils.NEEDWRITEEMAIL = false;
									Utils.loginInfo.setSetEmailExist(true);
									Utils.IS_BACKFORMAIL = true;
									// With no "path_login" extra the default is 0. The result goes
									// back to the caller as RESULT_OK. Any other value opens the
									// tab activity instead.
									if(getIntent().getIntExtra("path_login", 0)==0){
										setResult(RESULT_OK);
										finish();
									}
									else{
										Utils.gotoTabActivity(SendEmailActivity.this);
										finish();
									}
								}
							}
						});
					}
				});
	}

	/** 确认退出对话框 */
	private void exitDialog() {
		Utils.twoButtonAlertDialog(this, getString(R.string.remind), getString(R.string.exit_message), getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(Utils.mSmartCard!=null)Utils.mSmartCard.shutdown();
				finish();
			}
		}, getString(android.R.string.no), null);
	}

	/**
	 * Because super is not called, the back key cannot close this activity.
	 */
	@Override
	public void onBackPressed() {
		// 返回键不做处理
	}

	/**
	 * Builds a non-cancelable list dialog of countries. Each entry needs a country_name object;
	 * getJSONObject throws when it is missing, which abandons the whole dialog (the error is
	 * logged and nothing is shown). Names are read in the language from
	 * GetLanguage.myNumberLang(), and optString gives an empty name when that language is absent.
	 */
	private void initUserNumber(){
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setCancelable(false);
		builderSingle.setTitle(getText(R.string.choose_a_country));
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_expandable_list_item_1);

		AssetManager am = this.getAssets();
		InputStream is;
		try {
			is = am.open("country_code.txt");
			String text = SpinnerStringAdapter.loadTextFile(is);
			JSONArray object = new JSONArray(text);
			for (int i = 0; i < object.length(); i++) {
				JSONObject item = object.optJSONObject(i);
				CountryCode countryCode = new CountryCode();
				countryCode.setAlpha2_code(item.optString("alpha2_code"));
				countryCode.setCountry_code(item.optString("country_code"));
				countryCode.setCountry_name(item.getJSONObject("country_name")
						.optString(GetLanguage.myNumberLang()));
				// Entries read like "Name  +86"; the click handler relies on the '+' to split the
				// code back out.
				arrayAdapter.add(countryCode.getCountry_name() + "  "+"+"
						+ countryCode.getCountry_code());
			}
			builderSingle.setNegativeButton(getText(R.string.dial_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					/**一开始选择电话后，又点击取消，可以看光标不在了**/
					EditText spinnerNumber = (EditText)findViewById(R.id.number_list);
					// Clearing focus matters because the picker opens only on focus gain; a field
					// that kept focus would not reopen it on the next tap.
					spinnerNumber.clearFocus();
					View view = getWindow().peekDecorView();
					if (view != null) {
						InputMethodManager inputmanger =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					dialog.dismiss();
				}
			});
			builderSingle.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// For "Name  +86" the split gives ["Name  ", "86"], and the field is
							// set to "+86", the form that onClick and doSendEmail parse.
							final String strName[] = arrayAdapter
									.getItem(which).split("\\+");
							final EditText spinnerNumber = (EditText)findViewById(R.id.number_list);
							View view = getWindow().peekDecorView();
							if (view != null) {
								InputMethodManager inputmanger =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
							}
							/**一开始选择电话后，又点击能正常选择，可以看光标不在了**/
							spinnerNumber.clearFocus();
							spinnerNumber.setText("+"+strName[1]);

						}
					});

			View view = getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			builderSingle.show();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			String countryNumber;
			String contactMobileNumber;
			// Without a '+' the split yields one part, so countryNumber becomes empty and the
			// required-field message is shown.
			String countryParts[] = ((EditText)findViewById(R.id.number_list)).getText().toString().split("\\+");
			if (countryParts.length > 1) {
				countryNumber = countryParts[1];
			} else countryNumber = "";
			contactMobileNumber = ((EditText)findViewById(R.id.contact_mobile_number)).getText().toString();
			// The checks run in order and only the first failure is shown: an empty field, then a
			// number of five or fewer characters after trimming ("12345" fails, "123456" passes),
			// then the email format.
			if (countryNumber.isEmpty()||contactMobileNumber.isEmpty()||inputEmail.getText().toString().isEmpty()) {
				mailError.setVisibility(View.VISIBLE);
				mailError.setText(getString(R.string.field_must));
			} else if (contactMobileNumber.trim().length()<=5) {
				mailError.setVisibility(View.VISIBLE);
				mailError.setText(getString(R.string.number_format_error));
			} else if(Utils.isEmailValid(inputEmail.getText().toString())){
				doSendEmail();
			} else {
				mailError.setVisibility(View.VISIBLE);
				mailError.setText(getString(R.string.email_error));
			}
			break;
			case R.id.titleleftimagebutton: {
					finish();
				break;
			}
		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View arg0, boolean hasFocus) {
		// Only focus gain opens the picker; losing focus does nothing.
		if(hasFocus){
			initUserNumber();
		}
	}

}

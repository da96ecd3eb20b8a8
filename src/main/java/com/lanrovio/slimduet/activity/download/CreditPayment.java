/*
 * Takes credit card details for a product purchase (PAYTYPE 0) or a topup (PAYTYPE 1) and drives a
 * chain of server calls to complete it. The buy button runs checkEmpty, which fills creditno and
 * secCode and must run before doCreditPayment reads them; askPayment and getCardinfo then lead to
 * doCreditPayment. doCreditPayment sends the order as Base64 JSON inside a GET URL. A Success
 * reply goes, sometimes through a number-choice dialog, to doPaymentResult, which fetches the
 * outcome; on the smart-card path that reply goes to SmartCard.startHttpDownload, and
 * returnHttpsDownloadResult reports the write back to the server. The activity result stays
 * RESULT_CANCELED until a success or download-end path sets RESULT_OK.
 */
package com.lanrovio.slimduet.activity.download;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.activity.OpenNativeView;
import com.lanrovio.slimduet.activity.OpenXwalkWeb;
import com.lanrovio.slimduet.utils.GetLanguage;
import com.lanrovio.slimduet.utils.Product;
import com.lanrovio.slimduet.utils.SpinnerStringAdapter;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.duosim.SmartCard;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the payment form and its callbacks; state set in one step, such as the chosen
 * number or the retry arguments, is read by later asynchronous steps through the fields below.
 */
public class CreditPayment extends BaseActivity{
	/**
	 * Number picked in the getCardActivation dialog: the literal "null" for the user's own number,
	 * or kingNumber for the preloaded one; passed on to doPaymentResult.
	 */
	private String cardNumber;
	
	/**
	 * Preload number from the first payment reply, stored by getCardActivation and used as the
	 * second dialog choice and in the result URL.
	 */
	private String kingNumber;
	
	private Product mProduct;
	/**
	 * 0 selects a download purchase and 1 a topup; it picks the transactionType, the msisdn, the
	 * price rules and which result path runs.
	 */
	private int PAYTYPE = 0;
	
	private String alpha2Code = "";
	
	/**
	 * Current calendar year, set in initView; the year spinner lists 20 years from it, and
	 * doCreditPayment adds the selected position to it.
	 */
	private int mYear;
	
	/**
	 * Card number and security code copied from the form by checkEmpty; they stay null until that
	 * has run.
	 */
	private String creditno;
	private String secCode;
	private String mCreditType;
	
	/**
	 * Optional price and debit bonus points from the intent; a non-empty mNewPrice overrides the
	 * computed amount for purchases.
	 */
	private String mNewPrice;
	private String mNewDebitBonusPoint;
	
	/**
	 * Download method sent to the result URL; starts at 0 and keeps the value from the previous
	 * doPaymentResult call until that call sets it again.
	 */
	private int otiType =0;
	private Button dialogButton;
	
	/**
	 * Set false when the number dialog opens and true by either radio button; dialogButton belongs
	 * to that dialog.
	 */
	private Boolean chooseItem;
	
	/**
	 * Arguments of the last doPaymentResult call, kept so the retry button after a network failure
	 * can repeat the same request.
	 */
	private String reTrystatus;
	
	private String reTryTxid;
	
	private String reTryNowNumber;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The product is required; without it the activity closes before any view is set up, so
		// every later method can assume mProduct is set.
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_ceditpayment, null));
		final LinearLayout ll = (LinearLayout)findViewById(R.id.sublayout);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));				
		PAYTYPE = getIntent().getIntExtra("paytype",0);
		mProduct = (Product)getIntent().getSerializableExtra("product");
		alpha2Code = getIntent().getStringExtra("alpha2Code");
		
		if (mProduct == null) {
			finish();
			return;
		}
		
		// Clears these two product fields so no earlier value carries into this payment.
		mProduct.setRequirement_condition_self("");
		mProduct.setProduct_type_self("");
		
		mCreditType = getIntent().getStringExtra("credit_type");
		
		mNewPrice = getIntent().getStringExtra("newPrice");
		mNewDebitBonusPoint = getIntent().getStringExtra("newDebitBonusPoint");
		
		// Inherited pageName is the product id and credit type joined by an underscore, e.g.
		// product P1 with type VISA gives P1_VISA.
		pageName = mProduct.getProduct_id() + "_" + mCreditType;
		
		// Default result, so leaving through back or cancel reports a cancelled payment unless a
		// later step sets RESULT_OK.
		setResult(RESULT_CANCELED);
		initView();			
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initView(){
		super.initView();
		setTitle(getString(R.string.payment_data));

		final Button b = (Button)findViewById(R.id.buybtn);
		b.setText(getString(R.string.confirm));
		b.setOnClickListener(this);
		
		final ImageButton bk = (ImageButton)findViewById(R.id.titleleftimagebutton);
		bk.setVisibility(View.VISIBLE);
		bk.setOnClickListener(this);
		
		final TextView tv = (TextView)findViewById(R.id.price);
		// Displayed price is chosen in order: list price, promotion price for purchases, times
		// quantity, the stored user sum for purchases when it is non-null, and finally a non-empty
		// mNewPrice for purchases.
		String usdPirce = mProduct.getUsd_price();
		if (PAYTYPE==0 && !mProduct.getPromotion_usd_price().isEmpty()){
			usdPirce = mProduct.getPromotion_usd_price();
		}
					
		if(1 <= mProduct.getQuantity()){
			// Parsed as float, multiplied, then rounded half up to two places, e.g. "0.1" with
			// quantity 3 gives about 0.3000000045, shown as 0.3; a quantity below 1 leaves the
			// string unchanged.
			double transactionAmount = Float.parseFloat(usdPirce) * mProduct.getQuantity();
			usdPirce = String.valueOf(new BigDecimal(transactionAmount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
		}
		
		if(PAYTYPE == 0 && !(mProduct.getUsetSumUsd() == null)){
			usdPirce = mProduct.getUsetSumUsd() ;
		}
		
		if( PAYTYPE == 0 && ( (!(mNewPrice == null) ) && !mNewPrice.isEmpty()) )
			usdPirce = mNewPrice ;
		
		tv.setText(usdPirce);
		
		final TextView tv1 = (TextView)findViewById(R.id.priceunit);
		tv1.setText(getString(R.string.usdunit));
		
		final EditText text = (EditText)findViewById(R.id.no1);	
		
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		
		Spinner spmonth = (Spinner)findViewById(R.id.credit_exp_month);
		// Month entries are the strings 1 to 12, so a spinner position maps to month position + 1.
		String[] expireMonth = new String[12];
		for(int i = 0; i < 12; i++)
			expireMonth[i] = i+1 + "";
		SpinnerStringAdapter monthAdapter = new SpinnerStringAdapter(this, Arrays.asList(expireMonth));
		spmonth.setAdapter(monthAdapter);
		
		Spinner spyear = (Spinner)findViewById(R.id.credit_exp_year);
		// Year entries run from mYear through mYear + 19; doCreditPayment relies on this offset to
		// rebuild the year from the position.
		String[] expireYear = new String[20];
		for(int i = 0; i < 20; i++)
			expireYear[i] = (mYear + i) + "";
		SpinnerStringAdapter yearAdapter = new SpinnerStringAdapter(this, Arrays.asList(expireYear));
		spyear.setAdapter(yearAdapter);
	}
	
	private void doCreditPayment(){
        // Reset before the request so a failure in any later step still reports a cancelled
        // payment.
        setResult(RESULT_CANCELED);
        
        Spinner spmonth = (Spinner)findViewById(R.id.credit_exp_month);
		int expMonth = spmonth.getSelectedItemPosition() + 1;
		
		Spinner spyear = (Spinner)findViewById(R.id.credit_exp_year);
		// Keeps the last two digits of the chosen year: position p gives (mYear + p) % 100. The
		// cardExp format below pads both parts to two digits, year first, so month position 0
		// becomes 01.
		int expYear = (spyear.getSelectedItemPosition() + mYear) % 100;
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("subscriberId", Utils.getUserSubscriberId(this));
			
			// Amount logic for the request, in this order: list price, promotion price for
			// purchases, then a non-empty mNewPrice, which also adds debitBPs, and only after that
			// the quantity multiplication.
			String usdPirce = mProduct.getUsd_price();
			if (PAYTYPE==0 && !mProduct.getPromotion_usd_price().isEmpty()){
				usdPirce = mProduct.getPromotion_usd_price();
			}
			
			if ( PAYTYPE==0 && ( !(mNewPrice == null) && !mNewPrice.isEmpty() ) ){
				usdPirce = mNewPrice;
				json.put("debitBPs", mNewDebitBonusPoint);
			}
			
			if(1 <= mProduct.getQuantity()){
				double transactionAmount = Float.parseFloat(usdPirce) * mProduct.getQuantity();
				transactionAmount = new BigDecimal(transactionAmount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				// JSONObject.put replaces an existing key, so this value is rewritten by the put
				// of usdPirce below; the two match unless the no-SIM case swaps in the user sum.
				json.put("transactionAmount", String.valueOf(transactionAmount));
				usdPirce = String.valueOf(transactionAmount);
				json.put("quantity", Integer.toString(mProduct.getQuantity()));
			}
			
			// For purchases where the login SIM type is "None", the stored user sum replaces the
			// computed amount.
			if(PAYTYPE == 0 && Utils.loginInfo.getSimType().equals("None")) {
				usdPirce = mProduct.getUsetSumUsd() ;
			}
			
			json.put("transactionAmount", usdPirce);
			
			json.put("downloadMethod", Utils.mSmartCard.getOtiType());
			
			json.put("card", "Credit");
			json.put("cardNumber", creditno);
			json.put("currency", "USD");
			json.put("cardType", mCreditType);
			
			json.put("productId", mProduct.getProduct_id());
			// Downloads send the literal string "null" as msisdn; topups send the product's mno id
			// and type Topup.
			String msisdn = "null";
			String fun = "Download";
			if (PAYTYPE == 1) {
				msisdn = mProduct.getMno_id();
				fun = "Topup";
			}
			json.put("transactionType", fun);
			json.put("msisdn", msisdn);
			
			json.put("cardSecurityCode", secCode);
			// Expiry is sent as YYMM, e.g. year part 5 and month 3 give "0503".
			json.put("cardExp", String.format("%02d%02d",expYear, expMonth));
			json.put("lang", GetLanguage.PaymentLang()); 
			json.put("alpha2Code", alpha2Code);
			if(mProduct.getArrival_date() != null){
				json.put("arrivalDate", mProduct.getArrival_date());
			}
			
			// With a quantity, purchases send the rounded total of the list price (not the
			// promotion price) plus zone and unit price; otherwise productAmount is the raw list
			// price.
			if(PAYTYPE == 0  && 1 <= mProduct.getQuantity()){
				double productAmount = Float.parseFloat(mProduct.getUsd_price()) * mProduct.getQuantity();
				json.put("productAmount", String.valueOf(new BigDecimal(productAmount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()));
				json.put("time_zone_code", mProduct.getTime_zone_code());
				json.put("product_unit_price", mProduct.getUsd_price());
			}
			else {
				json.put("productAmount",mProduct.getUsd_price());	
			}
			
			// Buyers without a SIM also get receiver, shipping and tax fields; inside this branch
			// the hasBuyCard test is always true, so it sends Y.
			if(PAYTYPE == 0 && Utils.loginInfo.getSimType().equals("None")){
				
				json.put("hasBuyCard",Utils.loginInfo.getSimType().equals("None")?"Y":"N");
				json.put("receiverName", mProduct.getUsernameed());
				json.put("receiverNationality", mProduct.getUserCountry());
				json.put("receiverArea", mProduct.getAreaName());
				json.put("cardPrice", mProduct.getCardPriceUsd());
				
				json.put("tax", mProduct.getUsetSumTaxUsd());
				json.put("postalPrice", mProduct.getMailFreeUSD());
				
				json.put("receiverPhone", mProduct.getUsermsisdned());
				json.put("receiverEMail", mProduct.getUseremailed());
				json.put("receiverAddress", mProduct.getUseraddressed());
				json.put("invoiceTitle", mProduct.getUserinvoiced());
				
				json.put("taxDesc", "Card+Postal");
				json.put("shippingMethod", "1");
			}		
			
			// card number and security code are kept out of the log
			JSONObject logJson = new JSONObject(json.toString());
			// The copy is made by round-tripping through a string, so these removals leave json,
			// which is still sent, unchanged.
			logJson.remove("cardNumber");
			logJson.remove("cardSecurityCode");
			Utils.debugLog(getApplicationContext(),"CredPayment data"+ logJson.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Utils.sendEvent(CreditPayment.this,mProduct.getProduct_id(),mProduct.getProduct_id() + "_" + mCreditType,Utils.USER_ID);		
	
		// The whole JSON is Base64-encoded with NO_WRAP so it has no line breaks and fits into the
		// GET URL.
		String url = Utils.getCreditPaymentUrl(Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP));
	
		showWaitDialog(getString(R.string.processing));
		List<Header> header = new ArrayList<Header>();
        // Each call sends the user token, a fixed User-Agent and the app id.
        header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
        header.add(new BasicHeader("User-Agent", "Android"));
        header.add(new BasicHeader("app_id", Utils.getAPPID()));
        
        MyHttpClient.doGet(baseContext, url, header,  new MyHttpClientInterface(){

			@Override
			public void stringHttpResponseSuccess(String response) {
				disWaitDialog();
				String status;
				String txId;
				String preloadKing;
				String errorMessage;
				Utils.debugLog(CreditPayment.this.getApplicationContext(),"CredPayment 第一次doCreditPayment Re_Success: "+ 
						response);
				// A null body counts as a failed payment; any non-Success status shows the server
				// errorMessage, or a generic message when it is missing, because optString returns
				// an empty string.
				if(response != null){
					try {
						JSONObject object = new JSONObject(response);
						status = object.optString("status");
						txId = object.optString("txId");
						preloadKing = object.optString("preloadKing");
						errorMessage = object.optString("errorMessage");
						
						if("Success".equals(status))
						{//預購短捷可選1.自己號碼2.短捷
							// A preload number that differs from the user's id, with no smart card
							// present and a purchase, opens a dialog to pick which number gets the
							// product; every other success passes "null" as the number.
							if( !preloadKing.equals(Utils.USER_ID) && !preloadKing.isEmpty() && Utils.mSmartCard == null && PAYTYPE != 1 )
								getCardActivation(status,txId,preloadKing);
							else
								doPaymentResult(status,txId,"null");
						}
						else if( errorMessage.isEmpty() )
							Utils.messageDialog(baseContext, CreditPayment.this.getString(R.string.remind),CreditPayment.this.getString(R.string.payment_fail_msg));
						else
							Utils.messageDialog(baseContext, CreditPayment.this.getString(R.string.remind),errorMessage);
							
					} catch (JSONException e) {
						// Unparsable JSON is only logged; the wait dialog is already gone and no
						// message is shown.
						e.printStackTrace();
					}
				}
				else{
					Utils.messageDialog(baseContext, getString(R.string.remind),getString(R.string.payment_fail));
				}
			}

			@Override
			public void stringHttpResponseFail(int responsecode) {
				disWaitDialog();				
				Utils.debugLog(CreditPayment.this.getApplicationContext(),"CredPayment 第一次doCreditPayment Re_Fail: "+ 
						responsecode);
				// Failure codes are turned into a message by the inherited showErrorMessage.
				showErrorMessage(responsecode);				
			}
        	
        });
	}
	
	private void doPaymentResult(final String status, final String txId, final String nowNumber) {
		// Stored before the request so the retry dialog in the failure callback can repeat this
		// call with the same values.
		reTrystatus = status;
		reTryTxid = txId;
		reTryNowNumber = nowNumber;
		showWaitDialog(getString(R.string.processing));
		
		// A null arrival date becomes an empty string before it is encoded into the URL.
		if( mProduct.getArrival_date() == null ){
			mProduct.setArrival_date("");
		}
		Utils.debugLog(baseContext,"mProduct needkyc :"+ mProduct.getNeedkyc());
		// The smart card's download method is used only for HTTPS purchases with a card; KYC
		// products and no-SIM logins then force it back to 0.
		if( Utils.IS_HTTPS && PAYTYPE == 0 && Utils.mSmartCard != null ) {
			otiType = Utils.mSmartCard.getOtiType();
			Utils.debugLog(baseContext,"credit isHttpDownload: "+ Utils.mSmartCard.getOtiType());
		}
		else
			Utils.debugLog(baseContext,"credit isHttpDownload = false");
			
		if("true".equals(mProduct.getNeedkyc()) || Utils.loginInfo.getSimType().equals("None"))
			otiType = 0;
				
		String url ;
		
		// Topups address the result to the product's mno id and send no country code.
		if( PAYTYPE == 1 ) {
			url = Utils.getPaymentResultUrl(mProduct.getMno_id(), mProduct.getProduct_id(), 
				status, txId, otiType, Utils.encode(mProduct.getArrival_date()), "");
		} 
		else {
			// A number other than "null" is replaced by kingNumber; "null" is passed as is. From
			// the dialog, item2 sets cardNumber to kingNumber, so the preload number is sent
			// either way.
			url = Utils.getPaymentResultUrl ( !nowNumber.equals("null") ? kingNumber : nowNumber , 
				mProduct.getProduct_id(), status, txId, otiType, Utils.encode(mProduct.getArrival_date()),alpha2Code);
		}
		
		Utils.debugLog(CreditPayment.this,"credit payment result url:" + url);
			
		List<Header> header = new ArrayList<Header>();
        header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
        header.add(new BasicHeader("User-Agent", "Android"));
        header.add(new BasicHeader("app_id", Utils.getAPPID()));

        showWaitDialog(getString(R.string.processing));        
        MyHttpClient.doGet(baseContext, url, header,  new MyHttpClientInterface(){

			@Override
			public void stringHttpResponseSuccess(String response) {
				String reStatus;
				boolean isResOK = false;
				String balance = "";
				String creditBonusPoint = "";
				String deditBonusPoint = "";
				Utils.debugLog(CreditPayment.this.getApplicationContext(),"CredPayment 第二次doPaymentResult Re_Success: "+ 
						response);
				// Both callers pass status from the first reply, which is Success on these paths,
				// so a null body is the usual way to land in the failure branch.
				if(status.equals("Success") && response != null){
					// The smart-card download path only checks resultCode 200 and hands the whole
					// body to doHttpDownload; the other path needs status Success and reads
					// balance and bonus points for the message.
					if(Utils.mSmartCard != null && PAYTYPE != 1 &&    !"true".equals(mProduct.getNeedkyc()) && !Utils.loginInfo.getSimType().equals("None") ){
						try {
							JSONObject object = new JSONObject(response);
							int resultCode = object.optInt("resultCode");
							if( resultCode == 200 ){
								isResOK = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}				
					}
					else{
						try {
							JSONObject object = new JSONObject(response);
							reStatus = object.optString("status");
							balance = object.optString("balance");
							creditBonusPoint =object.optString("creditBonusPoint");
							deditBonusPoint = object.optString("deditBonusPoint");
							
							if( reStatus.equals( "Success" )) {
								Utils.debugLog(CreditPayment.this.getApplicationContext(),"CredPayment 購買成功");
								
								isResOK = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}					
				}
			
				if(isResOK)	
				{
					Utils.debugLog(CreditPayment.this.getApplicationContext(),"CredPayment smartcard check");
					Utils.debugLog(CreditPayment.this.baseContext, "mProduct needkycurl :"+Utils.kycPayment("payment", Utils.loginInfo.getSubscriberDataId(), mProduct.getMno_id(), mProduct.getMnoCountry(), mProduct.getProduct_id(), mProduct.getProduct_name()));
					
					// Same four checks as the parse choice above, so a body accepted by resultCode
					// always goes on to the download step.
					if( Utils.mSmartCard != null && PAYTYPE != 1 && ! Utils.loginInfo.getSimType().equals("None") && !"true".equals(mProduct.getNeedkyc())  ) {						
						Utils.debugLog(CreditPayment.this.getApplicationContext(),"CredPayment smartcard check is true");
						disWaitDialog();
						doHttpDownload(response);
					}
					else{
						disWaitDialog();
						Utils.debugLog(CreditPayment.this.getApplicationContext(),"CredPayment smartcard check");
						
						// Set before any dialog, so the caller sees success even if the user
						// leaves during the dialogs.
						setResult(RESULT_OK);
						if( PAYTYPE == 1 )
						{
							// Topup message: the generic success text, replaced by the voucher
							// text when the voucher code is "true", then by the integrated-display
							// text, which wins when both apply.
							String msg = getString(R.string.topup_success_msg);
							if("true".equals(mProduct.getVoucherCode()))
								msg = getString(R.string.voucher_codeidtrue);
							
							if( mProduct.getIntegrateTopupDisplay() ){
								msg = getString(R.string.oti_download_mynumber_success) ;
							}
							Utils.oneButtonAlertDialog(baseContext, getString(R.string.remind), msg, getString(android.R.string.ok),
								new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// KYC products open the verification page with request
										// code 2003, whose result leads to tab 1 in
										// onActivityResult; others go to tab 1 at once.
										if( "true".equals(mProduct.getNeedkyc()) ){
											Intent intent = new Intent();
											intent.setClass(CreditPayment.this, OpenNativeView.class);
											intent.putExtra("SendURL", Utils.kycPayment("payment", Utils.loginInfo.getSubscriberDataId(), mProduct.getMno_id(), mProduct.getMnoCountry(), mProduct.getProduct_id(), mProduct.getProduct_name()));
											intent.putExtra("titleName", getString(R.string.real_name_id_verification));
											intent.putExtra("type", "kyc");
											startActivityForResult(intent,2003);
										}
										else{
											startTabActivity(1);
										}
									}
							});
						}
						else
						{
							// Fills the format with debit points, credit points and balance, in
							// that order.
							String msg = String.format(getString(R.string.payment_success_point_info), deditBonusPoint ,creditBonusPoint,balance);
							
							if( mProduct.getIntegrateTopupDisplay() ){
								msg = getString(R.string.oti_download_mynumber_success) ;
							}
							
							// With no debit points one generic success dialog is shown; otherwise
							// the points dialog is chained to a second success dialog before
							// navigation.
							if( deditBonusPoint.isEmpty() )
							{
								msg = getString(R.string.payment_success_msg);
								
								Utils.oneButtonAlertDialog(baseContext, getString(R.string.remind), msg, getString(android.R.string.ok),
										new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
												if( "true".equals(mProduct.getNeedkyc()) ){
													Intent intent = new Intent();
													intent.setClass(CreditPayment.this,OpenNativeView.class);
													intent.putExtra("SendURL", Utils.kycPayment("payment", Utils.loginInfo.getSubscriberDataId(), mProduct.getMno_id(), mProduct.getMnoCountry(), mProduct.getProduct_id(), mProduct.getProduct_name()));
													intent.putExtra("titleName", getString(R.string.real_name_id_verification));
													intent.putExtra("type", "kyc");
													startActivityForResult(intent,2003);
												}
												else{
													startTabActivity(1);
												}
											}
								});
							}
							else
							{
								Utils.oneButtonAlertDialog(baseContext, getString(R.string.remind), msg, getString(android.R.string.ok),
									new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
											String msg = getString(R.string.payment_success_msg);
											
											if( mProduct.getIntegrateTopupDisplay() ){
												msg = getString(R.string.oti_download_mynumber_success) ;
											}
											
											Utils.oneButtonAlertDialog(baseContext, getString(R.string.remind), msg, getString(android.R.string.ok),
												new DialogInterface.OnClickListener(){
													@Override
													public void onClick(DialogInterface dialog, int which) {
														
														if( "true".equals(mProduct.getNeedkyc()) ){
															Intent intent = new Intent();
															intent.setClass(CreditPayment.this,OpenNativeView.class);
															intent.putExtra("SendURL", Utils.kycPayment("payment", Utils.loginInfo.getSubscriberDataId(), mProduct.getMno_id(), mProduct.getMnoCountry(), mProduct.getProduct_id(), mProduct.getProduct_name()));
															intent.putExtra("titleName", getString(R.string.real_name_id_verification));
															intent.putExtra("type", "kyc");
															startActivityForResult(intent,2003);
														}
														else{
															startTabActivity(1);
														}
													}
										});
									}
								});
							}
						}
					}
				}
				else{
					disWaitDialog();
					Utils.debugLog(CreditPayment.this.getApplicationContext(),"CredPayment isResOK is fail");
					
					// Any failed check, including a parse error or a null body, ends in this
					// dialog, which only closes itself and leaves the activity open.
					Utils.oneButtonAlertDialog(CreditPayment.this, getString(R.string.payment_fail), getString(R.string.payment_fail_msg),
							getString(android.R.string.ok), new DialogInterface.OnClickListener(){
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
					});
				}
			}
			
			@Override
			public void stringHttpResponseFail(int responsecode) {
				disWaitDialog();
				Utils.debugLog(CreditPayment.this.getApplicationContext(),"CredPayment 第二次doPaymentResult Re_Fail: "+ 
						responsecode);			
				String msg = getString(R.string.login_internet_error);
				// -1 (timeout) and -2 show a retry choice; retry repeats the last request from the
				// stored fields, cancel goes to tab 1; other codes use showErrorMessage.
				if( responsecode == -2 || responsecode == -1 ){
					if( responsecode == -1 )
						msg = getString(R.string.request_timeout);
					
					Utils.twoButtonAlertDialog(CreditPayment.this, getString(R.string.remind), msg,
							getString(R.string.retry), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doPaymentResult(reTrystatus,reTryTxid,reTryNowNumber);
						}
					}, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startTabActivity(1);
						}
					});
				}
				else
					showErrorMessage(responsecode);
			}		
        });
	}
	
	private void doHttpDownload(String response) {
		// The wait dialog gives way to a progress bar that stays until the server reply or a
		// failure dialog removes it.
		disWaitDialog();
		Utils.showProgressBar(CreditPayment.this, getString(R.string.oti_download_m));
		if( Utils.mSmartCard != null )	{
			Utils.debugLog(CreditPayment.this,"https download:" + response);
			Utils.mSmartCard.startHttpDownload(response, new SmartCard.OnResponseListener() {
				
				@Override
				public void OnResponse(final boolean succ, final String serviceOrder, final String mustMsgId, final String condMsgId, final String resultMsg, final String kingMsisdn) {
					Utils.debugLog(CreditPayment.this, "serviceOrder:" + serviceOrder + "\nMustId:" + mustMsgId + "\ncondId:" + condMsgId + "\nresult:" + resultMsg);
					boolean result = false;
					
					// result message has six comma-separated fields; the last one is the result code
					if(resultMsg != null){
						String[] resMsg = resultMsg.split(",");
						if(resMsg.length == 6){
							int resCode = Integer.parseInt(resMsg[5]);
							Boolean startsWithQuestion = resMsg[3].startsWith("?");
							if(resCode == 0){
								if(!startsWithQuestion)
									result = true;							
							}
							else if(resCode == 1){
								
							}
							else if(resCode == 3){
								
							}
						}
					}
					// A service order is needed to report the outcome; without one the user gets a
					// failure dialog and the activity closes with RESULT_OK.
					if(!(serviceOrder == null)){
						returnHttpsDownloadResult(result, serviceOrder, (result?"Success":"Fail"),kingMsisdn);
					}
					else{
						Utils.disProgressBar();
						Utils.oneButtonAlertDialog(CreditPayment.this, getString(R.string.remind), getString(R.string.oti_download_mynumber_fail), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_OK);
								finish();
							}
						});
					}
					
				}
			});
		}
	}
	
	private void returnHttpsDownloadResult(final boolean succ, final String serviceOrder, final String status, final String kingMsisdn) {
	    // Unlike the payment calls, this report sends no vsftoken header.
	    String url = Utils.getHttpDownloadResultUrl(serviceOrder,status);
		
		Utils.debugLog(CreditPayment.this,"return http download status url:" + url);
		
		List<Header> header = new ArrayList<Header>();
        header.add(new BasicHeader("User-Agent", "Android"));
        header.add(new BasicHeader("app_id", Utils.getAPPID()));
        
        MyHttpClient.doGet(baseContext, url, header, new MyHttpClientInterface(){

			@Override
			public void stringHttpResponseSuccess(String response) {
				String balance = "";
				String creditBonusPoint = "";
				String deditBonusPoint = "";
				boolean isResOK = false;
				if(response != null){
					Utils.debugLog(CreditPayment.this,"return http download:" + response);
					try {
						JSONObject object = new JSONObject(response);
						String reStatus = object.optString("status");
						if( reStatus.equals( "Success" )) {
							object.optString("country");
							balance = object.optString("balance");
							creditBonusPoint =object.optString("creditBonusPoint");
							deditBonusPoint = object.optString("deditBonusPoint");
							isResOK = true;		
						}					
					} catch (JSONException e) {
					}
				}

				
				// Success needs both the server's Success status and the local write result; a
				// failed parse leaves isResOK false.
				if(isResOK && succ)
				{
					setResult(RESULT_OK);
					Utils.disProgressBar();
					String msg = String.format(getString(R.string.payment_success_point_info), deditBonusPoint, creditBonusPoint, balance);
					if( mProduct.getIntegrateTopupDisplay() ){
						msg = getString(R.string.oti_download_mynumber_success) ;
					}
					
					// Without debit points only the write-success dialog is shown; otherwise the
					// points dialog comes first and then the same write-success dialog.
					if(deditBonusPoint.isEmpty())
					{
						String OTIMsg = getString(R.string.oti_download_mynumber_success);
						
						Utils.oneButtonAlertDialog(CreditPayment.this, getString(R.string.remind), String.format(getString(R.string.httpsdownloadwritesuccess), OTIMsg), getString(android.R.string.ok), 
								new DialogInterface.OnClickListener(){
									@SuppressWarnings("deprecation")
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// The KYC page here opens in OpenXwalkWeb rather than
										// OpenNativeView, still with request code 2003.
										if( "true".equals(mProduct.getNeedkyc()) ){
											Intent intent = new Intent();
											intent.setClass(CreditPayment.this,OpenXwalkWeb.class);
											intent.putExtra("SendURL", Utils.kycPayment("payment", Utils.loginInfo.getSubscriberDataId(), mProduct.getMno_id(), mProduct.getMnoCountry(), mProduct.getProduct_id(), mProduct.getProduct_name()));
											intent.putExtra("titleName", getString(R.string.real_name_id_verification));
											intent.putExtra("type", "kyc");
											startActivityForResult(intent,2003);
										}
										else{
											startTabActivity(1); 
										}
									}
							});
					}
					else {
						Utils.oneButtonAlertDialog(baseContext, getString(R.string.remind), msg,
							getString(android.R.string.ok),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									String OTIMsg = getString(R.string.oti_download_mynumber_success);
									
									Utils.oneButtonAlertDialog(CreditPayment.this, getString(R.string.remind), String.format(getString(R.string.httpsdownloadwritesuccess), OTIMsg), getString(android.R.string.ok), 
											new DialogInterface.OnClickListener(){
												@Override
												public void onClick(DialogInterface dialog, int which) {
													
													if( "true".equals(mProduct.getNeedkyc()) ){
														Intent intent = new Intent();
														intent.setClass(CreditPayment.this,OpenXwalkWeb.class);
														intent.putExtra("SendURL", Utils.kycPayment("payment", Utils.loginInfo.getSubscriberDataId(), mProduct.getMno_id(), mProduct.getMnoCountry(), mProduct.getProduct_id(), mProduct.getProduct_name()));
														intent.putExtra("titleName", getString(R.string.real_name_id_verification));
														intent.putExtra("type", "kyc");
														startActivityForResult(intent,2003);
													}
													else{
														startTabActivity(1); 
													}
												}
									});
								}
						});
					}
				}
				else {
					// Failure still reports RESULT_OK, as the payment already went through;
					// closing the dialog ends the activity.
					setResult(RESULT_OK);
					Utils.disProgressBar();
					Utils.oneButtonAlertDialog(CreditPayment.this, getString(R.string.remind), getString(R.string.oti_download_mynumber_fail), getString(android.R.string.ok), 
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}						
					});
				}
				
			}
			@Override
			public void stringHttpResponseFail(int responsecode) {
				// Both progress indicators are dismissed, since either may still be showing at
				// this point.
				Utils.disProgressBar();
				disWaitDialog();
				Utils.debugLog(CreditPayment.this,"return http download Resp:" + responsecode);
				Utils.oneButtonAlertDialog(CreditPayment.this, getString(R.string.remind), getString(R.string.oti_download_mynumber_fail), getString(android.R.string.ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startTabActivity(1);
					}
				});
			}
        	
        });
	}
	
	private void getCardinfo(){
		// A download method above 0 is required to pay; otherwise only a message is shown and no
		// request is made.
		if( Utils.mSmartCard.getOtiType() > 0 )
		{
			doCreditPayment();
		}
 		else
 			Utils.messageDialog(baseContext, getString(R.string.oricantuse_title), getString(R.string.oricantuse));
	}
	private void askPayment()
	{
		// For one app id the confirm step is skipped by running the listener directly with a null
		// dialog; all others get an OK/Cancel confirmation first.
		if(Utils.getAPPID().equals("woyou")){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showWaitDialog(getString(R.string.processing));
					getCardinfo();
				}
			};			
			listener.onClick(null, 0);
			
		}
		else
			Utils.twoButtonAlertDialog(CreditPayment.this, getString(R.string.confirm_pay_title), getString(R.string.confirm_pay_message), getString(android.R.string.ok),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showWaitDialog(CreditPayment.this.getString(R.string.processing));
						getCardinfo();
					}
			}, getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			});
	}
	
	private void cancelPayment(){

		// Logs a cancel event, then asks for confirmation; yes finishes with the last result set,
		// which is RESULT_CANCELED unless a payment step set RESULT_OK.
		Utils.sendEvent(CreditPayment.this,mProduct.getProduct_id(),mProduct.getProduct_id() + "_" + mCreditType + "_cancel");
		
		Utils.twoButtonAlertDialog(CreditPayment.this, getString(R.string.remind), getString(R.string.cancel_pay_title),
				getString(R.string.yes), new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {		
						Utils.debugLog(CreditPayment.this.getApplicationContext(),"CredPayment cancelPayment()");
						finish();
					}
				}, getString(R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		switch (v.getId()){
			case R.id.titleleftimagebutton:
				cancelPayment();
				break;
			case R.id.buybtn:
				// Without mobile network the form is not validated and no payment starts.
				if (!Utils.isMobileNetworkAvailable(this)){
					Utils.messageDialog(baseContext, getString(R.string.remind), getString(R.string.login_internet_error));
					break;
				}
									
				 if(checkEmpty())
					 askPayment();
 
				
				break;
    
            // These radio buttons live in the getCardActivation dialog and route here; either one
            // enables its confirm button, item1 choosing the user's own number ("null") and item2
            // the preload number.
            case R.id.item1:
                chooseItem = true;
                dialogButton.setEnabled(true);
                cardNumber = "null";
                break;

            case R.id.item2:
                chooseItem = true;
                dialogButton.setEnabled(true);
                cardNumber = kingNumber;
                break;
            default:
            		break;
		}
	}
	
	private boolean checkEmpty(){
		// Fills creditno and secCode on every call, valid or not. Both fields filled: card number
		// needs at least 16 characters and code at least 3; one or both empty shows the same
		// prompt.
		creditno = "";
		secCode = "";
		
		EditText et1 = (EditText)findViewById(R.id.no1);
		creditno += et1.getText().toString();
		
		EditText et5 = (EditText)findViewById(R.id.credit_security_code);
		secCode = et5.getText().toString();
		
		if(!et1.getText().toString().isEmpty()&&!et5.getText().toString().isEmpty()){
			if(creditno.length() < 16)
			{
				Utils.messageDialog(CreditPayment.this, getString(R.string.remind), getString(R.string.payment_fail_msg));
				return false;
			}
			else if(secCode.length() < 3){
				Utils.messageDialog(CreditPayment.this, getString(R.string.remind), getString(R.string.payment_vvcfail_msg));
				return false;
			}
			return true;
		}
		else if(!et1.getText().toString().isEmpty()||!et5.getText().toString().isEmpty()){
			Utils.messageDialog(CreditPayment.this, getString(R.string.remind), getString(R.string.make_sure_the_payment_edit));
			return false;
		}
		else{
			Utils.messageDialog(CreditPayment.this, getString(R.string.remind), getString(R.string.make_sure_the_payment_edit));
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back acts like the title back button: it asks before cancelling and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			cancelPayment();
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	
    /**
     * The dialog cannot be cancelled and its button starts disabled, so the user must pick a
     * number before doPaymentResult runs with the choice held in cardNumber.
     */
    private void getCardActivation(final String status, final String txId, String nowNumber){
		chooseItem = false;
		disWaitDialog();
		kingNumber = nowNumber ;
		final Dialog dialog = new Dialog(CreditPayment.this);

		dialog.setContentView(R.layout.dialog);
		dialog.setTitle(getString(R.string.customtitle));
		dialog.setCancelable(false);
		
		TextView txt = (TextView) dialog.findViewById(R.id.txt);
		txt.setText(getString(R.string.custommessage));
		RadioButton item1 = (RadioButton) dialog.findViewById(R.id.item1);
		item1.setText(Utils.USER_ID);
		item1.setOnClickListener(CreditPayment.this);
		
		RadioButton item2 = (RadioButton) dialog.findViewById(R.id.item2);
		item2.setText(kingNumber);
		item2.setOnClickListener(CreditPayment.this);
		
		dialogButton = (Button) dialog.findViewById(R.id.dialogButton);
		dialogButton.setEnabled(false);
		
		if( chooseItem )
			dialogButton.setEnabled(true);
		
		dialogButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Utils.debugLog(baseContext, "cardNumber :" + cardNumber );
				
				doPaymentResult(status,txId,cardNumber);
			}
			});
		dialog.show();
    }

	@Override
	public void onActivityResult(int requestcode, int resultcode,
			Intent data) {
		// Only the KYC page (2003) is handled; on its return the user goes to tab 1 whatever the
		// result code.
		switch(requestcode){
			case 2003:
				startTabActivity(1);
				break;
		}
	}

}

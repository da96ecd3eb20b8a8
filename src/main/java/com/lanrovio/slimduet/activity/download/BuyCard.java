/*
 * Collects the shipping and invoice details for buying a SIM card and forwards them to the
 * checkout screen. onCreate reads the product, day pass item and country code from the intent and
 * calls initView, which wires the views and starts getProvince. The success handler of getProvince
 * fills the country and area lists, chains getCardPrice and gives the country spinner its adapter.
 * Spinner selections copy the area name, mail fees and tax rate into mProduct, and getCardPrice
 * adds the card prices. mProduct is the state all these steps share: doBuyCard adds the form
 * values and passes it, with the other extras, to BuyCardCheck.
 */
package com.lanrovio.slimduet.activity.download;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.activity.OpenNativeView;
import com.lanrovio.slimduet.utils.DayPassItem;
import com.lanrovio.slimduet.utils.GetLanguage;
import com.lanrovio.slimduet.utils.Pbp;
import com.lanrovio.slimduet.utils.Product;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyCard extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	private int PAYTYPE = 0;
	private DayPassItem dayPassItem;
	private Product mProduct;
	private String alpha2Code = "";
	private Spinner spinner, spinner2;
	/**
	 * One Pbp per area, flattened over every country in the response in order, so an index counts
	 * areas across all countries, not within one.
	 */
	ArrayList<Pbp> lists = null;
	/**
	 * listss holds the country names shown by the country spinner; listsss holds the area names in
	 * the same order as lists, shown by the province spinner.
	 */
	ArrayList<String> listss = null, listsss = null;
	/**
	 * Kept parallel to listss. getProvince stores "CN" for every country, and onItemSelected tests
	 * this value to decide whether the province spinner is shown.
	 */
	ArrayList<String> alpha2CodeLists = null;
	private boolean isPressedOK = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_kyc_buycard, null));
		LinearLayout ll = ((LinearLayout)findViewById(R.id.sublayout));
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Default result, so a caller that started this screen for a result sees a cancel unless
		// onActivityResult later replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		pageName = "購卡"; // 把頁面名稱下去
		PAYTYPE = getIntent().getIntExtra("paytype", 0);
		alpha2Code = getIntent().getStringExtra("alpha2Code"); // 用戶選擇的國家代碼
        mProduct = (Product) getIntent().getSerializableExtra("product");
        dayPassItem = (DayPassItem) getIntent()
                .getSerializableExtra("dayPassItem");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		setTitle(getString(R.string.Receiving_Info));

		ImageButton bk = (ImageButton) findViewById(R.id.titleleftimagebutton);
		bk.setVisibility(View.VISIBLE);
		bk.setOnClickListener(this);
		final CheckBox box = (CheckBox) findViewById(R.id.checkBox1);

		Button b;
		b = (Button) findViewById(R.id.gocheckbtn);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.psbtn);
		b.setOnClickListener(this);

		TextView tv;
		tv = (TextView) findViewById(R.id.usercountrytv);
		tv.setVisibility(View.VISIBLE);
		tv = (TextView) findViewById(R.id.Provincetv);
		tv.setVisibility(View.VISIBLE);
		tv = (TextView) findViewById(R.id.userinvoicetitletv);
		tv.setVisibility(View.VISIBLE);

		// Both spinners share this activity as listener; onItemSelected tells them apart by view
		// id.
		spinner2 = (Spinner) findViewById(R.id.Provinceed);
		spinner2.setVisibility(View.VISIBLE);
		spinner2.setOnItemSelectedListener(this);

		LinearLayout ly = (LinearLayout) findViewById(R.id.invoicetitlely);
		ly.setVisibility(View.VISIBLE);

		tv = (TextView) findViewById(R.id.usercountrytv);
		tv.setVisibility(View.VISIBLE);

		spinner = (Spinner) findViewById(R.id.usercountryctv);
		spinner.setVisibility(View.VISIBLE);
		spinner.setOnItemSelectedListener(this);
		// Starts the network load. Until it succeeds the spinners have no adapters, so doBuyCard
		// finds no selected country and stops.
		getProvince();
	}

	/**
	 * Validates the form, copies the trimmed values into mProduct and opens the checkout.
	 * Emptiness is tested after trimming, so a field holding only spaces counts as empty. With no
	 * country loaded yet, the form is not sent.
	 */
	private void doBuyCard() {
		final Spinner sp = (Spinner) findViewById(R.id.usercountryctv);
		if (sp.getSelectedItem() == null) {
			Utils.messageDialog(BuyCard.this, getString(R.string.remind),
					getString(R.string.all_edittext_no_empty));
			return;
		}
		String userCountry = sp.getSelectedItem().toString();
		EditText et = (EditText) findViewById(R.id.useraddressed);
		String useraddressed = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.usernameed);
		String usernameed = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.usermsisdned);
		String usermsisdned = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.userinvoiced);
		String userinvoiced = et.getText().toString().trim();
		CheckBox mcb = (CheckBox) findViewById(R.id.checkBox1);

		// The invoice title is required only when the checkbox is ticked; unticked, an empty title
		// is passed on as an empty string.
		if (mcb.isChecked() && userinvoiced.isEmpty()) {
			Utils.messageDialog(BuyCard.this, getString(R.string.remind),
					getString(R.string.all_edittext_no_empty));
			return;
		}
		// Address, name and phone number are always required. If any is empty after trimming, the
		// same reminder dialog is shown and nothing is sent.
		if (!useraddressed.isEmpty() && !usernameed.isEmpty()
				&& !usermsisdned.isEmpty()) {
			mProduct.setUserCountry((userCountry.trim()));
			mProduct.setUseraddressed((useraddressed.trim()));
			mProduct.setUsernameed((usernameed.trim()));
			mProduct.setUsermsisdned((usermsisdned.trim()));
			mProduct.setUserinvoiced((userinvoiced.trim()));

            Intent intent = new Intent(BuyCard.this, BuyCardCheck.class);
            // BuyCardCheck uses promotion prices only when this pay type is 0, and 0 is sent
            // whatever PAYTYPE this screen received.
            intent.putExtra("paytype", 0);
            intent.putExtra("product", mProduct);
            intent.putExtra("dayPassItem", dayPassItem);

            intent.putExtra("alpha2Code", alpha2Code);

            Utils.debugLog(BuyCard.this, "buyCard參數:" + mProduct.toString());
            startActivity(intent);
            // Closing this form means that going back from the checkout returns past it to the
            // screen before.
            finish();
		} else {
			Utils.messageDialog(BuyCard.this, getString(R.string.remind),
					getString(R.string.all_edittext_no_empty));
			return;
		}

	}

	/**
	 * Loads the country and area list, fills the spinners, then chains the card price request. The
	 * wait dialog opened here is dismissed by whichever callback runs.
	 */
	private void getProvince() {

		String url = Utils.getProvinceUrl();
		Utils.debugLog(getApplicationContext(), "buyCard province url:" + url);
		showWaitDialog(getString(R.string.processing));
		List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("app_id", Utils.getAPPID()));
		header.add(new BasicHeader("User-Agent", "Android"));
		header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
		MyHttpClient.doGet(baseContext, url, header,
				new MyHttpClientInterface() {

					@Override
					public void stringHttpResponseSuccess(String response) {

						disWaitDialog();
						Utils.debugLog(getApplicationContext(),
								"buyCard getProvince Re_Success: " + response);

						try {
							if (response != null) {
								// The lists are created anew on each successful response, so a
								// repeat load replaces their contents rather than appending to
								// them.
								lists = new ArrayList<Pbp>();
								listss = new ArrayList<String>();
								listsss = new ArrayList<String>();
								alpha2CodeLists = new ArrayList<String>();
								// Expected shape: an object with countryList, each entry holding
								// countryName and an objects array of areas with mailFeeCNY,
								// mailFeeUSD, taxRate and areaName. A missing countryList or
								// objects array throws JSONException, which is only printed, and
								// the spinner then gets no adapter; missing area fields become
								// empty strings through optString.
								JSONObject res = new JSONObject(response);
								JSONArray items = res.getJSONArray("countryList");
								for (int i = 0; i < items.length(); i++) {
									listss.add(items.getJSONObject(i)
											.optString("countryName"));
									alpha2CodeLists.add("CN");
									JSONArray itemss = items.getJSONObject(i)
											.getJSONArray("objects");
									// Areas of every country are appended to the same lists. With
									// country A having 2 areas and country B having 3, B's first
									// area sits at index 2.
									for (int j = 0; j < itemss.length(); j++) {
										JSONObject item = itemss
												.optJSONObject(j);
										Pbp pBP = new Pbp();
										pBP.setMailFreeCNY(item
												.optString("mailFeeCNY"));
										pBP.setMailFreeUSD(item
												.optString("mailFeeUSD"));
										pBP.setTaxRate(item
												.optString("taxRate"));
										pBP.setAreaName(item
												.optString("areaName"));
										lists.add(pBP);
										listsss.add(item.optString("areaName"));
									}

								}
								// The card price is requested only after the whole list has parsed
								// without error.
								getCardPrice();
								final ArrayAdapter<String> lunchList = new ArrayAdapter(
										BuyCard.this,
										android.R.layout.simple_expandable_list_item_1,
										listss);
								// Setting the adapter makes the spinner report its first item
								// through onItemSelected, which fills mProduct's area, fee and tax
								// fields for position 0.
								spinner.setAdapter(lunchList);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void stringHttpResponseFail(int responsecode) {
						disWaitDialog();
						Utils.debugLog(getApplicationContext(),
								"buyCard getProvince Re_Fail: " + responsecode);
						showErrorMessage(responsecode);
					}
				});
	}

	/**
	 * Fetches the card price for the fixed card type and stores both currencies on mProduct, where
	 * BuyCardCheck later parses them. optString stores a missing field as an empty string.
	 */
	private void getCardPrice() {
        String simType = "Thin"; // 卡類型

		String url = Utils.getCardPriceUrl(simType);
		Utils.debugLog(getApplicationContext(), "buyCard getCardPrice url:"
				+ url);
		List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("User-Agent", "Android"));
		header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
		header.add(new BasicHeader("app_id", Utils.getAPPID()));
		MyHttpClient.doGet(baseContext, url, header,
				new MyHttpClientInterface() {

					@Override
					public void stringHttpResponseSuccess(String response) {
						disWaitDialog();
						Utils.debugLog(getApplicationContext(),
								"buyCard getCardPrice Re_Success: " + response);

						try {
							if (response != null) {
								JSONObject res = new JSONObject(response);
								mProduct.setCardPriceCny(res
										.optString("cardPriceCny"));
								mProduct.setCardPriceUsd(res
										.optString("cardPriceUsd"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void stringHttpResponseFail(int responsecode) {
						disWaitDialog();
						Utils.debugLog(getApplicationContext(),
								"buyCard getCardPrice Re_Fail: " + responsecode);
						showErrorMessage(responsecode);
					}
				});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.titleleftimagebutton:
			finish();
			break;
		case R.id.gocheckbtn:
			isPressedOK = true;
			doBuyCard();
			break;
		case R.id.psbtn:
			// Opens the card description page in OpenNativeView, with the app language as the lang
			// query parameter.
			intent.setClass(BuyCard.this, OpenNativeView.class);
			String mDomain = Utils.getSlimduetNet();
			intent.putExtra("SendURL", mDomain + "/webapp/card_description.php" + "?lang=" +  GetLanguage.Lang());
			intent.putExtra("titleName", getString(R.string.note));
			intent.putExtra("type", "Download");
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The parameter shadows the spinner field; the view id tells which spinner fired.
		Spinner spinner = (Spinner) parent;
		final TextView tv = (TextView) findViewById(R.id.Provincetv);
		if (spinner.getId() == R.id.usercountryctv) {
			// Shows the province spinner and fills it with every area name in listsss. Setting
			// this adapter in turn triggers a selection event for area 0 on that spinner.
			if (alpha2CodeLists.get(position).equals("CN")) {
				alpha2Code = alpha2CodeLists.get(position);
				spinner2 = (Spinner) findViewById(R.id.Provinceed);
				spinner2.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);
				final ArrayAdapter<String> lunchList = new ArrayAdapter(
						BuyCard.this,
						android.R.layout.simple_expandable_list_item_1, listsss);
				spinner2.setAdapter(lunchList);
				mProduct.setAreaName(lists.get(position).getAreaName());
			} else {
				// For any other code the province row is hidden and the area name is cleared.
				spinner2 = (Spinner) findViewById(R.id.Provinceed);
				spinner2.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
				mProduct.setAreaName("");
			}
		} else if (spinner.getId() == R.id.Provinceed) {
			mProduct.setAreaName(lists.get(position).getAreaName());
		}

		// Runs for both spinners: the fee and tax fields always come from lists at the selected
		// position, so that position must be within the size of lists.
		mProduct.setMailFreeCNY(lists.get(position).getMailFreeCNY());
		mProduct.setMailFreeUSD(lists.get(position).getMailFreeUSD());
		mProduct.setTaxRate(lists.get(position).getTaxRate());
		Utils.debugLog(baseContext, "mProduct" + mProduct);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Request 2000 with RESULT_OK passes success on to this screen's caller and closes it; any
	 * other request or result is ignored.
	 */
	@Override
	public void onActivityResult(int requestcode, int resultcode, Intent data) {
		switch (requestcode) {
		case 2000:
			if (resultcode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

}

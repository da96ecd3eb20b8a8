package com.lanrovio.slimduet.activity.download;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.utils.DayPassItem;
import com.lanrovio.slimduet.utils.Product;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plan, fetched from the server by its id ("productId", or that of "product"), and its buy
 * button. Buying a day pass (requirement condition 263) first asks for the arrival with
 * RequirementCondition263Activity; then a subscriber without a card (sim type "None") goes on to
 * BuyCard, any other to PaymentActivity. A top-up (paytype 1) carries the number it tops up,
 * "msisdn", as the product's mno_id.
 */
public class ProductDetail extends BaseActivity {
	private static final int REQUEST_ARRIVAL = 263;
	private static final int REQUEST_PAYMENT = 2001;
	private int PAYTYPE = 0;
	private String alpha2Code;
	private Product mProduct;
	private DayPassItem dayPassItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_product_detail, null));
		findViewById(R.id.sublayout).setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		PAYTYPE = getIntent().getIntExtra("paytype", 0);
		alpha2Code = getIntent().getStringExtra("alpha2Code");
		mProduct = (Product) getIntent().getSerializableExtra("product");
		String productId = mProduct != null ? mProduct.getProduct_id() : getIntent().getStringExtra("productId");
		if (mProduct == null)
			mProduct = new Product();
		pageName = "套餐" + productId;
		loadLoginContent(true);
		initView();
		getProductDetail(productId);
	}

	@Override
	protected void initView() {
		super.initView();
		setTitle(getString(R.string.product_detail_for_voucher));
		View back = findViewById(R.id.titleleftimagebutton);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		findViewById(R.id.buybtn).setOnClickListener(this);
	}

	private void getProductDetail(String productId) {
		showWaitDialog(getString(R.string.processing));
		List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("app_id", Utils.getAPPID()));
		header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
		header.add(new BasicHeader("User-Agent", "Android"));
		MyHttpClient.doGet(baseContext, Utils.getProductDetailUrl(productId), header, new MyHttpClientInterface() {
			@Override
			public void stringHttpResponseSuccess(String response) {
				disWaitDialog();
				try {
					showProduct(new JSONObject(response).getJSONObject("product"));
				} catch (JSONException e) {
					showErrorMessage(404);
				}
			}

			@Override
			public void stringHttpResponseFail(int responsecode) {
				disWaitDialog();
				showErrorMessage(responsecode);
			}
		});
	}

	private void showProduct(JSONObject item) throws JSONException {
		mProduct.setProduct_id(item.getString("product_id"));
		mProduct.setProduct_name(item.optString("product_name"));
		mProduct.setProduct_type(item.optString("product_type"));
		mProduct.setUsd_price(item.optString("usd_price"));
		mProduct.setRmb_price(item.optString("rmb_price"));
		mProduct.setPromotion_usd_price(item.optString("promotion_usd_price"));
		mProduct.setPromotion_cny_price(item.optString("promotion_cny_price"));
		mProduct.setNeedkyc(item.optString("needkyc"));
		mProduct.setMno_id(item.optString("mno_id"));
		mProduct.setMnoCountry(item.optString("mnoCountry"));
		mProduct.setVoucherCode(item.optString("voucherCode"));
		mProduct.setRequirement_condition_self(item.optString("requirement_condition"));
		if (PAYTYPE == 1 && getIntent().getStringExtra("msisdn") != null)
			mProduct.setMno_id(getIntent().getStringExtra("msisdn"));
		JSONObject dayPass = item.optJSONObject("dayPassItem");
		if (dayPass != null) {
			dayPassItem = new DayPassItem();
			dayPassItem.setTimeZoneCodeList(dayPass.optString("timeZoneCodeList"));
			dayPassItem.setBuyingBufferTimeMax(dayPass.optString("buyingBufferTimeMax"));
			dayPassItem.setBuyingBufferTimeMin(dayPass.optString("buyingBufferTimeMin"));
			dayPassItem.setPurchaseMaxQuantity(dayPass.optString("purchaseMaxQuantity"));
		}
		((TextView) findViewById(R.id.product_name)).setText(mProduct.getProduct_name());
		((TextView) findViewById(R.id.price)).setText(mProduct.getUsd_price() + " " + getString(R.string.usdunit));
		((TextView) findViewById(R.id.text)).setText(item.optString("description"));
		findViewById(R.id.buybtn).setEnabled(true);
	}

	private void buy() {
		if ("263".equals(mProduct.getRequirement_condition_self()) && mProduct.getArrival_date() == null) {
			startActivityForResult(extras(new Intent(this, RequirementCondition263Activity.class)), REQUEST_ARRIVAL);
		} else if (Utils.loginInfo.getSimType().equals("None")) {
			startActivity(extras(new Intent(this, BuyCard.class)));
		} else {
			startActivityForResult(extras(new Intent(this, PaymentActivity.class)), REQUEST_PAYMENT);
		}
	}

	private Intent extras(Intent intent) {
		return intent.putExtra("paytype", PAYTYPE).putExtra("product", mProduct).putExtra("dayPassItem", dayPassItem)
				.putExtra("alpha2Code", alpha2Code);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.titleleftimagebutton)
			finish();
		else if (v.getId() == R.id.buybtn)
			buy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_ARRIVAL) {
			mProduct = (Product) data.getSerializableExtra("product");
			buy();
		} else if (requestCode == REQUEST_PAYMENT) {
			setResult(RESULT_OK);
			finish();
		}
	}
}

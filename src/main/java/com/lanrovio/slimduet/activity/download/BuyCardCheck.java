/*
 * Shows the checkout breakdown for the card purchase from the Product filled in by BuyCard and
 * passes it on to PaymentActivity. initView computes the package price, tax and total in CNY for
 * display, and the same tax and total in USD, keeping them in fields. The buy button formats those
 * fields into mProduct before starting the payment screen. All prices arrive as strings and are
 * parsed with Float.parseFloat, so each must be a numeric string or a NumberFormatException is
 * thrown.
 */
package com.lanrovio.slimduet.activity.download;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.utils.DayPassItem;
import com.lanrovio.slimduet.utils.Product;
import com.lanrovio.slimduet.utils.Utils;

import java.math.BigDecimal;

public class BuyCardCheck extends BaseActivity implements View.OnClickListener {

	private int PAYTYPE = 0;
	private Product mProduct;
	private String alpha2Code = "";
	/**
	 * Set once in initView and formatted to two decimals only when the buy button is pressed.
	 */
	private float sum, sumUsd, usertax, usertaxUsd;
	private DayPassItem dayPassItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_kyc_checkout, null));
		LinearLayout ll = ((LinearLayout)findViewById(R.id.sublayout));
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

		setResult(RESULT_CANCELED);
		pageName = "購卡結帳";
		PAYTYPE = getIntent().getIntExtra("paytype", 0);
		alpha2Code = getIntent().getStringExtra("alpha2Code");
        mProduct = (Product) getIntent().getSerializableExtra("product");
        dayPassItem = (DayPassItem) getIntent()
                .getSerializableExtra("dayPassItem");
		loadLoginContent(true);
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		setTitle(getString(R.string.Checkout));

		ImageButton bk = (ImageButton) findViewById(R.id.titleleftimagebutton);
		bk.setVisibility(View.VISIBLE);
		bk.setOnClickListener(this);

		// The promotion price replaces the list price only for pay type 0 with a non-empty
		// promotion price.
		String rmbPrice = mProduct.getRmb_price();
		if (PAYTYPE == 0 && !mProduct.getPromotion_cny_price().isEmpty())
			rmbPrice = mProduct.getPromotion_cny_price();

		// A quantity below 1 leaves the unit price as it is. Example: price 9.9 and quantity 3
		// give about 29.7 in float arithmetic, which is rounded half up to two places and shown as
		// 29.7.
		if (1 <= mProduct.getQuantity()) {
			double transactionAmount = Float.parseFloat(rmbPrice)
					* mProduct.getQuantity();

			BigDecimal bd = new BigDecimal(transactionAmount).setScale(2,
					BigDecimal.ROUND_HALF_UP);
			transactionAmount = bd.doubleValue();
			rmbPrice = String.valueOf(transactionAmount);
		}

		TextView tv;

		tv = (TextView) findViewById(R.id.userpackagecosttv);
		tv.setText(rmbPrice);

		tv = (TextView) findViewById(R.id.userkingcosttv);
		tv.setText(mProduct.getCardPriceCny());

		tv = (TextView) findViewById(R.id.userfreightcosttv);
		tv.setText(mProduct.getMailFreeCNY());

		tv = (TextView) findViewById(R.id.usertaxcosttv);
		// Tax covers only the card price and the mail fee, not the package. Example: card 50, mail
		// 10 and rate 0.1 give 6.00.
		usertax = (Float.parseFloat(mProduct.getCardPriceCny()) + Float
				.parseFloat(mProduct.getMailFreeCNY()))
				* Float.parseFloat(mProduct.getTaxRate());
		tv.setText(String.format("%.2f", usertax));

		tv = (TextView) findViewById(R.id.usertotalcosttv);
		// Continuing the example: 6 + 29.7 + 10 + 50 is shown as 95.70.
		sum = usertax
				+ (Float.parseFloat(rmbPrice)
				+ Float.parseFloat(mProduct.getMailFreeCNY())
				+ Float.parseFloat(mProduct.getCardPriceCny()));
		tv.setText(String.format("%.2f", sum));
		// The same tax and total in USD, the currency CreditPayment charges.
		String usdPrice = (PAYTYPE == 0 && !mProduct.getPromotion_usd_price().isEmpty())
				? mProduct.getPromotion_usd_price() : mProduct.getUsd_price();
		usertaxUsd = (Float.parseFloat(mProduct.getCardPriceUsd()) + Float.parseFloat(mProduct.getMailFreeUSD()))
				* Float.parseFloat(mProduct.getTaxRate());
		// Math.max(1, quantity) matches the CNY rule that a quantity below 1 counts as one. The
		// USD figures are not rounded until they are formatted.
		sumUsd = usertaxUsd + Float.parseFloat(usdPrice) * Math.max(1, mProduct.getQuantity())
				+ Float.parseFloat(mProduct.getMailFreeUSD()) + Float.parseFloat(mProduct.getCardPriceUsd());

		Button b;
		b = (Button) findViewById(R.id.dobuy);
		b.setOnClickListener(this);

		Utils.debugLog(BuyCardCheck.this, "buyCard 資費套餐:" + rmbPrice);
		Utils.debugLog(BuyCardCheck.this,
				"buyCard 卡價格:" + mProduct.getCardPriceCny());
		Utils.debugLog(BuyCardCheck.this, "buyCard 稅:" + usertax);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.titleleftimagebutton:
			finish();
			break;
		case R.id.dobuy:

			// The two-decimal strings, not the floats, travel on to PaymentActivity inside
			// mProduct.
			mProduct.setUsetSumTax(String.format("%.2f", usertax));
			mProduct.setUsetSum(String.format("%.2f", sum));
			mProduct.setUsetSumTaxUsd(String.format("%.2f", usertaxUsd));
			mProduct.setUsetSumUsd(String.format("%.2f", sumUsd));
			Intent intent = new Intent(BuyCardCheck.this, PaymentActivity.class);
			intent.putExtra("paytype", 0);
			intent.putExtra("product", mProduct);
			intent.putExtra("dayPassItem", dayPassItem);

			intent.putExtra("alpha2Code", alpha2Code);
			Utils.debugLog(BuyCardCheck.this,
					"buyCard參數:" + mProduct.toString());
			startActivity(intent);
			// Closing here means that backing out of payment skips this checkout.
			finish();
			break;
		default:
			break;
		}

	}
}

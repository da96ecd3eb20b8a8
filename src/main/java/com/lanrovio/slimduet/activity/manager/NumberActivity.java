package com.lanrovio.slimduet.activity.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.activity.OpenNativeView;
import com.lanrovio.slimduet.activity.download.ProductDetail;
import com.lanrovio.slimduet.activity.setup.DoVoucher;
import com.lanrovio.slimduet.utils.MyNumber;

/**
 * One number of the card: its details, and the buttons its flags allow: top up, redeem a voucher
 * for it, and its online balance page.
 */
public class NumberActivity extends BaseActivity {
	private MyNumber number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_number, null));
		findViewById(R.id.sublayout).setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		number = (MyNumber) getIntent().getSerializableExtra("number");
		pageName = "門號詳情";
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		setTitle(getString(R.string.number_detail));
		View back = findViewById(R.id.titleleftimagebutton);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.text)).setText("+" + number.getMsisdn() + "\n" + number.getProduct_title()
				+ "\n" + number.getProduct_name() + "\n" + number.getCountry_name() + "\n"
				+ (number.getDownload_date().isEmpty() ? "" : getString(R.string.download_date) + number.getDownload_date())
				+ "\n" + number.getEnd_date()
				+ "\n" + number.getPurchase_notice());
		show(R.id.number_topup, Boolean.TRUE.equals(number.getHas_topup_button()));
		show(R.id.number_redeem, Boolean.TRUE.equals(number.getHas_redeem_button()));
		show(R.id.number_balance, !number.getOnline_balance_url().isEmpty());
	}

	private void show(int id, boolean shown) {
		findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
		findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.titleleftimagebutton:
			finish();
			break;
		case R.id.number_topup:
			startActivity(new Intent(this, ProductDetail.class).putExtra("productId", number.getProduct_id())
					.putExtra("paytype", getIntent().getIntExtra("paytype", 1)).putExtra("msisdn", number.getMsisdn()));
			break;
		case R.id.number_redeem:
			startActivity(new Intent(this, DoVoucher.class).putExtra("paytype", 3).putExtra("msisdn", number.getMsisdn()));
			break;
		case R.id.number_balance:
			startActivity(new Intent(this, OpenNativeView.class).putExtra("SendURL", number.getOnline_balance_url())
					.putExtra("titleName", getString(R.string.online_balance)).putExtra("type", "Balance"));
			break;
		}
	}
}

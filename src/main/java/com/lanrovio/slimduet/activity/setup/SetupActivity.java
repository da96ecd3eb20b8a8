package com.lanrovio.slimduet.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.activity.RegisteredActivity;
import com.lanrovio.slimduet.activity.SendEmailActivity;

/**
 * Tab 3: voucher redemption, registration and the e-mail form.
 */
public class SetupActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_setup, null));
		findViewById(R.id.sublayout).setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		pageName = "設定";
		exitDialog = true;
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		setTitle(getString(R.string.tab_setup));
		findViewById(R.id.setup_voucher).setOnClickListener(this);
		findViewById(R.id.setup_register).setOnClickListener(this);
		findViewById(R.id.setup_email).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.setup_voucher:
			startActivity(new Intent(this, DoVoucher.class).putExtra("paytype", 2));
			break;
		case R.id.setup_register:
			startActivity(new Intent(this, RegisteredActivity.class));
			break;
		case R.id.setup_email:
			startActivity(new Intent(this, SendEmailActivity.class).putExtra("path_login", 1));
			break;
		}
	}
}

package com.lanrovio.slimduet.activity.download;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.utils.Utils;

/**
 * Choice of the credit card type. The card is opened first, since the payment is downloaded to
 * it; then CreditPayment takes the same extras with "credit_type", and its RESULT_OK is passed
 * back.
 */
public class PaymentActivity extends BaseActivity {
	private static final int REQUEST_CREDIT = 2002;
	private String creditType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_payment, null));
		LinearLayout ll = (LinearLayout) findViewById(R.id.sublayout);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		setResult(RESULT_CANCELED);
		pageName = "付款方式";
		for (String type : getResources().getStringArray(R.array.credit_types)) {
			Button b = new Button(this);
			b.setText(type);
			b.setTag(type);
			b.setOnClickListener(this);
			ll.addView(b);
		}
		initView();
		setTitle(getString(R.string.payment_method));
		View back = findViewById(R.id.titleleftimagebutton);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.titleleftimagebutton) {
			finish();
		} else if (v.getTag() instanceof String) {
			creditType = (String) v.getTag();
			showWaitDialog(getString(R.string.oti_init));
			startPaymentDoCheckSCReady();
		}
	}

	@Override
	public void doPaymentSCCommand() {
		super.doPaymentSCCommand();
		disWaitDialog();
		startActivityForResult(new Intent(getIntent()).setClass(this, CreditPayment.class)
				.putExtra("credit_type", creditType), REQUEST_CREDIT);
	}

	@Override
	public void doNoSC() {
		disWaitDialog();
		Utils.messageDialog(baseContext, getString(R.string.oricantuse_title), getString(R.string.oricantuse));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CREDIT && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}

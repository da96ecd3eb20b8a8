package com.lanrovio.slimduet.activity.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;

/**
 * Shows the legal text that SERVER_NO selects; 0 is the terms of service.
 */
public class LegalMessage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_text, null));
		findViewById(R.id.sublayout).setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		int no = getIntent().getIntExtra("SERVER_NO", 0);
		pageName = "legal" + no;
		initView();
		setTitle(getResources().getStringArray(R.array.legal_titles)[no]);
		((TextView) findViewById(R.id.text)).setText(getResources().getStringArray(R.array.legal_texts)[no]);
		View back = findViewById(R.id.titleleftimagebutton);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.titleleftimagebutton)
			finish();
	}
}

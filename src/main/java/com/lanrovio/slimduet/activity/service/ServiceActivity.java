package com.lanrovio.slimduet.activity.service;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;

/**
 * Tab 4: how to reach the operator's service.
 */
public class ServiceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_text, null));
		findViewById(R.id.sublayout).setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		pageName = "服務";
		exitDialog = true;
		initView();
		setTitle(getString(R.string.tab_service));
		((TextView) findViewById(R.id.text)).setText(getString(R.string.service_info));
	}
}

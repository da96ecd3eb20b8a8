package com.lanrovio.slimduet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;

/**
 * Shows the crash report that ExceptionHandler passes in "error". Closing ends it.
 */
public class ErrorActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		setTitle(getString(R.string.error));
		((TextView) findViewById(R.id.error_text)).setText(getIntent().getStringExtra("error"));
		findViewById(R.id.close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}

/*
 * Shows a web page in a Crosswalk view and reports the outcome to the calling screen through the
 * activity result. The caller passes the page address, a title and a mode string as the SendURL,
 * titleName and type extras. onCreate builds the title bar, the optional back and next buttons and
 * the two view clients, but the page is loaded only in onXWalkReady, which then sets xWalkIsReady.
 * The pause, resume, activity-result and new-intent callbacks reach the view only after that flag
 * is set. The result starts as RESULT_CANCELED and becomes RESULT_OK when a kycSuccess page starts
 * loading, when next is pressed, or when the user confirms leaving a kyc or kycsetting session.
 */
package com.lanrovio.slimduet.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.utils.Utils;

import org.xwalk.core.XWalkActivity;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class OpenXwalkWeb extends XWalkActivity implements View.OnClickListener{
	
	private XWalkView xWalkWebView;
	private String SendURL,titleName, type;
	
	/**
	 * Set in onXWalkReady right after the first load is requested; until then the lifecycle
	 * forwarders below leave the view alone.
	 */
	boolean xWalkIsReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_xwalkwebview);	
		// Default result, so any exit that sets nothing else reports cancellation, for example the
		// back key outside the KYC modes, which only calls finish.
		setResult(RESULT_CANCELED);
		
		SendURL = getIntent().getStringExtra("SendURL");
		Utils.debugLog(this, "sendurl:" + SendURL);
		
		titleName = getIntent().getStringExtra("titleName");
		TextView activitytitle = (TextView)findViewById(R.id.activitytitle);
		activitytitle.setText(titleName);
		
		type = getIntent().getStringExtra("type");
		
		// Only DetailWebview mode shows back and next; onClick maps them to RESULT_CANCELED and
		// RESULT_OK.
		if(type.equals("DetailWebview")){
			Button back = (Button)findViewById(R.id.back);
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(this);
			
			Button next = (Button)findViewById(R.id.next);
			next.setVisibility(View.VISIBLE);
			next.setOnClickListener(this);
		}
		
		xWalkWebView = (XWalkView) findViewById(R.id.xwalkWebView);
		ImageButton titlerightimagebutton = (ImageButton)findViewById(R.id.titlerightimagebutton);
		titlerightimagebutton.setOnClickListener(this);
		xWalkWebView.setUIClient(new myUIClient(this,xWalkWebView));
		xWalkWebView.setResourceClient(new MyXWalkResourceClient(this, xWalkWebView));
	}
	
	@Override
	public void onXWalkReady() {		
		// Reads the address from the intent again instead of using the value stored in onCreate.
		SendURL = getIntent().getStringExtra("SendURL");
		Utils.debugLog(this, "Sendurl_XwWebview:" + SendURL);
		
		xWalkWebView.load(SendURL, null);		
		xWalkIsReady = true;
		// Remote page debugging follows the FLAG_DEBUGGABLE bit of the app, so it is on only in
		// debuggable builds.
		XWalkPreferences.setValue("remote-debugging",
				(getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.titlerightimagebutton:

			// In the KYC modes the close button asks for confirmation, and in DetailWebview it
			// closes at once as cancelled; in any other mode it does nothing.
			if("kyc".equals(type) || "kycsetting".equals(type)){
				kycexitDialog();
			}

			if("DetailWebview".equals(type)){				
				setResult(RESULT_CANCELED);
				finish();
			}
			break;		
		case R.id.back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.next:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	private class myUIClient extends XWalkUIClient implements View.OnClickListener{

		private OpenXwalkWeb context;
		public myUIClient(OpenXwalkWeb context,XWalkView view) {
			super(view);
			this.context = context;
		}
		
		@Override
		public void onPageLoadStarted(XWalkView view, String url) {
			super.onPageLoadStarted(view, url);
			Utils.debugLog(OpenXwalkWeb.this, "Sendurl_XwWebview轉止:" + url);
			// Matching happens when the load starts, so the activity finishes with RESULT_OK
			// before the success page is drawn.
			if(url.contains("/kycSuccess.php")){
				setResult(RESULT_OK);
				finish();
			}
		}
		
		@Override
		public void onPageLoadStopped(XWalkView view, String url,
				LoadStatus status) {
			super.onPageLoadStopped(view, url, status);
		}
		
		@Override
		public void onReceivedTitle(XWalkView view, String title){
			// Empty titles are ignored, and only modes starting with k (kyc, kycsetting) let the
			// page title replace the caller's titleName.
			if(!title.isEmpty()){
				if(type.startsWith("k")){
					TextView activitytitle = (TextView) OpenXwalkWeb.this.findViewById(R.id.activitytitle);
					activitytitle.setText(title);
				}
			}			
		}
		
		@Override
		public void onClick(View v) {
		}
	}

	
	public class MyXWalkResourceClient extends XWalkResourceClient {
		private String reloadedUrl;

		public MyXWalkResourceClient(OpenXwalkWeb openXwalkWeb, XWalkView view) {
			super(view);
		}
		
		@Override
		public void onReceivedLoadError(XWalkView view, int errorCode,
				String description, String failingUrl) {
			// -1: retry loading the failing URL, once
			if(errorCode==-1 && !failingUrl.equals(reloadedUrl)){
				// Remembering the URL limits retries: a first -1 error on page A reloads A; a
				// second -1 on A falls through to the default handling, while a later -1 on page B
				// gets its own single retry.
				reloadedUrl = failingUrl;
				view.load(failingUrl, null);
			}else{
				super.onReceivedLoadError(view, errorCode, description, failingUrl);
			}
		}
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    if (xWalkWebView != null && xWalkIsReady) {
	        xWalkWebView.pauseTimers();
	        xWalkWebView.onHide();
	    }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    if (xWalkWebView != null && xWalkIsReady) {
	        xWalkWebView.resumeTimers();
	        xWalkWebView.onShow();
	    }
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Unlike the other forwarders this does not check xWalkIsReady, so the view is destroyed
	    // even if the runtime never reported ready.
	    if (xWalkWebView != null) {
	        xWalkWebView.onDestroy();
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (xWalkWebView != null && xWalkIsReady) {
	        xWalkWebView.onActivityResult(requestCode, resultCode, data);
	    }
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    if (xWalkWebView != null && xWalkIsReady) {
	        xWalkWebView.onNewIntent(intent);
	    }
	}
	
	/**
	 * Yes sets RESULT_OK and closes the screen; no is given a null listener, so nothing here
	 * changes the result or finishes.
	 */
	private void kycexitDialog(){
		Utils.twoButtonAlertDialog(OpenXwalkWeb.this, getString(R.string.remind),
				getString(R.string.kycexit_message),
				getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						dialog.dismiss();
						finish();
					}
				}, getString(android.R.string.no),
				null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed (true is returned) in every mode, and all other keys go to the
		// default handling.
		boolean retval = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if("kyc".equals(type) || "kycsetting".equals(type)){
				kycexitDialog();
			}else{
				finish();
			}
			break;
		default:
			retval = super.onKeyDown(keyCode, event);
			break;
		}
		return retval;
	}
}

/*
 * Base screen for a four-tab app: it holds the shared layout, the title and footer bars, and swipe
 * navigation between tabs. It also opens a smart-card channel and runs a login chain in which each
 * step starts the next from its callback. reLogin opens the card channel, selectVerifyorLogin
 * reads card and slot data, and an unactivated card with a number goes through server activation,
 * an APDU write and a result report before goMasterIdLogin. Every activated card with a number
 * goes straight to goMasterIdLogin. All of these share static state in Utils, such as mSmartCard,
 * IS_ONLINE and CURRENT_FUN_ID.
 */
package com.lanrovio.slimduet.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.download.DownloadActivity;
import com.lanrovio.slimduet.activity.manager.ManagerActivity;
import com.lanrovio.slimduet.activity.service.ServiceActivity;
import com.lanrovio.slimduet.activity.setup.SetupActivity;
import com.lanrovio.slimduet.utils.DoLogin;
import com.lanrovio.slimduet.utils.ExceptionHandler;
import com.lanrovio.slimduet.utils.HomeBtnListener;
import com.lanrovio.slimduet.utils.HomeKeyListener;
import com.lanrovio.slimduet.utils.LoginInfo;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.duosim.SmartCard;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;
import com.lanbemex.duosim2.CardInfo;
import com.lanbemex.duosim2.SimChannelApi;
import com.lanbemex.duosim2.SlotInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses set flags such as exitDialog and noTitleLayout before calling initView. They override
 * doSCCommand, doMynumbeSCCommand, doPaymentSCCommand and doNoSC to act once a card channel is
 * ready or the wait gives up.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Delay in milliseconds before invisibleRunnable hides the bars. showFoot also uses it as the
	 * window in which a new touch pushes the pending hide back.
	 */
	public static final long INVISIBLETIME = 5000;// footer消失時間
	/**
	 * Static, so one list is shared by every instance in the process, not kept per screen.
	 */
	protected static ArrayList<BaseActivity> m_Activitys = new ArrayList<BaseActivity>();
	private String MasterId;
	public LinearLayout baseLayout = null;
	public Context baseContext = null;
	public String pageName = null;
	/**
	 * Runs only the bar-hiding timer. The card polls use the separate handler below, so each can
	 * be cancelled without touching the other.
	 */
	public Handler baseHandler = new Handler();
	/**
	 * Time in milliseconds at which the current hide timer was posted. showFoot compares against
	 * it.
	 */
	public long touchTime = 0;
	private boolean showWait = true;
	/**
	 * Flipped as soon as a hide or show animation starts, not when it ends.
	 */
	private boolean isTopBottomVisible = true;
	/**
	 * When true, the back key opens the exit confirmation and initView wires up the footer
	 * buttons. When false, initView hides the footer.
	 */
	public boolean exitDialog = false;
	public boolean noTitleLayout = false;
	public boolean canRefresh = false;
	public String finishEventCategory = null;
	public String finishEventLabel = null;
	public boolean askExit = false;
	/**
	 * Gate for reLogin. Every path that wants the card and login chain to run sets it first.
	 */
	public boolean checkMasterLogin = false;
	private boolean isRegNetListener = false;
	/**
	 * Read only by the OK button of the plain error dialog, which shows the wait dialog again when
	 * both this and showWait are true.
	 */
	public boolean rebindFlag = false;// if need to call service bind

	private Handler handler = new Handler();
	/**
	 * Upper bound on polls. Because the counter is incremented before the compare, a wait that
	 * never sees a channel runs 20 times, about 20 seconds at one poll per second, before doNoSC.
	 */
	public int reTrySCTotalCount = 20;
	/**
	 * Shared by all three polling runnables and reset to 0 by each start method, so only one wait
	 * should run at a time.
	 */
	public int reTrySCCount = 0;

	/**
	 * Runs once a second until the shared channel appears, then hands off to doSCCommand. The
	 * three runnables differ only in which hook they call and which method reposts them.
	 */
	Runnable tryToGetSC = new Runnable() {
		public void run() {
			reTrySCCount++;
			if (Utils.mSmartCard != null)
				doSCCommand();
			else {
				if (reTrySCCount < reTrySCTotalCount)
					checkSCReady();
				else
					doNoSC();
			}
		}
	};

	/**
	 * Same poll as tryToGetSC, but it ends in doMynumbeSCCommand and reposts through
	 * checkMynumberSCReady.
	 */
	Runnable tryToCheckSC = new Runnable() {
		public void run() {
			reTrySCCount++;
			if (Utils.mSmartCard != null)
				doMynumbeSCCommand();
			else {
				if (reTrySCCount < reTrySCTotalCount) {
					Log.e("bA", "msc is null");
					checkMynumberSCReady();
				} else
					doNoSC();
			}
		}
	};

	/**
	 * Same poll again, ending in doPaymentSCCommand and reposting through checkPaymentSCReady.
	 */
	Runnable tryToCheckPaymentSC = new Runnable() {
		public void run() {
			reTrySCCount++;
			if (Utils.mSmartCard != null)
				doPaymentSCCommand();
			else {
				if (reTrySCCount < reTrySCTotalCount) {
					Log.e("bA", "msc is null");
					checkPaymentSCReady();
				} else
					doNoSC();
			}
		}
	};

	/**
	 * Hook run when the retry limit is reached without a channel. It does nothing here.
	 */
	public void doNoSC() {
	}

	/**
	 * Called only after the runnable has seen a non-null Utils.mSmartCard, so the dereference here
	 * relies on that check.
	 */
	public void doSCCommand() {
		Utils.debugLog(baseContext, "doSCCommand otiType:"+Utils.mSmartCard.getOtiType());
	}
	public void doMynumbeSCCommand() {
		Utils.debugLog(baseContext, "doMynumbeSCCommand otiType:"+Utils.mSmartCard.getOtiType());
		Log.e("BaseActivity", "doMynumberSCCommand");
	}
	
	public void doPaymentSCCommand() {
		Utils.debugLog(baseContext, "doSCCommand otiType:"+Utils.mSmartCard.getOtiType());
	}

	/**
	 * Posts one poll one second later. The runnable calls this again for each retry, so there is
	 * never more than one pending poll from this path.
	 */
	public void checkSCReady() {
		Log.e("BaseActivity", "retrySCCount=" + reTrySCCount);
		handler.postDelayed(tryToGetSC, 1000);
	}

	/**
	 * Keeps the instance being opened so the enable callback can publish it into Utils.mSmartCard.
	 */
	public SmartCard sc = null;

	/**
	 * Closes any open shared channel, opens a new one and starts polling. Subclasses then get
	 * doSCCommand or doNoSC.
	 */
	public void startDoCheckSCReady() {
		if (Utils.mSmartCard != null){
			Utils.debugLog(baseContext, "OTI shutdown");
			Utils.mSmartCard.shutdown();
		}
		// Cleared before the new channel opens, so the poll cannot mistake the old, shut-down
		// instance for the new one.
		Utils.mSmartCard = null;
		Utils.debugLog(baseContext, "OTI open");
		sc = null;
		sc = new SmartCard(this, new SmartCard.OnEnabledListener() {
			public void OnEnabled(boolean status) {
				if (status == false) {
					Utils.debugLog(baseContext, "Open Smart Card Channel FAIL!!!");
					Utils.mSmartCard = null;
				} else {
					Utils.mSmartCard = sc;
				}
			}
		});
		// Reset before the first post so each wait gets the full retry budget.
		reTrySCCount = 0;
		checkSCReady();
	}

	/**
	 * Same sequence as startDoCheckSCReady, but polling ends in doPaymentSCCommand.
	 */
	public void startPaymentDoCheckSCReady() {
		if (Utils.mSmartCard != null){
			Utils.debugLog(baseContext, "OTI shutdown");
			Utils.mSmartCard.shutdown();
		}
		Utils.mSmartCard = null;
		Utils.debugLog(baseContext, "OTI open");
		sc = null;
		sc = new SmartCard(this, new SmartCard.OnEnabledListener() {
			public void OnEnabled(boolean status) {
				if (status == false) {
					Utils.debugLog(baseContext, "Open Smart Card Channel FAIL!!!");
					Utils.mSmartCard = null;
				} else {
					Utils.mSmartCard = sc;
				}
			}
		});
		reTrySCCount = 0;
		checkPaymentSCReady();
	}
	
	public void checkPaymentSCReady() {
		Log.e("BaseActivity", "retrySCCount=" + reTrySCCount);
		handler.postDelayed(tryToCheckPaymentSC, 1000);
	}
	
	public void checkMynumberSCReady() {
		Log.e("BaseActivity", "retrySCCount=" + reTrySCCount);
		handler.postDelayed(tryToCheckSC, 1000);
	}

	/**
	 * Same sequence as startDoCheckSCReady without the debug logs. Success is published through
	 * setSmartCardHandle, and polling ends in doMynumbeSCCommand.
	 */
	public void startDoCheckMynumbetSCReady() {
		if (Utils.mSmartCard != null)
			Utils.mSmartCard.shutdown();
		Utils.mSmartCard = null;
		sc = null;
		sc = new SmartCard(this, new SmartCard.OnEnabledListener() {
			public void OnEnabled(boolean status) {
				if (status == false) {
					Utils.debugLog(baseContext, "Open Smart Card Channel FAIL!!!");
					Utils.mSmartCard = null;
				} else {
					setSmartCardHandle();
				}
			}
		});
		reTrySCCount = 0;
		checkMynumberSCReady();
	}

	/**
	 * Publishes sc as the shared channel and logs whether it was null at that moment.
	 */
	private void setSmartCardHandle() {
		Utils.mSmartCard = sc;
		if (Utils.mSmartCard == null)
			Log.e("BaseActivity", "mSmartCard is null");
		else
			Log.e("BaseActivity", "mSmartCard isNOT null");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The transition direction comes from comparing the tab that was current before this
		// screen with the stored last tab. For example, CURRENT_FUN_ID 1 and last tab 3 slide in
		// from the right; equal values cross-fade.
		if (Utils.CURRENT_FUN_ID < Utils.getLastTab(this)) {
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		} else if (Utils.CURRENT_FUN_ID > Utils.getLastTab(this)) {
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		} else {
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		}
		super.onCreate(savedInstanceState);
		// Makes the status bar translucent on KitKat and later, so the layout draws under it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		// Replaces the process-wide default handler on every onCreate, so the newest activity is
		// the one handed to ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
				BaseActivity.this)); // 全局異常catch-閃退處理
		// The layout must supply baselayout, titlelayout, footlayout, activitytitle and the footer
		// button ids that other methods look up.
		setContentView(R.layout.activity_base);
		baseLayout = (LinearLayout) findViewById(R.id.baselayout);
		// This static list holds every living activity; onDestroy and finishAll take them out.
		m_Activitys.add(this);
		baseContext = this;
		pageName = null;
		// Recorded now so the next screen's transition compares against this tab.
		Utils.CURRENT_FUN_ID = Utils.getLastTab(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int mPermission = ContextCompat.checkSelfPermission(
					getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
			int mPermissionCAMERA = ContextCompat.checkSelfPermission(
					getBaseContext(), Manifest.permission.CAMERA);
			int mPermissionRECORD_AUDIO = ContextCompat.checkSelfPermission(
					getBaseContext(), Manifest.permission.RECORD_AUDIO);
			int mPermissionWRITE_EXTERNAL_STORAGE = ContextCompat
					.checkSelfPermission(getBaseContext(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// checkSelfPermission returns PERMISSION_DENIED (-1) for a missing grant, so a value
			// below 0 means not granted. Only the first missing permission, in the order read,
			// camera, audio, write, is passed to Utils.CheckPermission on each onCreate.
			if (mPermission < 0)  //READ
				Utils.CheckPermission(this,
						Manifest.permission.READ_EXTERNAL_STORAGE);
			else if (mPermissionCAMERA < 0)  //CAMERA
				Utils.CheckPermission(this, Manifest.permission.CAMERA);
			else if (mPermissionRECORD_AUDIO < 0)  //RECORD_AUDIO
				Utils.CheckPermission(this, Manifest.permission.RECORD_AUDIO);
			else if (mPermissionWRITE_EXTERNAL_STORAGE < 0)  //WRITE_EXTERNAL_STORAGE
				Utils.CheckPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// The detector exists only if the app was online at creation time. dispatchTouchEvent uses
		// it, where it exists, whenever IS_ONLINE and SWIPEACTIVITY hold.
		if (Utils.IS_ONLINE)
			gestureDetector = new GestureDetectorCompat(this,
					new SwipeGestureDetector());
	}

	@Override
	public void finish() {
		super.finish();
		// Chosen after super.finish so the override applies to this activity's closing animation.
		// The rule is the same as in onCreate.
		if (Utils.CURRENT_FUN_ID < Utils.getLastTab(this)) {
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		} else if (Utils.CURRENT_FUN_ID > Utils.getLastTab(this)) {
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		} else
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.debugLog(this, "BaseActivity  onResume");
		Utils.startPageView(this, pageName);
		// The home key listener is global and created only once, and only when IS_HOMEKEYLISTEN is
		// set.
		if (Utils.mHomeKeyListener == null && Utils.IS_HOMEKEYLISTEN) {
			Utils.mHomeKeyListener = new HomeKeyListener(this);
			Utils.mHomeKeyListener.setOnHomeBtnPressListener(new HomeBtnListener(this));
			Utils.mHomeKeyListener.start();
		}
		Utils.disNotify(this);
		// Online with footer animation: the bars are shown and a hide is scheduled INVISIBLETIME
		// later. Offline with rechecking on: a connectivity receiver is registered, and the flag
		// records this for onPause.
		if (Utils.IS_ONLINE && Utils.FOOTANIMATION) {
			if (!isTopBottomVisible)
				visibTopBottom();
			touchTime = System.currentTimeMillis();
			baseHandler.postDelayed(invisibleRunnable, INVISIBLETIME);
		} else if (!Utils.IS_ONLINE && Utils.IS_RECHECKNET) { // 檢查網路
			registerReceiver(ConnectionChangeReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
			isRegNetListener = true;
		}
		Utils.IS_HOMEKEYNOTIFY = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		Utils.debugLog(this, "BaseActivity onPause");
		if (Utils.FOOTANIMATION) {
			// Cancels the pending hide so it cannot run while the screen is paused.
			baseHandler.removeCallbacks(invisibleRunnable);
		}
		// Unregisters only what onResume registered. Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered.
		if(isRegNetListener){
			unregisterReceiver(ConnectionChangeReceiver);
			isRegNetListener = false;
		}
	}

	// -------------------網路狀態判斷-------------------
	BroadcastReceiver ConnectionChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a connected active network triggers the log-in offer. A null network or a
			// connecting one is ignored.
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				if (mNetworkInfo.isConnected()) {
					showNetworkConnected();
				}
			}
		}
	};
	/**
	 * Created lazily by showWaitDialog and reused for later messages until onDestroy drops it.
	 */
	private ProgressDialog waitDialog = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed before the reference is dropped, so the dialog's window is not left attached
		// to a destroyed activity.
		disWaitDialog();
		waitDialog = null;
		m_Activitys.remove(this);
		Utils.debugLog(this, "BaseActivity  onDestroy");
		Utils.disNotify(this);
		// The shared channel is only logged here, not shut down.
		if (Utils.mSmartCard != null)
			Log.e("BaseActivity", "onDestroy close mSmartCard");
		// Removes every pending card poll, so no runnable calls a hook on this destroyed activity.
		handler.removeCallbacks(tryToCheckSC);
		handler.removeCallbacks(tryToGetSC);
		handler.removeCallbacks(tryToCheckPaymentSC);
	}

	// -------------------------網路狀態判斷-----------------------------
	private void showNetworkConnected() {
		// Choosing yes sets checkMasterLogin so reLogin goes on to card initialisation. Choosing
		// no just closes the dialog.
		Utils.twoButtonAlertDialog(this, null,
				getString(R.string.onlinedialogmsg), getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						checkMasterLogin = true;
						reLogin(false);
					}
				}, getString(R.string.no), null);
	}

	private void finishAnimation(int carNo) {
		if (carNo == 0 && Utils.CURRENT_FUN_ID < Utils.getLastTab(this)) {
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		} else if (carNo == 0 && Utils.CURRENT_FUN_ID > Utils.getLastTab(this)) {
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		} else
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}

	public void finishAll() {
		// Walks from the newest activity to the oldest. finish only schedules destruction, so the
		// list is cleared explicitly afterwards, and the later onDestroy removals find nothing.
		for (int i = m_Activitys.size() - 1; i >= 0; i--) {
			BaseActivity activity = m_Activitys.get(i);
			if (activity != null) {
				activity.finish();
			}
		}
		m_Activitys.clear();
	}

	public void showWaitDialog(String message) {
		// The dialog is built once, cannot be cancelled by back or an outside touch, and only its
		// message changes on reuse.
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(this);
			waitDialog.setCancelable(false);
			waitDialog.setCanceledOnTouchOutside(false);
		}
		waitDialog.setMessage(message);
		waitDialog.show();
	}

	public void disWaitDialog() {
		// Does nothing when the dialog was never created or is already hidden.
		if(waitDialog != null && waitDialog.isShowing()){
			waitDialog.dismiss();
		}
	}

	/**
	 * Posted by onResume and showFoot, and cancelled by onPause and showFoot.
	 */
	public Runnable invisibleRunnable = new Runnable() {
		public void run() {
			invisibTopBottom();
		}
	};

	public Runnable visibleRunnable = new Runnable() {
		public void run() {
			visibTopBottom();
		}
	};

	/**
	 * Both bars slide out over 250 ms and become GONE only when their animation ends, so the
	 * content reflows after the bars have left.
	 */
	public void invisibTopBottom() {
		final View top = findViewById(R.id.titlelayout);
		final View bottom = findViewById(R.id.footlayout);
		Animation animtop = AnimationUtils.loadAnimation(this, R.anim.top_out);
		final Animation animbot = AnimationUtils.loadAnimation(this,
				R.anim.bottom_out);
		animtop.setDuration(250);
		top.startAnimation(animtop);
		animtop.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				top.setVisibility(View.GONE);
			}
		});
		animbot.setDuration(250);
		bottom.startAnimation(animbot);
		animbot.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				bottom.setVisibility(View.GONE);
			}
		});
		isTopBottomVisible = false;
	}

	public void visibTopBottom() {
		final View top = findViewById(R.id.titlelayout);
		final View bottom = findViewById(R.id.footlayout);
		// Made INVISIBLE first so the footer takes part in layout and can draw its slide-in. It
		// becomes VISIBLE when that animation ends.
		bottom.setVisibility(View.INVISIBLE);
		Animation animtop = AnimationUtils.loadAnimation(this, R.anim.top_in);
		final Animation animbot = AnimationUtils.loadAnimation(this,
				R.anim.bottom_in);
		animtop.setDuration(250);
		animtop.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				top.setVisibility(View.VISIBLE);
			}
		});
		animbot.setDuration(250);
		bottom.startAnimation(animbot);
		animbot.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				bottom.setVisibility(View.VISIBLE);
			}
		});

		isTopBottomVisible = true;
	}

	/**
	 * Resolves a resource by name in this app's package. getIdentifier returns 0 for an unknown
	 * name, while -1 comes back only if the lookup throws.
	 */
	public int getResourceId(String pVariableName, String pResourcename) {
		int res = -1;
		try {
			res = getResources().getIdentifier(pVariableName, pResourcename,
					getPackageName());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 初始化底部按鈕
	 * 
	 * @param path
	 */
	public void initFootButton(int path) {
		// Ids are built from the number. For example, path 2 gives footbutton2, buttonimage2,
		// foottext2 and the drawable menu_02_1, so path is expected to be a single digit.
		View footbutton = findViewById(getResourceId("footbutton" + path + "",
				"id"));
		ImageView buttonimg = (ImageView) findViewById(getResourceId(
				"buttonimage" + path + "", "id"));
		TextView foottextid = (TextView) findViewById(getResourceId("foottext"
				+ path + "", "id"));
		footbutton.setBackgroundResource(R.drawable.footbutton_default);
		buttonimg.setImageResource(getResourceId("menu_0" + path + "_1",
				"drawable"));
		foottextid.setTextColor(getResources().getColor(
				R.color.foot_background_color));
	}

	/**
	 * 讓按鈕處於被選中狀態
	 */
	public void focusFootButton(int path) {
		View footbutton = findViewById(getResourceId("footbutton" + path + "",
				"id"));
		ImageView buttonimg = (ImageView) findViewById(getResourceId(
				"buttonimage" + path + "", "id"));
		TextView foottextid = (TextView) findViewById(getResourceId("foottext"
				+ path + "", "id"));
		// Selected look: the _2 drawable, for example menu_03_2 for path 3, and the pass
		// background.
		footbutton.setBackgroundResource(R.drawable.footbutton_pass);
		buttonimg.setImageResource(getResourceId("menu_0" + path + "_2",
				"drawable"));
		foottextid.setTextColor(getResources().getColor(
				R.color.foot_text_background_color));
		// Drops the click listener, so tapping the selected tab does nothing.
		footbutton.setOnClickListener(null);
	}

	/**
	 * 設置文字
	 * 
	 * @param str
	 */
	public void setTitle(String str) {
		// A String argument picks this overload over Activity.setTitle(CharSequence). It writes to
		// the activitytitle view in the layout, not to the window title.
		TextView title = (TextView) findViewById(R.id.activitytitle);
		title.setText(str);
	}

	/**
	 * 初始化主要layout view
	 */
	protected void initView() {
		View bottom = findViewById(R.id.footlayout);
		if (exitDialog) {
			// Online: all four footer buttons route to onClick and the stored last tab is
			// highlighted. Offline: tab 2 is highlighted and then the whole footer is hidden.
			if (Utils.IS_ONLINE) {
				View footbutton1 = findViewById(R.id.footbutton1);
				footbutton1.setOnClickListener(this);
				findViewById(R.id.footbutton2).setOnClickListener(this);
				findViewById(R.id.footbutton3).setOnClickListener(this);
				findViewById(R.id.footbutton4).setOnClickListener(this);
				focusFootButton(Utils.getLastTab(this));
			} else {
				focusFootButton(2);
				findViewById(R.id.footlayout).setVisibility(View.GONE);
			}
		} else
			bottom.setVisibility(View.GONE);
		if (noTitleLayout){
			View top = findViewById(R.id.titlelayout);
			top.setVisibility(View.GONE);
		}
	}

	// ===========touch==================
	private GestureDetectorCompat gestureDetector;

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Touches reach the swipe detector before any child view. An event the detector reports as
		// handled goes no further.
		if (Utils.IS_ONLINE && Utils.SWIPEACTIVITY && gestureDetector != null) {
			if (gestureDetector.onTouchEvent(e)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(e);
	}

	/**
	 * Distances are in pixels and velocity in pixels per second, all compared to raw MotionEvent
	 * values.
	 */
	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 200;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Positive diffY means the finger moved up, and positive diff means it moved left. For
			// example, x from 500 to 300 with |velocityX| 400 and vertical travel 50 gives diff
			// 200 > 120, a left swipe.
			float diffY = e1.getY() - e2.getY();
			float distanceY = Math.abs(e1.getY() - e2.getY());
			float diff = e1.getX() - e2.getX();
			Utils.debugLog(getApplicationContext(), "diffY:" + diffY
					+ "\ndiff:" + diff);
			// An upward fling of more than 200 px only brings the bars back. The horizontal checks
			// run only when vertical travel is 200 px or less.
			if (diffY > SWIPE_MAX_OFF_PATH && Utils.FOOTANIMATION)
				showFoot();
			else if (!(distanceY > SWIPE_MAX_OFF_PATH)) {
				if ((diff > SWIPE_MIN_DISTANCE)
						&& (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))// 左滑
				{
					onLeftSwipe();
				} else if ((-diff > SWIPE_MIN_DISTANCE)
						&& (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))// 右滑
				{
					onRightSwipe();
				}
			}
			// Returns false, so the fling is never reported as consumed here.
			return false;
		}
	}

	private void onLeftSwipe() {
		// The stored last tab is 1-based and startTabActivity takes a 0-based index, so passing
		// the stored value opens the next tab. For example, stored 2 opens index 2, SetupActivity,
		// and stores 3. This opens the tab directly, without the token check in onClick.
		if (Utils.getLastTab(this) < 4) {
			startTabActivity(Utils.getLastTab(this));
		}
	}

	private void onRightSwipe() {
		// Subtracting 2 turns the 1-based tab into the previous 0-based index. For example, stored
		// 3 opens index 1, ManagerActivity, and stores 2.
		if (Utils.getLastTab(this) > 1) {
			startTabActivity(Utils.getLastTab(this) - 2);
		}
	}

	private void showFoot() {
		long cuTime = System.currentTimeMillis();
		// A pending hide is cancelled only when posted less than INVISIBLETIME ago. For example,
		// with touchTime 1000 and now 3000, the old hide is dropped and the new one fires at 8000.
		if (cuTime - touchTime < INVISIBLETIME) // 點選增加時間
		{
			baseHandler.removeCallbacks(invisibleRunnable);
		}
		if (!isTopBottomVisible)
			visibTopBottom();
		touchTime = cuTime;
		baseHandler.postDelayed(invisibleRunnable, INVISIBLETIME);
	}

	// ====================================
	public void startTabActivity(int tabPos) {
		// tabPos must be 0 to 3 to index the array, and it is stored 1-based. startActivity only
		// queues the launch, so the new activity is not yet in m_Activitys when finishAll then
		// finishes every existing screen, this one included.
		Utils.onCreateFlag = false;
		Utils.debugLog(getApplicationContext(), "start Activity:" + tabPos);
		Class classes[] = { DownloadActivity.class,ManagerActivity.class, SetupActivity.class, ServiceActivity.class};
		
		Utils.setLastTab(BaseActivity.this, tabPos + 1);
		Intent i = new Intent(this, classes[tabPos]);
		this.startActivity(i);
		finishAll();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.footbutton1:// download apk 
			// Download and services open with no token check. clickedTab is set, but only the
			// login callback reads it.
			checkMasterLogin = false;
			clickedTab = 0;
			startTabActivity(0);
			break;
		case R.id.footbutton2:// management
			// Tabs 2 and 3 need a token. Without one, the tab index is remembered in clickedTab,
			// and goMasterIdLogin opens it after login succeeds.
			checkMasterLogin = true;
			if (Utils.getUserToken(this).isEmpty()) {
				clickedTab = 1;
				reLogin(false);
			} else
				startTabActivity(1);
			break;

		case R.id.footbutton3://setup
			checkMasterLogin = true;
			if (Utils.getUserToken(this).isEmpty()) {
				clickedTab = 2;
				reLogin(false);
			} else
				startTabActivity(2);
			break;

		case R.id.footbutton4://services
			checkMasterLogin = false;
			clickedTab = 3;
			startTabActivity(3);
			break; 
		}
	}

	private boolean hasPermission() {
		// Below Android M every permission counts as granted. From M on, all seven contact,
		// phone-state and SMS permissions must be granted before the card chain may start.
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] PERMISSIONS = { Manifest.permission.READ_CONTACTS,
					Manifest.permission.WRITE_CONTACTS,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_SMS, "android.permission.WRITE_SMS",
					Manifest.permission.SEND_SMS,
					Manifest.permission.RECEIVE_SMS };
			hasPermission = hasPermissions(PERMISSIONS);
		}
		return hasPermission;
	}

	public boolean hasPermissions(String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Stops at the first permission that is not granted. An empty list returns true.
			for (String permission : permissions) {
				Utils.debugLog(this, "per.." + permission);
				if (ActivityCompat.checkSelfPermission(baseContext, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Index of a tab waiting to be opened after login, or -1 when none is waiting.
	 */
	private int clickedTab = -1;

	public void loadLoginContent(boolean iskey) {
		// A fresh LoginInfo replaces the old one first, so values from a previous session never
		// survive a reload.
		Utils.loginInfo = new LoginInfo();
		String loginData = Utils.loadLoginInfo(this);
		Utils.debugLog(this, "LoadLoginInfo:" + loginData);
		// Restores saved fields only when both the token and the saved JSON are non-empty.
		// optString gives an empty string for a missing key, and a parse error keeps the fields
		// already set.
		if (!Utils.getUserToken(this).isEmpty() && !loginData.isEmpty()) {
			try {
				JSONObject mJson = new JSONObject(loginData);
				Utils.USER_ID = mJson.optString("userId");
				Utils.SUBSCRIBER_ID = mJson.optString("subscriber_id");
				Utils.loginInfo.setShortCodeSwitch(mJson
						.optString("shortCodeSwitch"));
				Utils.loginInfo.setUserCOSV(mJson.optString("userCOSV"));
				Utils.loginInfo.setSimType(mJson.optString("simType"));
				Utils.loginInfo.setSetEmailExist(mJson.optBoolean("is_subscriber_email_exist"));
				// optBoolean yields false for a missing key, so a missing email flag also requires
				// the email to be written.
				Utils.NEEDWRITEEMAIL = false;
				if (!Utils.loginInfo.getSetEmailExist())
					Utils.NEEDWRITEEMAIL = true;
				Utils.loginInfo.setIsSubscriberEmailExist(mJson
						.optString("email_reward_description"));
				Utils.loginInfo.setReqularSimMsg(mJson
						.optString("regularSimMsg"));
				Utils.loginInfo.setContactMobileNumber(mJson
						.optString("contactMobileNumber"));
				Utils.loginInfo.setSubscriberDataId(mJson
						.optString("subscriber_data_id"));
				Utils.loginInfo.setToken(mJson.optString("vsftoken"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			// Without saved data, a login attempt starts only on a mobile network.
			if (Utils.isMobileNetworkAvailable(this))
				reLogin(false);
		}
	}

	/**
	 * This does nothing unless checkMasterLogin is set. Tab clicks, the 401/403 path and the
	 * accepted log-in offers (network back, 499) set it before calling.
	 */
	public void reLogin(boolean iskey) {
		if (checkMasterLogin) {
			initCardInfo();
		}
	}

	private void exitDialog() {
		// Yes resets the stored tab to 1, shuts down any shared channel and finishes every screen.
		// No only closes the dialog.
		Utils.twoButtonAlertDialog(this, getString(R.string.remind),
				getString(R.string.exit_message),
				getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Utils.setLastTab(getApplicationContext(), 1);
						if (Utils.mSmartCard != null) {
							Utils.debugLog(baseContext, "SEService shutdowning");
							Utils.mSmartCard.shutdown();
						}
						finishAll();
					}
				}, getString(android.R.string.no), null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Returning true consumes the back key, so onBackPressed is not reached while the exit
		// dialog is enabled.
		if (keyCode == KeyEvent.KEYCODE_BACK && exitDialog) {
			exitDialog();
			ret = true;
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	/**
	 * 訊息
	 * 
	 * @param errCode
	 */
	public void showErrorMessage(int errCode) {
		// Maps a code to a dialog. For example, 502 falls to default and shows the server-busy
		// message; 0 shows error and request timeout; 400 and 404 also start relogin when
		// SUBSCRIBER_ID is null.
		String title = "";
		String message = "";
		boolean relogin = false, istwobutton = false;
		switch (errCode) {
		case -2:
			title = getString(R.string.remind);
			message = getString(R.string.login_internet_error);
			break;
		case 111:
			title = getString(R.string.remind);
			message = getString(R.string.oti_http_verify_error);
			break;
		case 401:
		case 403:
			relogin = true;
			title = getString(R.string.remind);
			message = getString(R.string.connection_is_expired);
			break;
		case 499:// 需重新登入	
			istwobutton = true;
			title = getString(R.string.remind);
			message = getString(R.string.please_enter_userid_password);
			break;
		case 400:
		case 404:
			if (Utils.SUBSCRIBER_ID ==null){
				relogin = true;
			}
			title = getString(R.string.remind);
			message = getString(R.string.data_iserror);
			break;
		case 500:// backend error
			title = getString(R.string.remind);
			message = getString(R.string.server_error_please_wait);
			break;
		default:// fail
			if (errCode >= 500) {
				title = getString(R.string.remind);
				message = getString(R.string.server_error_please_wait);
			} else if (errCode == -2) {
				title = getString(R.string.remind);
				message = getString(R.string.login_internet_error);
			} else {
				title = getString(R.string.error);
				message = getString(R.string.request_timeout);
			}

			break;
		}
		if (!title.isEmpty() && !message.isEmpty()) {
			if (relogin) {
				// 401, 403, and 400 or 404 without a subscriber id show one button. It clears the
				// stored token before reLogin, so the login starts from scratch.
				if (!isFinishing())
					Utils.oneButtonAlertDialog(this, title, message,
							getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									checkMasterLogin = true;
									Utils.setUserToken(baseContext, "");
									reLogin(true);
								}
							});
			} else if (istwobutton) {
				// 499 offers a log-in with a cancel choice. Unlike the expiry case, it keeps the
				// stored token.
				if (!isFinishing())
					Utils.twoButtonAlertDialog(this, title, message,
							getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									checkMasterLogin = true;
									reLogin(false);
								}
							}, getString(R.string.dial_cancel), null);
			} else{
				Utils.oneButtonAlertDialog(this, title, message,
						getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After the plain message is acknowledged, the wait dialog is
								// shown again when rebindFlag and showWait are both set.
								if (rebindFlag && showWait && !isFinishing()) {
									showWaitDialog(getString(R.string.processing));
								}
							}
						});
			}
		}
	}

	/** Set Smart Card Start */
	public void initCardInfo() { 
		// Without the SMS and contact permissions, only a message is shown and the chain stops.
		if (!hasPermission()) {
			Utils.messageDialog(baseContext, getString(R.string.remind),
					getString(R.string.oricantuse));
		} else {
			Utils.showProgressBar(this, getString(R.string.oti_init));
			// The new channel is assigned to the shared field at once, and the enable callback
			// checks that this field is still non-null before reading the card.
			Utils.mSmartCard = new SmartCard(this, new SmartCard.OnEnabledListener() {
				public void OnEnabled(boolean status) {
					if (status == false) {
						Utils.debugLog(baseContext,
								"Open Smart Card Channel FAIL!!!");
						Utils.mSmartCard = null;
						Utils.disProgressBar();
						Utils.messageDialog(baseContext,
								getString(R.string.remind),
								getString(R.string.oricantuse));
					} else {
						if (Utils.mSmartCard != null) {
							selectVerifyorLogin();
						}
						else{
							Utils.disProgressBar();
							Utils.messageDialog(baseContext,
									getString(R.string.remind),
									getString(R.string.oricantuse));
						}
					}
				}
			});
		}
	}

	/**
	 * Reads card info, then the last slot, and branches three ways: activation, direct login, or
	 * an error that finishes the screen. Every failure hides the progress bar and shows a message.
	 */
	public void selectVerifyorLogin() {
		Utils.mSmartCard.getCardInfo(new SimChannelApi.CardInfoResponse() {

			@SuppressWarnings("deprecation")
			@Override
			public void cardInfoResponse(CardInfo cardInfo) {
				if (cardInfo != null) {
					Utils.isActivated = cardInfo.isActivated();
					Utils.setIsOnK18(baseContext, false);
					// Slot 18 is stored as its own flag, which is rewritten to false first on
					// every read.
					if (cardInfo.getCurrentUsedSlot() == 18) {
						Utils.setIsOnK18(baseContext, true);
					}
					if(cardInfo.getPreloadStatus() != CardInfo.NOPRELOAD){
						
						// Slots are numbered from zero, so with 4 slots this reads slot 3.
						Utils.mSmartCard.getSlotInfo(cardInfo.getTotalSlot()-1,new SimChannelApi.SlotInfoResponse(){
		
							public void slotInfoResponse(SlotInfo slotInfo) {
								if(slotInfo == null){
									//error handle
									Utils.disProgressBar();
									Utils.messageDialog(baseContext,
											getString(R.string.remind),
											getString(R.string.oricantuse));
									return;
								}
								// Saved before branching, because goMasterIdLogin later passes
								// these stored values to DoLogin.
								Utils.setQImsi(baseContext, slotInfo.getIMSI());
								Utils.setQMsisdn(baseContext, slotInfo.getMSISDN());
								// An unactivated card with a number goes through activation. An
								// activated card with a number logs in. An empty number shows a
								// dialog that finishes the screen.
								if (!Utils.isActivated && !slotInfo.getMSISDN().isEmpty()) { 
									Utils.NEEDWRITEEMAIL = true;
									Utils.setSelfRefreshKey(baseContext, "0");
									requestVerifyMsisdn(slotInfo.getIMSI(), slotInfo.getMSISDN());
								} else {
									if (slotInfo.getMSISDN().isEmpty()) {
										Utils.disProgressBar();
										Utils.oneButtonAlertDialog(baseContext, 
												getString(R.string.remind),
												getString(R.string.oricantuse),
												getString(android.R.string.ok),
												new android.content.DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										});
										return;
									}
									goMasterIdLogin(false);
								}
							}
						});
					}else{
						Utils.disProgressBar();
						Utils.messageDialog(baseContext,
								getString(R.string.remind),
								getString(R.string.oricantuse));
					}
				} else {
					Utils.disProgressBar();
					Utils.messageDialog(baseContext,
							getString(R.string.remind),
							getString(R.string.oricantuse));
				}
			}
		});


	}

	public void requestVerifyMsisdn(final String imsi, final String msisdn) {
		// Fetches the master id from the card and passes it, with the slot's IMSI and MSISDN, to
		// the activation request. A null id ends the chain with a message.
		Utils.mSmartCard.getMasterId(new SimChannelApi.StringResponse() {

			@Override
			public void stringResponse(String masterid) {

				if (masterid != null) {
					queryServer(masterid, imsi,msisdn);
				} else {
					Utils.disProgressBar();
					Utils.messageDialog(baseContext,
							getString(R.string.remind),
							getString(R.string.oricantuse));
				}
			}
		});
	}

	// 取得首次開機認證資訊
	private void queryServer(String masterid,String imsi,String msisdn) { 
		// Stored before the request, so goMasterIdLogin can reuse them after activation.
		Utils.setQImsi(baseContext, imsi);
		Utils.setQMasterId(baseContext, masterid);
		Utils.setQMsisdn(baseContext, msisdn);

		final String actUrl = Utils.getActivationUrl();
		Utils.debugLog(this, "activation:" + actUrl);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
		headers.add(new BasicHeader("app_id", Utils.getAPPID()));
		JSONObject msgObj= new JSONObject();
		try {
			msgObj.put("master_id", masterid);
			msgObj.put("queen_msisdn", msisdn);
			msgObj.put("queen_imsi", imsi);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Utils.debugLog(this, "綁卡資所需資料:"+msgObj.toString());

		MyHttpClient.doPost(this, actUrl, headers, msgObj.toString(), new MyHttpClientInterface() {

			@Override
			public void stringHttpResponseSuccess(String resultContent) {
				boolean succ = false;
				List<byte[]> stkAPDUs = null;
				String apiMsgId = null;
				String err = getString(R.string.oti_http_verify_error);
				if (resultContent != null) {
					Utils.debugLog(baseContext, "requestVerifyMsisdn:" + resultContent);
					try {
						JSONObject msgObj = new JSONObject(resultContent);
						String resultCode = msgObj.optString("resultCode");
						// On code 200 with an sms array, every content item of every message is
						// Base64-decoded into one APDU list in order. apiMsgId ends up as the last
						// message's id, and an empty array still counts as success with no APDUs.
						if (resultCode.equals("200")) {
							JSONArray smsObj = msgObj.optJSONArray("sms");
							if (smsObj != null) {
								stkAPDUs = new ArrayList<byte[]>();
								for (int i = 0; i < smsObj.length(); i++) {
									JSONObject sms = smsObj.getJSONObject(i);
									apiMsgId = sms.optString("messageId");
									JSONArray content = sms.optJSONArray("content");
									if (content != null) {
										for (int j = 0; j < content.length(); j++) {
											JSONObject contendObj = content.optJSONObject(j);
											byte[] nstkAPDU = Base64.decode(contendObj.optString("apdu"), Base64.NO_WRAP);
											stkAPDUs.add(nstkAPDU);
										}
									}
								}
								succ = true;
							}
						} else if (resultCode.equals("001"))
						{
							err = getString(R.string.verifycodeexpired);
						} else if (resultCode.equals("002"))
						{
							err = getString(R.string.please_input_verify_code);
						}
					} catch (JSONException e) {

					}
				}
				if (succ) {
					writeActivationToSIM(apiMsgId, stkAPDUs); // to write SIM Card
				} else {
					Utils.disProgressBar();
					Utils.messageArrivaDialog(baseContext, getString(R.string.error), err);
				}

			}

			@Override
			public void stringHttpResponseFail(int errCode) {
				Utils.disProgressBar();
				Utils.debugLog(getApplicationContext(), "requestVerifyMsisdn err: " + errCode);
				showErrorMessage(errCode);
			}
		});
	}

	// 開卡結果 write SIM Card
	private void writeActivationToSIM(final String apiMsgId,
			final List<byte[]> stkAPDUs) {
		// With no channel or no APDU list, nothing is written or reported.
		if (Utils.mSmartCard == null || stkAPDUs == null) {
			return;
		}
		Utils.mSmartCard.writeAPDUtoSC(stkAPDUs,
				new SmartCard.OnWriteAPDUResponseListener() {

					@Override
					public void onResponse(boolean succ, String resultMessage) { 
						Utils.debugLog(baseContext, "Verify...resultMessage=" + resultMessage);
						boolean isSucc = false;
						if (resultMessage == null) {
							isSucc = false;
						} else {
							// The outcome comes from resultMessage alone. It counts as success
							// only when there are exactly six comma-separated fields and the sixth
							// parses to 4, so "a,b,c,d,e,4" succeeds and a five-field message
							// fails.
							String resultArray[] = resultMessage.split(",");
							if (resultArray.length == 6) {
								if (Integer.parseInt(resultArray[5]) == 4) { 
									isSucc = true;
								}
							}
						}
						notifyActivationResult(isSucc, apiMsgId);
					}
				});
	}

	//向上報結果
	private void notifyActivationResult(final boolean isSucc, String apiMsgId) {
		// The card outcome is sent to the server by GET.
		final String url = Utils.getActivationResultUrl(apiMsgId, isSucc); 
		Utils.debugLog(this, "activation notify:" + url);
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
		headers.add(new BasicHeader("app_id", Utils.getAPPID()));
		MyHttpClient.doGet(this, url, headers, new MyHttpClientInterface() {

			@Override
			public void stringHttpResponseSuccess(String resultContent) {
				boolean isResOK = false;
				if (resultContent != null) {
					Utils.debugLog(baseContext, "activation notify:"+ resultContent);
					try {
						JSONObject msgObj = new JSONObject(resultContent);
						String status = msgObj.optString("status");
						if (status.equals("Success")) {
							isResOK = true;
						}

					} catch (JSONException e) {
						//err
					}
				}
				// Success requires both a server status of Success and a successful card write.
				// Anything else, including a network failure, reports activation failure.
				if (isResOK && isSucc == true) {
					showResult(true);
				}else{
					showResult(false);
				}
			}

			@Override
			public void stringHttpResponseFail(int errCode) {
				Utils.disProgressBar();
				Utils.debugLog(getApplicationContext(), "activation notify err: " + errCode);
				showResult(false);
			}
		});
	}

	private void showResult(boolean isSucc) {
		Utils.debugLog(getApplicationContext(), "activation 寫卡狀態: " + isSucc);
		// Success marks the result as OK and continues to login. Failure shows a dialog whose
		// button finishes this screen.
		if (isSucc) {
			setResult(Activity.RESULT_OK);
			goMasterIdLogin(false);
		} else {
			Utils.disProgressBar();
			Utils.oneButtonAlertDialog(this, getString(R.string.remind),
					getString(R.string.activation_fail),
					getString(android.R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
	}

	public void goMasterIdLogin(final boolean isKey) {
		// Login is tried only on a mobile network. Otherwise code -2 shows the internet error.
		if (Utils.isMobileNetworkAvailable(BaseActivity.this)) { 
			// The master id is read from the card again and saved, so DoLogin gets it together
			// with the IMSI and MSISDN stored earlier.
			Utils.mSmartCard.getMasterId(new SimChannelApi.StringResponse() {
				@Override
				public void stringResponse(String masterid) { 
					if (masterid != null) { 
						Utils.setQMasterId(baseContext, masterid);
						new DoLogin(BaseActivity.this, Utils.getQMasterId(baseContext), Utils.getQMsisdn(baseContext), Utils.getQImsi(baseContext), new DoLogin.LoginCallBack() { 
							@Override
							public void LoginResult(int err) {
								disWaitDialog();
								Utils.disProgressBar();
								// Any result other than 200 clears the token and stores the text
								// "null" as the subscriber id.
								if (err != 200) {//登入失败
									Utils.setUserToken(getBaseContext(), "");
									Utils.setUserSubscriberId(getBaseContext(), "null");
									Utils.messageDialog(baseContext, getString(R.string.remind), getString(R.string.id_password_incorrect));
								} else {
									Utils.IS_ONLINE = true;
									// clickedTab is consumed once and reset to -1. With no
									// pending tab, the whole stack is replaced by the tab
									// activity.
									if (clickedTab > -1) {
										startTabActivity(clickedTab); // reload foot button..
										clickedTab = -1;
									} else {
										finishAll();
										Utils.gotoTabActivity(baseContext);
									}
								}
							}
						});
					} else {
						disWaitDialog();
						Utils.disProgressBar();
						Utils.messageDialog(baseContext, getString(R.string.remind), getString(R.string.oricantuse));
					}
				}
			});
		} else {
			disWaitDialog();
			Utils.disProgressBar();
			// -2 selects the login internet error message in showErrorMessage.
			showErrorMessage(-2);
		}
	}

}

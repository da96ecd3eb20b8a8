/*
 * Runs the launch sequence. On the task root it sets the online flag from the mobile network
 * state, then either shows an APN notice or asks for SMS, contacts and phone permissions, and
 * after that calls initEnvironment. initEnvironment does Utils setup guarded by running, and
 * waitToNext waits 2000 ms before either running DoStartCheck or routing directly. Routing in
 * goMasterIdLogin depends on Utils.STARTFROMSPLASH, Utils.IS_ONLINE and the auto-login setting,
 * and ends in the tab activity, the tab activity with a cleared login, or ManagerActivity.
 */
package com.lanrovio.slimduet.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.manager.ManagerActivity;
import com.lanrovio.slimduet.utils.DoStartCheck;
import com.lanrovio.slimduet.utils.Utils;

public class SplashActivity extends AppCompatActivity {

    /**
     * Guards the setup in initEnvironment and chooses between goMasterIdLogin and gotoActivity in
     * initView; while it is false, both take the first path.
     */
    private boolean running = false;

    /**
     * onRequestPermissionsResult compares these against the request code; in every case except
     * STATE1 it also uses them as an index into grantResults.
     */
    private static final int STATE0 = 0;
    private static final int STATE1 = 1;
    private static final int STATE2 = 2;
    private static final int STATE3 = 3;
    private static final int STATE4 = 4;
    private static final int STATE5 = 5;
    private static final int STATE6 = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Fades in on entry; the finish override plays the same animation pair on exit.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // When this activity is not the root of its task, it closes at once and none of the setup
        // below runs.
        if(!isTaskRoot()) {
            finish();
        }else{

            Utils.useSlimduet(this);
            // IS_ONLINE is reset to false and set to true only when Utils.isMobileNetworkAvailable
            // reports true. It later decides the routing in goMasterIdLogin and whether the
            // progress bar shows.
            Utils.IS_ONLINE = false;
            Utils.setAutoLogin(this, true);
            if (Utils.isMobileNetworkAvailable(this)) {
                Utils.IS_ONLINE = true;
            }

            // On the APN path, pressing OK goes on to initEnvironment without requesting runtime
            // permissions or setting the translucent status bar.
            if (Utils.NEED_APN_DIALOG) {
                Utils.oneButtonAlertDialog(
                        this,
                        getString(R.string.remind),
                        getString(R.string.apn_dialog_message),
                        getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dialog.dismiss();
                                Utils.NEED_APN_DIALOG = false;
                                initEnvironment();
                            }
                        });
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Window win = getWindow();
                    win.setFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Request code 1 is the value handled by the STATE1 case, which checks
                        // every permission again instead of reading a single index.
                        int PERMISSION_ALL = 1;
                        String[] PERMISSIONS = {
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_SMS,
                                "android.permission.WRITE_SMS",
                                Manifest.permission.SEND_SMS,
                                Manifest.permission.RECEIVE_SMS
                        };
                        if (!hasPermissions(PERMISSIONS)) {
                            ActivityCompat.requestPermissions(SplashActivity.this, PERMISSIONS, PERMISSION_ALL);
                        } else {
                            initEnvironment();
                        }
                    } else {
                        initEnvironment();
                    }
                } else {
                    initEnvironment();
                }
            }
        }
    }

    private void initEnvironment() {

        // The SIM IMSI is stored on every call, even when the guarded setup is skipped, and the
        // method always ends by scheduling waitToNext.
        Utils.setNativeImsi(this, Utils.getSIMImsi(this));

        if (!running) {
            Utils.init();

            // Restores the last selected tab into the shared current-function id.
            Utils.CURRENT_FUN_ID = Utils.getLastTab(this);

            Utils.parseMCCountry(this);
            Utils.initGATracker(this);
            initBaiduAppKey();
        }
        waitToNext();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    private void initView() {
        if (!running) {
            goMasterIdLogin();
        } else {
            gotoActivity();
        }
    }

    private void waitToNext() {
        // The 2000 ms delay is how long the splash stays up before routing; the Handler posts to
        // the looper of the thread that created it, here the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The progress bar is shown only when online, on the start-from-splash path, and
                // while not finishing; goMasterIdLogin and gotoLogin dismiss it.
                if (Utils.IS_ONLINE && Utils.STARTFROMSPLASH && !isFinishing()) {
                    Utils.showProgressBar(SplashActivity.this, getString(R.string.oti_init));
                }

                if (Utils.STARTFROMSPLASH)
                    doStart();
                else
                    initView();
            }
        }, 2000);
    }

    private void doStart() {
        // DoStartCheck reports whether the app should close (isFinish true) or continue to routing
        // in initView.
        new DoStartCheck(this, false, true, new DoStartCheck.StartCheckCallBack() {
            @Override
            public void CheckEnd(boolean isFinish) {
                if (isFinish)
                    finish();
                else
                    initView();
            }
        });
    }

    private void gotoActivity() {
        Utils.gotoTabActivity(this);
        finish();
    }

    private void gotoLogin() {
        Utils.disProgressBar();
        Utils.debugLog(this, "gotoLogin: clear user token");
        // Clears the token and stores the literal string "null" as the subscriber id, then opens
        // the tab activity on tab 1 with the saved login cleared.
        Utils.setUserToken(getBaseContext(), "");
        Utils.setUserSubscriberId(getBaseContext(), "null");
        Utils.setLastTab(this, 1);
        Utils.gotoTabActivity(this);
        finish();
    }

    //百度控件
    private void initBaiduAppKey() {
            // Only reads and logs the key; nothing else is set up here.
            String appkey = Utils.getBaiduAPPKey();
            Utils.debugLog(this, "APPKEY: " + appkey);
    }

    /**
     * 判断是否为第一次登录
     * true的时候就是已经登录的
     * 直接跳入
     */
    public void goMasterIdLogin() {

        // Online with auto-login goes straight to the tab activity; online without it clears the
        // login first; offline finishes and opens ManagerActivity. Outside the start-from-splash
        // path, the login is always cleared.
        if (Utils.STARTFROMSPLASH) {
            if (Utils.IS_ONLINE && Utils.getAutoLogin(this)) {
                Utils.disProgressBar();
                gotoActivity();
            } else if (Utils.IS_ONLINE) {
                gotoLogin();
            } else {
                finish();
                startActivity(new Intent(this, ManagerActivity.class));
            }
        } else {
            gotoLogin();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears notifications each time the splash returns to the foreground.
        Utils.disNotify(this);

    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1 is sent from onCreate, so the STATE1 case handles it: an empty
        // result, which means the request was interrupted, or any permission still missing shows
        // cantUseDialog.
        switch (requestCode) {
            case STATE0:
                if (grantResults[STATE0] != PackageManager.PERMISSION_GRANTED)
                cantUseDialog();
                break;
            case STATE1:
                if (grantResults.length > 0 && hasPermissions(permissions)){
                    initEnvironment();
                } else {
                    cantUseDialog();
                }
                break;
            case STATE2:
                if (grantResults[STATE2] == PackageManager.PERMISSION_GRANTED){
                    initEnvironment();
                } else {
                    cantUseDialog();
                }
                break;
            case STATE3:
                if (grantResults[STATE3] == PackageManager.PERMISSION_GRANTED){
                    initEnvironment();
                } else {
                    cantUseDialog();
                }
                break;
            case STATE4:
                if (grantResults[STATE4] == PackageManager.PERMISSION_GRANTED){
                    initEnvironment();
                } else {
                    cantUseDialog();
                }
                break;
            case STATE5:
                if (grantResults[STATE5] == PackageManager.PERMISSION_GRANTED){
                    initEnvironment();
                } else {
                    cantUseDialog();
                }
                break;
            case STATE6:
                if (grantResults[STATE6] == PackageManager.PERMISSION_GRANTED){
                    initEnvironment();
                } else {
                    cantUseDialog();
                }
                break;

        }
    }
    /**
     * OK in this dialog clears the stored login and continues to the tab activity instead of
     * closing the app.
     */
    private void cantUseDialog() {
        Utils.oneButtonAlertDialog(this, getString(R.string.remind),
                getString(R.string.oricantuse),
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        gotoLogin();
                    }
                });
    }

    /**
     * Below Android M there are no runtime permissions, so this returns true. From M on it returns
     * false at the first permission not granted, and an empty list counts as granted.
     */
    public boolean hasPermissions(String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                Utils.debugLog(this, "per.." + permission);
                int permit = ActivityCompat.checkSelfPermission(this,permission);
                if (permit != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}

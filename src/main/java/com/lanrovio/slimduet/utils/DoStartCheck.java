/*
 * Runs the app's startup checks as a chain of asynchronous steps and reports the outcome through
 * StartCheckCallBack.CheckEnd. The constructor records whether the device is online, then either
 * reads card and slot data over a smart card channel or goes straight to doStart. doStart handles
 * the offline and after-logout cases; otherwise it decides whether the device counts as in China
 * and moves on to checkAppVersion. checkAppVersion asks a server for the latest version and may
 * offer an optional or a forced update, handled through the installer's market page or a direct
 * download and the system installer. The steps share state through static Utils fields such as
 * IS_ONLINE, IS_CN, isActivated and mSmartCard.
 */
package com.lanrovio.slimduet.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.MainApplication;
import com.lanrovio.slimduet.utils.duosim.SmartCard;
import com.lanrovio.slimduet.utils.http.FileDownloadManager;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;
import com.lanbemex.duosim2.CardInfo;
import com.lanbemex.duosim2.SimChannelApi;
import com.lanbemex.duosim2.SlotInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work starts in the constructor, and each step hands on to the next from inside a callback or
 * dialog listener, so nothing here returns a result directly.
 */
public class DoStartCheck {

    private Context context;
    private StartCheckCallBack mStartCheckCallBack=null;
    private boolean isFromLogout;
    private boolean needcheckDuoSim;
    /**
     * Reset to 0 before every version request. A server resultCode of 1 makes the update optional.
     * Any other value forces the update, and so does an empty code, which leaves this at 0.
     */
    private int resultCode;

    /**
     * The callback must be non-null, because every ending path calls it. fromlogout is a boxed
     * Boolean that is unboxed into isFromLogout, so passing null throws here.
     */
    public DoStartCheck(Context context, Boolean fromlogout, boolean needcheckDuoSim,
                        StartCheckCallBack callBack) {
        this.context = context;
        this.mStartCheckCallBack = callBack;
        isFromLogout=fromlogout;
        this.needcheckDuoSim=needcheckDuoSim;

        // IS_ONLINE is set once, at construction, and doStart reads it later. It therefore
        // reflects mobile network state at this moment, even if the smart card step takes time.
        if(Utils.isMobileNetworkAvailable(context))Utils.IS_ONLINE=true;
        else Utils.IS_ONLINE=false;

        // With IS_HTTPS the smart card path runs first. Otherwise useSTK must be true to continue.
        // If it is false, a one-button dialog ends the whole check with false.
        if(Utils.IS_HTTPS) {
            Log.e("_DEBUG_", "check duoSim");
            checkSupportDuoSim(needcheckDuoSim);
        }else {
            if(!Utils.useSTK){
                Utils.oneButtonAlertDialog(context,context.getString(R.string.remind),context.getString(R.string.nostkoti),
                        context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mStartCheckCallBack.CheckEnd(false);
                            }
                        });
            }else doStart();
        }
    }
    /**
     * Without the check, startup continues at once and the SmartCard reference is cleared. With
     * it, the listener chains card info, then slot info, then master id. Each step that yields
     * nothing calls doStart and mostly drops the SmartCard reference, so startup continues even
     * without card data.
     */
    private void checkSupportDuoSim( boolean needcheckDuoSim){
        if (!needcheckDuoSim) {
            doStart();
            Utils.mSmartCard=null;
        } else {
            // The SmartCard is built on MainApplication's context rather than the context passed
            // in. The enabled callback below checks Utils.mSmartCard again before using it.
            Utils.mSmartCard=new SmartCard(MainApplication.mMainContext, new SmartCard.OnEnabledListener(){ //初始化Smartcard

                @Override
                public void OnEnabled(boolean enabled) {
                    if (!enabled) {
                        Utils.debugLog(context, "Open Smart Card Channel FAIL!!!");
                        Utils.mSmartCard=null;
                    }
                    if (enabled&&Utils.mSmartCard!=null) {
                        Utils.mSmartCard.getCardInfo(new SimChannelApi.CardInfoResponse() {

                            @Override
                            public void cardInfoResponse(CardInfo cardInfo) {

                                if(cardInfo!=null){
                                    // The activation flag is stored whenever card info arrives,
                                    // even when the card has no preload and the slot lookup is
                                    // skipped.
                                    Utils.isActivated=cardInfo.isActivated();
                                    if(cardInfo.getPreloadStatus()!=CardInfo.NOPRELOAD){
                                        Utils.mSmartCard.getSlotInfo(18, new SimChannelApi.SlotInfoResponse() {

                                            @Override
                                            public void slotInfoResponse(SlotInfo slotInfo) {
                                                if(slotInfo!=null){
                                                    final String IMSI=slotInfo.getIMSI();
                                                    final String MSISDN=slotInfo.getMSISDN();
                                                    // IMSI and MSISDN are captured as finals for the
                                                    // master-id callback. The master id is fetched only
                                                    // when the MSISDN is non-empty.
                                                    if(!MSISDN.isEmpty()){
                                                        Utils.mSmartCard.getMasterId(new SimChannelApi.StringResponse() {

                                                            @Override
                                                            public void stringResponse(String masterid) {
                                                                // All three values are stored before doStart, so
                                                                // later steps can read them. Unlike the branches
                                                                // that find no data, this path keeps
                                                                // Utils.mSmartCard set.
                                                                Utils.setQImsi(context, IMSI);
                                                                Utils.setQMasterId(context, masterid);
                                                                Utils.setQMsisdn(context, MSISDN);
                                                                doStart();
                                                            }
                                                        });
                                                    }else{
                                                        doStart();
                                                        Utils.mSmartCard=null;
                                                    }
                                                }else{
                                                    doStart();
                                                    Utils.mSmartCard=null;
                                                }
                                            }

                                        });
                                    }else{
                                        doStart();
                                        Utils.mSmartCard=null;
                                    }
                                }else{
                                    doStart();
                                    Utils.mSmartCard=null;
                                }
                            }


                        });
                    } else {
                        doStart();
                    }
                }
            });
        }
    }

    /**
     * Online and not after logout: the region check runs. Online after logout: the check ends with
     * false and skips the region and version steps. Offline: the user decides in a two-button
     * dialog.
     */
    private void doStart(){
        if (Utils.IS_ONLINE) {
            if(!isFromLogout)checkIsChina();
            else {
                mStartCheckCallBack.CheckEnd(false);
            }
        } else {
            // The first button ends the check with false and the second with true. No network step
            // runs on this path.
            Utils.twoButtonAlertDialog(context, null, context.getString(R.string.offlinedialogmsg), context.getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mStartCheckCallBack.CheckEnd(false);
                }
            }, context.getString(R.string.no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mStartCheckCallBack.CheckEnd(true);
                }
            });
        }
    }
    /**
     * IS_CN is cleared first, so a true value from an earlier run does not carry over.
     * Utils.inChina true sets it directly. A non-empty network country ISO skips the lookup and
     * leaves it false. Only when neither applies is a public geolocation service queried. All
     * branches, including parse errors and HTTP failures, continue to checkAppVersion.
     */
    private void checkIsChina() {
        Utils.IS_CN=false;
        boolean inChina=Utils.inChina(context);
        if(!inChina){
            String mcc=Utils.getNetworkCountryIso(context);
            if (mcc!=null&&!mcc.isEmpty()) {
                checkAppVersion();
            }else{
                MyHttpClient.doGet(context, "http://www.geoplugin.net/json.gp", new MyHttpClientInterface() {

                    @Override
                    public void stringHttpResponseSuccess(String responseBody) {
                        try {
                            JSONObject m=new JSONObject(responseBody);
                            // For example, a body of {"geoplugin_countryCode":"CN"} sets IS_CN
                            // because the compare ignores case. A missing key gives "" from
                            // optString, which leaves IS_CN false.
                            if(m.optString("geoplugin_countryCode").equalsIgnoreCase("cn"))Utils.IS_CN=true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        checkAppVersion();
                    }

                    @Override
                    public void stringHttpResponseFail(int responsecode) {
                        checkAppVersion();
                    }
                });
            }
        }else{
            Utils.IS_CN=true;
            checkAppVersion();
        }
    }
    /**
     * The request URL is built from the installed version code. The User-Agent and app_id headers
     * are sent with it.
     */
    private void checkAppVersion(){

        final String url =  Utils.getAppVersionUrl(Utils.getPkgVerCode(context));
        resultCode=0;
        Utils.debugLog(context,"url...:"+ url);

        List<Header> mheader=new ArrayList<Header>();
        mheader.add(new BasicHeader("User-Agent", "Android"));
        mheader.add(new BasicHeader("app_id", Utils.getAPPID()));
        MyHttpClient.doGet(context, url,mheader,new MyHttpClientInterface() {

            @Override
            public void stringHttpResponseSuccess(String responseBody) {
                boolean isResOk=false;
                if (responseBody != null) {
                    Utils.debugLog(context, "version upgrade:" + responseBody);
                    try {
                        JSONObject m = new JSONObject(responseBody);
                        int vercode = m.optInt("version");
                        final String url = m.optString("uri");
                        String ccode = m.optString("resultCode");
                        if (!ccode.isEmpty())
                            resultCode = Integer.parseInt(ccode);
                        String notice = m.optString("resultMessage");

                        // Worked example: the installed code is 40 and the server returns version
                        // 41 with resultCode "1", so the optional dialog opens. The same version
                        // with resultCode "2" or an empty code opens the forced dialog. A missing
                        // version becomes 0 through optInt, which is never greater, so the check
                        // ends with false.
                        if (vercode > Utils.getPkgVerCode(context)) {
                            if (resultCode == 1) askDownloadNewVer(url, notice);
                            else askDownloadNewVerMust(url, notice);
                        } else {
                            mStartCheckCallBack.CheckEnd(false);
                        }
                        isResOk = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // isResOk stays false for a null body or a JSON error, so the caller still
                // receives false in those cases.
                if(!isResOk)mStartCheckCallBack.CheckEnd(false);

            }

            @Override
            public void stringHttpResponseFail(int responsecode) {
                Utils.debugLog(context, "version upgrade err: "+responsecode);
                mStartCheckCallBack.CheckEnd(false);
            }
        });
    }
    /**
     * Declining ends the check with false. Accepting compares the installer package name with
     * "Unknow": a match downloads the package directly, and any other installer ends the check
     * with true and opens that market page for this package.
     */
    private void askDownloadNewVer(final String url,String notice){
        Utils.twoButtonAlertDialog(context, context.getString(R.string.software_update), notice, context.getString(R.string.download_new_version), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(Utils.getInstallerPackageName(context).equals("Unknow")){
                    doDownloadNewVer(url);
                }else{
                    mStartCheckCallBack.CheckEnd(true);
                    Utils.gotoMarketForPackageName(context, context.getPackageName());
                }
            }
        }, context.getString(R.string.no_download_new_version), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mStartCheckCallBack.CheckEnd(false);
            }
        });
    }
    /**
     * This dialog has a single button, so the user cannot skip the update. CheckEnd is not called
     * until that button is pressed.
     */
    private void askDownloadNewVerMust(final String url,String notice){
        Utils.oneButtonAlertDialog(context, context.getString(R.string.software_update), notice, context.getString(R.string.download_new_version), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(Utils.getInstallerPackageName(context).equals("Unknow")){
                    doDownloadNewVer(url);
                }else{
                    mStartCheckCallBack.CheckEnd(true);
                    Utils.gotoMarketForPackageName(context, context.getPackageName());
                }
            }
        });
    }
    private void doDownloadNewVer(String appurl) {
        // The server's uri is treated as a path and prefixed with Utils.getImageDomain(). For
        // example, a uri of "/a.apk" is appended directly after the domain string.
        final String url = Utils.getImageDomain() + appurl;
        new FileDownloadManager(context, context.getString(R.string.software_update), url, new FileDownloadManager.OnDownlodListener() {

            @Override
            public void OnDownloadFinish(String filename) {
                // A null filename means the download produced no file, and the check ends with
                // false. Otherwise CheckEnd(true) is sent before the install intent starts.
                if (filename != null) {
                    Utils.debugLog(context, filename);
                    mStartCheckCallBack.CheckEnd(true);
                    installApk(filename);
                } else {
                    mStartCheckCallBack.CheckEnd(false);
                }
            }
        });
    }
    /**
     * Hands the downloaded file to the system package installer through a file URI with the
     * package-archive MIME type. FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that
     * is not an Activity.
     */
    private void installApk(String filename) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filename)), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    //region 自定义接口
    public interface StartCheckCallBack
    {
        /**
         * true is sent in three cases: the user picks the second button in the offline dialog, an
         * update is handed to the market, or a download finishes. Every other ending sends false.
         */
        public void CheckEnd(boolean isok);
    }
    //endregion 自定义接口
}

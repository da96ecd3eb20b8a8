/*
 * Runs a voucher redemption screen where the user types or scans a serial number and redeems it
 * against the server, then, when a smart card is present, hands the server's reply to the card and
 * reports the card's outcome back. A tap on the buy button runs checkEmpty and a confirm dialog,
 * then starts the base class's smart-card readiness check. The overridden doPaymentSCCommand
 * carries on by checking the user token and card type, while doNoSC stops with a cannot-use
 * message. doPrepaidPayment, doPaymentResult, doHttpDownload and returnHttpsDownloadResult then
 * chain asynchronous steps, each started from the previous one's success callback. They share
 * prepaidNumber, mProduct, the reTry* copies used by the retry dialog, and voucherSuccess, which
 * decides what the back key does.
 */
package com.lanrovio.slimduet.activity.setup;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.activity.download.ProductDetail;
import com.lanrovio.slimduet.utils.GetLanguage;
import com.lanrovio.slimduet.utils.Neat;
import com.lanrovio.slimduet.utils.Product;
import com.lanrovio.slimduet.utils.Utils;
import com.lanrovio.slimduet.utils.duosim.SmartCard;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class DoVoucher extends BaseActivity {

    private int ErrorCode;
    private String mCreditType;
    private String cardNumber;
    private Product mProduct;
    /**
     * Country code from the launching intent; it is sent to the result URL only when PAYTYPE is
     * not 3.
     */
    private String alpha2Code = "";
    /**
     * Set by checkEmpty from the input field. It is sent as cardNumber in the first request and
     * formatted into the success message.
     */
    private String prepaidNumber;
    /**
     * These four fields copy the last doPaymentResult arguments, so the retry button in its
     * failure dialog can replay exactly the same request.
     */
    private String reTrystatus;
    private String reTryTxid;
    private String reTryNowNumber;
    private String reTrymessageContent;
    private int gotodetail;
    /**
     * Becomes true only after the card download and its server report both succeed; the back key
     * and title back button then finish directly instead of asking to cancel.
     */
    private Boolean voucherSuccess = false;
    /**
     * Defaults to 2 and is overwritten from the "paytype" extra. The value 3 versus any other
     * value picks the title, the result URL arguments, whether the card download path is taken and
     * the paytype passed on to ProductDetail.
     */
    private int PAYTYPE = 2;
    /**
     * Recomputed on every doPaymentResult call: it holds the card's type only under HTTPS with
     * PAYTYPE 2 and a card present, otherwise 0.
     */
    private int otiType = 0;
    
    /**
     * Intent action that callBarCodeScan uses to launch the external barcode scanner.
     */
    private static final String  ACTION_SCAN = "lanbemex.zxing.SCAN";
    /**
     * Enabled by the item1 and item2 clicks in onClick.
     */
    private Button dialogButton = null;
    private   Boolean chooseItem;//maybe null
    /**
     * Copied into cardNumber when item2 is clicked.
     */
    private String kingNumber;
    private String msisdn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is inflated into baseLayout, the container provided by BaseActivity,
        // rather than set with setContentView.
        baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_prepaid, null));
        LinearLayout subLayout = (LinearLayout) findViewById(R.id.sublayout);
        subLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Extras are read before initView because the title it sets depends on PAYTYPE. A missing
        // "paytype" gives 2, and missing string extras leave alpha2Code and msisdn null.
        PAYTYPE = getIntent().getIntExtra("paytype", 2);
        alpha2Code = getIntent().getStringExtra("alpha2Code");
        msisdn = getIntent().getStringExtra("msisdn");
        gotodetail = getIntent().getIntExtra("gotodetail", 0);
        pageName = "序號兌換";

        initView();
    }

    @Override
    public void initView() {
        super.initView();
        TextView tv = (TextView) findViewById(R.id.prepaidexplaincontext);
        tv.setText(Neat.ToDBC(getString(R.string.prepaid_explain_context)));
        TextView warmCheckView = (TextView) findViewById(R.id.vocher_warmcheck);
        // Exactly 2 selects the prepaid_s title; any other value, including 3, gets the plain
        // prepaid title.
        if (PAYTYPE  == 2) {
            setTitle(getString(R.string.prepaid_s));
        }
        else
            setTitle(getString(R.string.prepaid));
        ImageButton backButton = (ImageButton) findViewById(R.id.titleleftimagebutton);
        backButton.setVisibility(View.VISIBLE);
        // Every button registered here routes into this activity's onClick switch by view id.
        backButton.setOnClickListener(this);

        Button buyButton = (Button) findViewById(R.id.buybtn);
        buyButton.setOnClickListener(this);
        
        Button scanButton = (Button) findViewById(R.id.barcodescanbutton);
   	    scanButton.setOnClickListener(this);
   	    
   	    // The r1 row is handled by the same case as the scan button, so tapping either one
   	    // launches the scanner.
   	    RelativeLayout r1 = (RelativeLayout) findViewById(R.id.r1);
   	    r1.setOnClickListener(this);
   	    
   	    // Runtime permissions exist only from Android M. checkSelfPermission returns
   	    // PERMISSION_DENIED (-1) or PERMISSION_GRANTED (0), so a negative value means the camera
   	    // is not yet allowed.
   	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
       	{
       		int mPermission = ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.CAMERA);
       		if(mPermission < 0 )
       			Utils.CheckPermission(baseContext, android.Manifest.permission.CAMERA);
       	}
    }

    /**
     * Redemption goes ahead only when the card's otiType is positive; 0 or a negative value shows
     * the cannot-use dialog and sends no request.
     */
    private void getCardinfo() {
        if (Utils.mSmartCard.getOtiType() > 0) {
            doPrepaidPayment();
        } else {
            Utils.messageDialog(baseContext,getString(R.string.oricantuse_title),getString(R.string.oricantuse));
        }
    }

    /**
     * Closes the wait dialog opened by the confirm button. An empty user token stops the flow and
     * is reported through showErrorMessage with code 401.
     */
    @Override
    public void doPaymentSCCommand() {
        super.doSCCommand();
        disWaitDialog();
        if (!Utils.getUserToken(baseContext).isEmpty()) {
            getCardinfo(); 
        } else {
            showErrorMessage(401);
        }
    }

    @Override
    public void doNoSC() {
        disWaitDialog();
        Utils.messageDialog(baseContext,getString(R.string.oricantuse_title),getString(R.string.oricantuse));
    }

    // 確認購買?
    private void askPrepaidPayment() {
        // OK shows a wait dialog and starts the readiness check, while cancel only dismisses.
        // prepaidNumber keeps the value that checkEmpty read.
        Utils.twoButtonAlertDialog(this, getString(R.string.remind),
                getString(R.string.confirm_redemption), 
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showWaitDialog(getString(R.string.processing));
                        startPaymentDoCheckSCReady(); // 檢查SC狀態，Ready
                    }
                }, 
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    // 呼叫Server Pay API 做Payment 服務申請
    protected void doPrepaidPayment() {
        Utils.debugLog(getApplicationContext(), "做兌換的動作");
        String param; // base64
        // The request body is a JSON object whose card, currency, cardType and transactionType are
        // all the fixed string "Prepaid". A JSONException is only printed, so the partly filled
        // object is still sent.
        JSONObject json = new JSONObject();
        try {
            json.put("subscriberId", Utils.SUBSCRIBER_ID);  // 取得使用者ID
            json.put("card", "Prepaid"); 
            json.put("cardNumber", prepaidNumber);
            json.put("currency", "Prepaid");
            json.put("cardType", "Prepaid");
            json.put("transactionType", "Prepaid");
            json.put("lang", GetLanguage.PaymentLang());
            json.put("msisdn", msisdn);  // phone No
            json.put("downloadMethod", Utils.mSmartCard.getOtiType());
            Utils.debugLog(getApplicationContext(), "PrepaidPayment data" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole JSON is Base64-encoded so it can travel inside the GET URL. NO_WRAP keeps it
        // on one line, because the DEFAULT flag would insert a newline every 76 characters.
        param = Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP);
        String url = Utils.getCreditPaymentUrl(param);
        Utils.debugLog(this, "PrepaidPayment first url:" + url);

        showWaitDialog(getString(R.string.processing));
        EditText prepaiddata = (EditText) findViewById(R.id.prepaiddata);
        // The input field is cleared as soon as the request is sent, but prepaidNumber keeps the
        // value for the success message.
        prepaiddata.setText("");
        List<Header> header = new ArrayList<Header>();
        header.add(new BasicHeader("app_id", Utils.getAPPID()));
        header.add(new BasicHeader("User-Agent", "Android"));
        header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext))); 
        MyHttpClient.doGet(baseContext, url, header, new MyHttpClientInterface() {
            @Override
            public void stringHttpResponseSuccess(String response) {
                disWaitDialog();
                Utils.debugLog(getApplicationContext(), "PrepaidPayment 第一次doPrepaidPayment Re_Success: "+response);
                // A null body closes the wait dialog with no message. optString returns "" for
                // missing keys, so a reply without "status" falls into the else branch.
                if (response != null) {
                    try {
                        JSONObject object = new JSONObject(response);
                        String status = object.optString("status"); // Success, Fail
                        String txId = object.optString("txId");  //交易識別ＩＤ
                        String messageContent = object.optString("messageContent");  //訊息內容
                        String productId;
                    	productId = object.optString("productId");  //產品識別ＩＤ
                        // Only the exact string "Success" continues. The reply's productId seeds a
                        // new Product, and the literal string "null" is passed as nowNumber.
                        if (status.equals("Success")) {
                            mProduct = new Product();
                            mProduct.setProduct_id(productId); 
                            doPaymentResult(status, txId, "null", messageContent);
                        } else {
                          Utils.messageCloseDialog(DoVoucher.this, getString(R.string.remind), messageContent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void stringHttpResponseFail(int responsecode) {
                disWaitDialog();
                Utils.debugLog(getApplicationContext(), 
                        "PrepaidPayment 第一次doPrepaidPayment "
                        + "Re_Fail: " + responsecode);
                // Any HTTP failure of this first call goes straight to the shared error display,
                // with no retry offered.
                showErrorMessage(responsecode);
            }
        });
    }

    /**
     * The arguments are saved first, so a retry after a network failure replays the same status,
     * transaction id and message even though the listeners are recreated.
     */
    protected void doPaymentResult(String status, String txId, String nowNumber, String messageContent) {
        reTrystatus = status;
        reTryTxid = txId;
        reTryNowNumber = nowNumber;
        reTrymessageContent = messageContent;
        // A Product built in doPrepaidPayment has no arrival date, so an empty string is
        // substituted before it is passed to the URL builder.
        if(mProduct.getArrival_date() == null) mProduct.setArrival_date("");
        if(Utils.IS_HTTPS && PAYTYPE == 2 && Utils.mSmartCard != null) {
        	Utils.debugLog(baseContext,"prepaid isHttpDownload :"+Utils.mSmartCard.getOtiType());
        	otiType = Utils.mSmartCard.getOtiType();
        } else {
        	Utils.debugLog(baseContext,"prepaid isHttpDownload = false");
        	otiType = 0;
        }

        String url;
        // PAYTYPE 3 sends msisdn and an empty country code. Any other type sends nowNumber and
        // alpha2Code.
        if (PAYTYPE  == 3) {
            url = Utils.getPaymentResultUrl(msisdn, mProduct.getProduct_id(), status, 
                    txId, otiType, mProduct.getArrival_date(), "");
        } else {
            url = Utils.getPaymentResultUrl(nowNumber, mProduct.getProduct_id(), status, 
                    txId, otiType, mProduct.getArrival_date(), alpha2Code);
        }

        Utils.debugLog(this, "PrepaidPayment 第二動 result url:" + url);
        List<Header> header = new ArrayList<Header>();
        header.add(new BasicHeader("User-Agent", "Android"));
        header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
        header.add(new BasicHeader("app_id", Utils.getAPPID()));
        // This wait dialog stays up until a branch below dismisses it; on the card path,
        // doHttpDownload closes it and shows a progress bar instead.
        showWaitDialog(getString(R.string.processing));
        MyHttpClient.doGet(baseContext, url, header, new MyHttpClientInterface() {
            @Override
            public void stringHttpResponseSuccess(String response) {
                Utils.debugLog(getApplicationContext(),  // debug
                        "PrepaidPayment 第二次doPrepaidResult "
                        + "Re_Success: "+response);
                boolean isResOK = false;
                // status is this method's argument, captured by the listener. Any other value
                // leaves isResOK false and shows messageContent from the first call.
                if (status.equals("Success")) {
                    if (response != null) {
                        // With a card and PAYTYPE other than 3, success means a JSON resultCode of
                        // 200; optInt returns 0 when the key is missing, so that case fails.
                        // Otherwise success means a JSON status of "Success".
                        if (Utils.mSmartCard != null && PAYTYPE != 3) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int resultCode = object.optInt("resultCode");
                                if (resultCode == 200)
                                    isResOK = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else
                            try {
                                JSONObject object = new JSONObject(response);
                                String resultStatus = object.optString("status");
                                if (resultStatus.equals("Success")) {
                                    Utils.debugLog(getApplicationContext(), 
                                            "PrepaidPayment "+" 購買成功");
                                    isResOK = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                }
                if (isResOK) {
                	if (Utils.mSmartCard != null && PAYTYPE != 3) {
                    	// The raw response body, not a URL, is what gets passed as
                    	// doHttpDownload's url argument and then handed to the card.
                    	doHttpDownload(response); // send Command to SC
                	} else {
                        disWaitDialog();
                        setResult(RESULT_OK);
                        String msg =getString(R.string.prepaid_pay_success_msg);
                        // The template's placeholder is filled with prepaidNumber. For PAYTYPE 3
                        // the whole message is replaced by the first call's messageContent.
                        msg=String.format(msg, prepaidNumber);
                        if (PAYTYPE == 3) msg=messageContent;
                        // The second button is labelled setting_for_voucher for PAYTYPE 2 and
                        // product_detail_for_voucher otherwise.
                        String vouchMsg = getString(R.string.product_detail_for_voucher);
                        if (PAYTYPE  == 2) {
                            setTitle(getString(R.string.prepaid_s));
                            vouchMsg = getString(R.string.setting_for_voucher);
                        }
                        Utils.twoButtonAlertDialog(DoVoucher.this, getString(R.string.remind), msg,
                                getString(R.string.close_page), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }, vouchMsg, 
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the redeemed product's detail page with paytype 1 when
                                // PAYTYPE is 3, otherwise 0, and gotodetail set to 1.
                                Intent intent = new Intent();
                                intent.setClass(DoVoucher.this, ProductDetail.class);
                                intent.putExtra("productId", mProduct.getProduct_id());
                                intent.putExtra("paytype", PAYTYPE == 3 ? 1 : 0);
                                intent.putExtra("gotodetail", 1);
                                startActivity(intent);
                            }
                        });
                	}
                } else {
                	disWaitDialog();
                    Utils.oneButtonAlertDialog(DoVoucher.this, getString(R.string.remind), 
                            messageContent, getString(R.string.close_page),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }); 
                }
            }
            @Override
            public void stringHttpResponseFail(int responseCode) {
                disWaitDialog();
                Utils.debugLog(getApplicationContext(), 
                        "PrepaidPayment 第二次doPrepaidResult "
                        + "Re_Fail: " + responseCode);
                String mesg = getString(R.string.login_internet_error);
                // Code -1 shows request_timeout and -2 shows the generic internet error. Both
                // offer a retry that replays the saved arguments, and cancel switches to tab 1;
                // any other code goes to showErrorMessage.
                if ((responseCode == -2) || (responseCode == -1)) {
                    if (responseCode == -1)
                        mesg = getString(R.string.request_timeout);
                    Utils.twoButtonAlertDialog(DoVoucher.this, getString(R.string.remind), mesg,
                            getString(R.string.retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            doPaymentResult(reTrystatus, reTryTxid, reTryNowNumber, reTrymessageContent);
                        }
                    }, getString(android.R.string.cancel), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            startTabActivity(1);
                        }
                    });
                } else {
                    showErrorMessage(responseCode);
                }
            }
        });
    }
    
    /**
     * The wait dialog is swapped for a progress bar, which stays up until
     * returnHttpsDownloadResult or the missing-order branch removes it.
     */
    protected void doHttpDownload(String url) {
    	disWaitDialog();
    	Utils.showProgressBar(this, getString(R.string.oti_download_m));
    	
    	if(Utils.mSmartCard != null) {
    		Utils.debugLog(this, "https download:"+url);
    		Utils.mSmartCard.startHttpDownload(url, new SmartCard.OnResponseListener() {
				
				@Override
				public void OnResponse(boolean succ, String serviceOrder, String mustMsgId,
						String condMsgId, String resultMsg, String kingMsisdn) {
					Utils.debugLog(DoVoucher.this, "serviceOrder:"+serviceOrder+"\nMustId:"+mustMsgId+"\n"+
					"condId:"+condMsgId+"\nresult:"+resultMsg);
					// The outcome is recomputed from resultMsg. A null message, or one that does
					// not split into exactly 6 comma-separated fields, fails. In a 6-field
					// message, a last field of 0 succeeds and 1 or 3 fails; any other number keeps
					// the card's own succ flag. For example "a,b,c,d,e,0" gives success, while
					// "x,1" has 2 fields and fails. A non-numeric sixth field makes parseInt throw
					// NumberFormatException.
					if (resultMsg == null) {
						succ = false; 
					} else {
						String[] resMsg = resultMsg.split(",");
						if (resMsg.length == 6) {
							int resCode = Integer.parseInt(resMsg[5]);
							if (resCode == 0) {
								succ = true;
							} else if (resCode == 1) {
								succ = false;
							} else if (resCode == 3) {
								succ = false;
							}
						} else {
							succ = false;
						}
					}
					
					// The result can be reported to the server only with a service order. Without
					// one, a failure dialog is shown whose close button sets RESULT_OK and
					// finishes.
					if(serviceOrder != null) {
						returnHttpsDownloadResult(succ,serviceOrder,
								succ?"Success":"Fail", kingMsisdn);
	    			} else {
	    				Utils.disProgressBar();
    					Utils.oneButtonAlertDialog(DoVoucher.this, getString(R.string.remind),
                                getString(R.string.oti_download_mynumber_fail),
                                getString(R.string.close_page), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
	    			}
				}
			});
    	}
    }
    
    /**
     * Tells the server whether the card download worked, using the "Success" or "Fail" status
     * chosen by the caller. The card's own result arrives in succ and is combined with the
     * server's answer.
     */
    protected void returnHttpsDownloadResult(final boolean succ, String serviceOrder, String status, String kingMsisdn) {
    	String url = Utils.getHttpDownloadResultUrl(serviceOrder, status);
    	Utils.debugLog(this, "return http download status url:"+url);
    	
    	List<Header> header = new ArrayList<Header>();
        header.add(new BasicHeader("User-Agent", "Android"));
        header.add(new BasicHeader("app_id", Utils.getAPPID()));
        header.add(new BasicHeader("vsftoken", Utils.getUserToken(baseContext)));
        MyHttpClient.doGet(this, url, header, new MyHttpClientInterface() {
			
			@Override
			public void stringHttpResponseSuccess(String res) {
				disWaitDialog();
				boolean isResOK = false;
				if (res != null) {
					Utils.debugLog(DoVoucher.this, "return http download:"+res);
                    try {
                        JSONObject object = new JSONObject(res);
                        String resultStatus = object.optString("status");
                        // A JSON parse error is swallowed and leaves isResOK false, so it is
                        // treated as a failure.
                        if (resultStatus.equals("Success")) {
                        			isResOK = true;
                        }
                    } catch (JSONException e) {
                        
                    }
				}
				// Success needs both the server's "Success" status and a successful card result;
				// either one failing shows the download-failed dialog.
				if(isResOK && succ) {
					// Setting this flag makes the back key finish directly instead of showing the
					// cancel-redemption prompt.
					voucherSuccess = true;
					setResult(RESULT_OK);
					Utils.disProgressBar(); 
					disWaitDialog();
	                	// A default success message is stored on the product only when none is set
	                	// yet.
	                	if(mProduct.getPaymentSuccessMessage() == null) 
	                	mProduct.setPaymentSuccessMessage(getString(R.string.oti_download_mynumber_success));
	                	String vouchMsg = getString(R.string.product_detail_for_voucher);
	                	if (PAYTYPE  == 2) {
                            setTitle(getString(R.string.prepaid_s));
                            vouchMsg = getString(R.string.setting_for_voucher);
                        }
	                	Utils.twoButtonAlertDialog(DoVoucher.this, getString(R.string.remind),
	                			getString(R.string.oti_download_mynumber_success), 
                                getString(R.string.close_page), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }, vouchMsg, 
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(DoVoucher.this, ProductDetail.class);
                                intent.putExtra("productId", mProduct.getProduct_id());
                                intent.putExtra("paytype", PAYTYPE == 3 ? 1 : 0);
                                intent.putExtra("gotodetail", 1);
                                startActivity(intent);
                            }
                        });
				} else {
					// The failure path also returns RESULT_OK to the caller, and its close button
					// finishes the activity.
					setResult(RESULT_OK);
					Utils.disProgressBar(); 
					disWaitDialog();
					Utils.oneButtonAlertDialog(DoVoucher.this, getString(R.string.remind),
							getString(R.string.oti_download_mynumber_fail),
                            getString(R.string.close_page), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
				}
			}
			
			@Override
			public void stringHttpResponseFail(int responseCode) {
				// A network failure while reporting shows prepaid_pay_fail_msg, and closing it
				// switches to tab 1 instead of finishing.
				Utils.disProgressBar();
				disWaitDialog();
				Utils.oneButtonAlertDialog(DoVoucher.this, getString(R.string.remind),
                        getString(R.string.prepaid_pay_fail_msg),
                        getString(R.string.close_page), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                startTabActivity(1);
                            }
                        });
			}
		});
    }

    /**
     * Yes finishes the activity without any server call; no just closes the prompt.
     */
    private void cancelPrepaidPayment() {
        Utils.twoButtonAlertDialog(this, getString(R.string.remind), 
                getString(R.string.cancel_redemption), getString(R.string.yes), 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.debugLog(getApplicationContext(), "PrepaidPayment cancelPayment()");
                finish();
            }
        },
        getString(R.string.no),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // 取消，不做Request
            }
        });
    } 

    private void successPrepaidPayment() {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by view id. The back button finishes directly only after a
        // successful card download, and buybtn proceeds only when the field is non-empty.
        switch (view.getId()) {
            case R.id.titleleftimagebutton:
                if (voucherSuccess)
                    successPrepaidPayment();
                else 
                    cancelPrepaidPayment();
                break;
            case R.id.buybtn:
                if (checkEmpty()) 
                    askPrepaidPayment(); // Step 1. 確認交易先去問卡拿資料
                break;
            case R.id.r1:
            case R.id.barcodescanbutton:
          		// The scanner starts only when camera permission is already granted; otherwise the
          		// permission is requested and a toast is shown.
          		if(CheckStoragePermission())
          			callBarCodeScan();
            	else
            		Utils.showToast(baseContext, "approve?");
                break;
            case R.id.item1:
            	
            	// item1 sets cardNumber to the literal string "null", while item2 below uses
            	// kingNumber; both enable dialogButton.
            	chooseItem = true;//不再賽到null
            	dialogButton.setEnabled(true);
            	cardNumber = "null";
            	
                break;
            case R.id.item2:
            	chooseItem = true;//不再賽到null
            	
            	dialogButton.setEnabled(true);
            	cardNumber = kingNumber;
            	break;
            default:
                break;
        }
    }
    
    /**
     * Only the camera permission is checked. When it is missing, the permission is requested with
     * request code 1 and false is returned, so this tap does not launch the scanner.
     */
    public boolean CheckStoragePermission()  {
        // Check if we have camera permission
        int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }

        return true;
    }


    /**
     * Request code 0 matches the check in onActivityResult. If no app handles the scan action,
     * ActivityNotFoundException is caught and nothing happens.
     */
    private void callBarCodeScan() {
        try {
            Intent intent = new Intent(ACTION_SCAN);
            //預設為code_128
                intent.putExtra("SCAN_MODE", "CODE_128");
            startActivityForResult(intent,0);
        } catch (ActivityNotFoundException a) {
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Only a scan with request code 0 that returns RESULT_OK fills the field. prepaidNumber is
        // reset here, and the value is read again from the field by checkEmpty when buy is tapped.
        if(requestCode == 0){
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                prepaidNumber = "";                                         // 取得Intent資料
                final   EditText prepaiddata = (EditText) findViewById(R.id.prepaiddata);
                prepaiddata.setText(contents);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the title back button. Returning true consumes the key, so the default back
        // handling never closes the screen while a redemption may still be cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // Key Back鍵按下
            if (voucherSuccess)
                successPrepaidPayment();
            else
                cancelPrepaidPayment();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The only check is that the field has length 0, so whitespace such as " " passes. On success
     * prepaidNumber holds the field's text.
     */
    private boolean checkEmpty() {  // 檢查Empty
        prepaidNumber = "";
        final   EditText prepaiddata = (EditText) findViewById(R.id.prepaiddata);
        prepaidNumber = prepaiddata.getText().toString();       // 取得編輯欄的Date
        boolean isIsCE = true;
        if (prepaidNumber.length() == 0) { // 檢查編輯欄Date
            Utils.messageCloseDialog(this, getString(R.string.remind), getString(R.string.enter_serial_number_isempty));
            isIsCE = false;
        }
        return isIsCE;
    }
}

package com.lanrovio.slimduet.utils;

import android.content.Context;

import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with the card's master id, MSISDN and IMSI. On a 200 with a token, the token, the
 * subscriber id and the whole answer (read back by BaseActivity.loadLoginContent) are stored.
 * LoginResult gets 200, the answer's failure status, or the HTTP failure code.
 */
public class DoLogin {

	public interface LoginCallBack {
		public void LoginResult(int code);
	}

	public DoLogin(final Context context, String masterId, String msisdn, String imsi,
			final LoginCallBack callBack) {
		JSONObject param = new JSONObject();
		try {
			param.put("master_id", masterId);
			param.put("msisdn", msisdn);
			param.put("imsi", imsi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<Header> header = new ArrayList<Header>();
		header.add(new BasicHeader("Content-Type", "application/json"));
		header.add(new BasicHeader("User-Agent", "Android"));
		header.add(new BasicHeader("app_id", Utils.getAPPID()));
		MyHttpClient.doPost(context, Utils.getLoginUrl(), header, param.toString(), new MyHttpClientInterface() {
			@Override
			public void stringHttpResponseSuccess(String response) {
				int code = 400;
				try {
					JSONObject object = new JSONObject(response);
					code = object.optInt("status", 400);
					String token = object.optString("vsftoken");
					if (code == 200 && token.isEmpty()) {
						code = 400;
					} else if (code == 200) {
						Utils.setUserToken(context, token);
						Utils.setUserSubscriberId(context, object.optString("subscriber_id"));
						Utils.saveLoginInfo(context, response);
					}
				} catch (JSONException e) {
					Utils.debugLog(context, "login answer: " + response);
				}
				callBack.LoginResult(code);
			}

			@Override
			public void stringHttpResponseFail(int code) {
				callBack.LoginResult(code);
			}
		});
	}
}

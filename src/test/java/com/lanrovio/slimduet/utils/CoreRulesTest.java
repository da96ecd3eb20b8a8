/*
 * Checks core pieces the screens rest on. These are MyHttpClient's failure codes and how it routes
 * overlapping answers, the error dialog without a login, what DoLogin stores, SmartCard's download
 * of must and cond messages, GetLanguage keys with Neat.ToDBC, and the earliest arrival time of
 * DateTimePickDialogUtil. Requests go to the stub server and card commands to the simulated card.
 * Answers arriving on other threads are awaited with until, by watching slots that are reset to
 * null before each call.
 */
package com.lanrovio.slimduet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.EditText;

import com.lanrovio.slimduet.AppTest;
import com.lanrovio.slimduet.activity.service.ServiceActivity;
import com.lanrovio.slimduet.activity.setup.SetupActivity;
import com.lanrovio.slimduet.utils.duosim.SmartCard;
import com.lanrovio.slimduet.utils.http.MyHttpClient;
import com.lanrovio.slimduet.utils.http.MyHttpClientInterface;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.card.SimulatedCard;

/** Rules of the app's core that the jobs rest on. */
public class CoreRulesTest extends AppTest {
	/**
	 * One slot shared by get and the SmartCard test. It is set to null before each call, so a
	 * non-null value means the new answer has arrived.
	 */
	private final Object[] answer = new Object[1];

	/** A listener that puts the body, or the failure code, into answers[n]. */
	private static MyHttpClientInterface into(Object[] answers, int n) {
		// A successful body lands as a String and a failure as a boxed Integer, so
		// assertEquals(404, ...) matches only a failure code.
		return new MyHttpClientInterface() {
			public void stringHttpResponseSuccess(String body) {
				answers[n] = body;
			}

			public void stringHttpResponseFail(int code) {
				answers[n] = code;
			}
		};
	}

	private Object get(String url) throws Exception {
		// Without this reset, a previous answer would satisfy until at once.
		answer[0] = null;
		MyHttpClient.doGet(app, url, into(answer, 0));
		until(url, () -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void httpFailuresCarryTheStatusTimeoutOrMissingNetwork() throws Exception {
		// Expected codes: 404 for an unknown page, and 401 for the number list without a token,
		// since the server refuses any request whose vsftoken matches no login. A connection to
		// closed port 9 on the loopback gives -1.
		assertEquals(404, get(Utils.getSlimduetNet() + "/webapp/unknown.php"));
		assertEquals(401, get(Utils.getMyNumberUrl("0")));
		assertEquals(-1, get("http://127.0.0.1:9/closed"));
		// The connected Wi-Fi network is set only for the last request, which must then fail with
		// -2.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		assertEquals(-2, get(Utils.getH5webView()));
	}

	@Test
	public void overlappingRequestsEachReachTheirOwnListener() throws Exception {
		// Slots 0 and 1 take the text requests and slots 2 and 3 the images. n copies i because
		// the lambda needs an effectively final value.
		Object[] answers = new Object[4];
		String[] urls = { Utils.getSlimduetNet() + "/webapp/unknown.php", Utils.getMyNumberUrl("0") };
		for (int i = 0; i < 2; i++) {
			int n = i;
			MyHttpClient.doGet(app, urls[i], into(answers, i));
			MyHttpClient.downloadImage(app, Utils.getImageDomain() + "/images/P10" + i + ".png", bmp -> answers[2 + n] = bmp);
		}
		// Both text requests are in flight together, so 404 in slot 0 and 401 in slot 1 show each
		// answer reached its own listener. A mix-up would swap them. The image slots are only
		// checked to be filled.
		until("every answer", () -> answers[0] != null && answers[1] != null && answers[2] != null && answers[3] != null);
		assertEquals(404, answers[0]);
		assertEquals(401, answers[1]);
	}

	@Test
	public void errorWithoutLoginShowsOneDialog() throws Exception {
		// Counting every AlertDialog still showing, instead of taking the latest one, would also
		// catch a second dialog stacked on the first.
		Robolectric.buildActivity(ServiceActivity.class).setup().get().showErrorMessage(500);
		int shown = 0;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof android.app.AlertDialog)
				shown++;
		assertEquals(1, shown);
	}

	@Test
	public void loginStoresWhatTheScreensReadBack() throws Exception {
		int[] code = { 0 };
		// The server accepts only a known master id whose home number matches, so this login must
		// be refused with 401 and store no token.
		new DoLogin(app, "0000", "8613800138000", "", c -> code[0] = c);
		until("refusal", () -> code[0] != 0);
		assertEquals(401, code[0]);
		assertEquals("", Utils.getUserToken(app));
		login();
		// Loading the login content fills Utils' static fields from the stored login, and the
		// asserts compare them with the card's subscriber data.
		Robolectric.buildActivity(SetupActivity.class).setup().get().loadLoginContent(true);
		assertEquals("8613800138000", Utils.USER_ID);
		assertEquals("S1001", Utils.SUBSCRIBER_ID);
		assertEquals("S1001", Utils.getUserSubscriberId(app));
		assertEquals("Regular", Utils.loginInfo.getSimType());
		assertEquals("SD1001", Utils.loginInfo.getSubscriberDataId());
	}

	/**
	 * Builds a message in the server's shape: a messageId and a content array holding one Base64
	 * APDU. NO_WRAP keeps the APDU on one line, as the server's encoder does.
	 */
	private static JSONObject message(String id, byte[] apdu) throws Exception {
		return new JSONObject().put("messageId", id).put("content",
				new JSONArray().put(new JSONObject().put("apdu", Base64.encodeToString(apdu, Base64.NO_WRAP))));
	}

	@Test
	public void downloadAnswerWritesMustThenCondMessages() throws Exception {
		// The constructor's callback argument lands in answer[0], so waiting for non-null waits
		// for the card to answer.
		SmartCard sc = new SmartCard(app, on -> answer[0] = on);
		until("the card", () -> answer[0] != null);
		answer[0] = null;
		// Joins all six callback arguments with spaces into one string, so a single assert checks
		// them all.
		SmartCard.OnResponseListener listener = (succ, order, must, cond, result, king) ->
				answer[0] = succ + " " + order + " " + must + " " + cond + " " + result + " " + king;
		sc.startHttpDownload(new JSONObject().put("serviceOrder", "SO9").put("kingMsisdn", "8613800138000")
				.put("must", message("M1", SimulatedCard.numberApdu(6, "460018600000006", "8618600000006")))
				.put("cond", message("C1", SimulatedCard.numberApdu(7, "460018600000007", "8618600000007"))).toString(), listener);
		until("the download", () -> answer[0] != null);
		// Succ, order, the must and cond ids and king come back as sent. The result lists the cond
		// number's slot 7, its MSISDN and its IMSI.
		assertEquals("true SO9 M1 C1 2,7,8618600000007,460018600000007,5,0 8613800138000", answer[0]);
		// The must APDU wrote slot 6 into the simulated card.
		assertTrue(card.state().getJSONObject("slots").has("6"));
		answer[0] = null;
		// A must without content fails with only its messageId. The assert follows without until,
		// so this failure reaches the listener before startHttpDownload returns.
		sc.startHttpDownload("{\"resultCode\":200,\"must\":{\"messageId\":\"M2\"}}", listener);
		assertEquals("false null M2 null null null", answer[0]);
	}

	@Test
	public void languageKeysFollowTheLocale() {
		Locale keep = Locale.getDefault();
		// Traditional Chinese gives zh_TW, tw and zh-TW, simplified Chinese gives zh_CN and cn,
		// and French falls back to en.
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		assertEquals("zh_TW tw zh-TW", GetLanguage.Lang() + " " + GetLanguage.myNumberLang() + " " + GetLanguage.PaymentLang());
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		assertEquals("zh_CN cn", GetLanguage.Lang() + " " + GetLanguage.myNumberLang());
		Locale.setDefault(Locale.FRANCE);
		assertEquals("en en", GetLanguage.Lang() + " " + GetLanguage.myNumberLang());
		// Restoring the default locale keeps other tests on it.
		Locale.setDefault(keep);
		// ToDBC maps the full-width letters and digits and the ideographic space U+3000 to ASCII.
		// The half-width " USD now" is left unchanged.
		assertEquals("Redeem 10 USD now", Neat.ToDBC("Ｒｅｄｅｅｍ\u3000１０ USD now"));
	}

	@Test
	public void arrivalEarlierThanTheBufferIsMovedToTheFirstAllowedMinute() throws Exception {
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		EditText field = new EditText(activity);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		// Same zone as the one given to the dialog, so the written string is parsed as it was
		// meant.
		format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		// The start date of 2001 is far earlier than now plus 24 hours, so the dialog must move it
		// up to about this moment.
		long earliest = System.currentTimeMillis() + 24 * 3600 * 1000L;
		new DateTimePickDialogUtil(activity, "2001-01-01 00:00", "24", "7", "Asia/Tokyo").dateTimePicKDialog(field);
		press((android.app.AlertDialog) ShadowDialog.getLatestDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
		long written = format.parse(field.getText().toString()).getTime();
		// The HH:mm format drops the seconds, so the written time can lie up to 59 s before
		// earliest. The upper bound allows for the time the test takes and for rounding up to the
		// next minute.
		assertTrue(written >= earliest - 60000 && written <= earliest + 120000);
	}
}

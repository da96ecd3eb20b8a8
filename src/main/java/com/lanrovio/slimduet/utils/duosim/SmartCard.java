package com.lanrovio.slimduet.utils.duosim;

import android.content.Context;
import android.util.Base64;

import com.lanbemex.duosim2.DownloadCallback;
import com.lanbemex.duosim2.SimChannelApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's handle on the card's applet. OnEnabled arrives once the card library has chosen a
 * transport, after the constructor returns; the other calls hand on to SimChannelApi.
 */
public class SmartCard {
	/** AID of the card's applet. */
	private static final String AID = "A0000005591010FFFFFFFF8900000100";

	public interface OnEnabledListener {
		public void OnEnabled(boolean enabled);
	}

	public interface OnResponseListener {
		public void OnResponse(boolean succ, String serviceOrder, String mustMsgId, String condMsgId,
				String result, String kingMsisdn);
	}

	public interface OnWriteAPDUResponseListener {
		public void onResponse(boolean succ, String resultMessage);
	}

	private final SimChannelApi mApi;

	public SmartCard(Context context, final OnEnabledListener listener) {
		mApi = new SimChannelApi(context, AID, new SimChannelApi.SCSupported() {
			@Override
			public void isSupported(boolean supported) {
				listener.OnEnabled(supported);
			}
		});
	}

	public int getOtiType() {
		return mApi.getOtiType();
	}

	public void shutdown() {
		mApi.close();
	}

	public void getCardInfo(SimChannelApi.CardInfoResponse response) {
		mApi.getCardStatus(response);
	}

	public void getSlotInfo(int slot, SimChannelApi.SlotInfoResponse response) {
		mApi.getSlotInfo(slot, response);
	}

	public void getMasterId(SimChannelApi.StringResponse response) {
		mApi.getMasterId(response);
	}

	public void changeSlot(int slot, SimChannelApi.IntegerResponse response) {
		mApi.changeSlot(slot, response);
	}

	public void doReset() {
		mApi.doReset();
	}

	/** Writes the APDUs in order; the answer carries the card's result text, null on failure. */
	public void writeAPDUtoSC(List<byte[]> apdus, final OnWriteAPDUResponseListener listener) {
		mApi.sendDownloadData(apdus, true, new DownloadCallback() {
			@Override
			public void downloadCallback(boolean result, String msg) {
				listener.onResponse(result, msg);
			}
		});
	}

	/**
	 * Writes a download answer of the server to the card: the APDUs of its "must" message, then those
	 * of its "cond" message, each {"messageId", "content": [{"apdu": Base64}]}. The answer names
	 * the service order to report the outcome to, and the king MSISDN; an answer without APDUs
	 * fails at once.
	 */
	public void startHttpDownload(String responseBody, final OnResponseListener listener) {
		String serviceOrder = null, mustId = null, condId = null, king = null;
		final List<byte[]> apdus = new ArrayList<byte[]>();
		try {
			JSONObject answer = new JSONObject(responseBody);
			serviceOrder = answer.has("serviceOrder") ? answer.getString("serviceOrder") : null;
			king = answer.optString("kingMsisdn", null);
			mustId = readApdus(answer.optJSONObject("must"), apdus);
			condId = readApdus(answer.optJSONObject("cond"), apdus);
		} catch (JSONException e) {
			apdus.clear();
		}
		final String so = serviceOrder, must = mustId, cond = condId, kingMsisdn = king;
		if (apdus.isEmpty()) {
			listener.OnResponse(false, so, must, cond, null, kingMsisdn);
			return;
		}
		mApi.sendDownloadData(apdus, true, new DownloadCallback() {
			@Override
			public void downloadCallback(boolean result, String msg) {
				listener.OnResponse(result, so, must, cond, msg, kingMsisdn);
			}
		});
	}

	private static String readApdus(JSONObject message, List<byte[]> apdus) throws JSONException {
		if (message == null)
			return null;
		JSONArray content = message.optJSONArray("content");
		for (int i = 0; content != null && i < content.length(); i++)
			apdus.add(Base64.decode(content.getJSONObject(i).getString("apdu"), Base64.NO_WRAP));
		return message.optString("messageId", null);
	}
}

/*
 * Stand-in (stubs/) for the operator's server: a small HTTP server bound to this machine only,
 * answering the URLs that Utils builds from the data file stubs/server-data.json (countries and
 * areas, card price, products, the app's version, known cards with their subscriber and numbers).
 * Answers are computed from the request and the data. Sign-in, SMS and billing are not rebuilt:
 * login accepts a card it knows, the SMS code is printed on `out`, and every payment, by credit
 * card or voucher, answers unpaid unless `billing` (unpaid by default) says otherwise; only tests
 * change it. Download and activation answers carry the APDUs that stubs.card.SimulatedCard applies.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=stubs.server.StubServer -Dexec.args=18080
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.card.SimulatedCard;

public class StubServer {
	private final HttpServer http;
	private final File dir;
	/** The data file as loaded, changed by the requests (new numbers, e-mails, activations). */
	public final JSONObject data;
	/** Decides whether a payment request (the app's payment JSON) is paid. Unpaid by default. */
	public Predicate<JSONObject> billing = payment -> false;
	/** Where the SMS codes are "sent". */
	public PrintStream out = System.out;
	private final Map<String, JSONObject> tokens = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Map<String, JSONObject> orders = new HashMap<>();
	private final Random random = new Random();
	private int serial;

	/** Serves the data of stubsDir/server-data.json on 127.0.0.1:port. */
	public StubServer(File stubsDir, int port) throws Exception {
		dir = stubsDir;
		data = new JSONObject(read(new File(dir, "server-data.json")));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws Exception {
		new StubServer(new File("stubs"), Integer.parseInt(args.length > 0 ? args[0] : "18080"));
		System.out.println("operator server stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "18080"));
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			JSONObject body = "POST".equals(ex.getRequestMethod()) ? new JSONObject(new String(
					ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
			JSONObject card = tokens.get(ex.getRequestHeaders().getFirst("vsftoken"));
			if (path.startsWith("/images/")) {
				File file = new File(dir, path.substring(1));
				send(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0], "image/png");
			} else if (path.equals(data.getJSONObject("app").getString("uri"))) {
				send(ex, 200, ("update package, version " + data.getJSONObject("app").getInt("version"))
						.getBytes(StandardCharsets.UTF_8), "application/vnd.android.package-archive");
			} else if (path.startsWith("/webapp/")) {
				page(ex, path, q);
			} else if (path.equals("/api/version")) {
				json(ex, data.getJSONObject("app"));
			} else if (path.equals("/api/login")) {
				login(ex, body);
			} else if (path.equals("/api/activation")) {
				activation(ex, body);
			} else if (path.equals("/api/activation/result")) {
				JSONObject known = cardBy("masterId", q.getOrDefault("messageId", "").replace("ACT-", ""));
				if (known != null && "Success".equals(q.get("result")))
					known.put("activated", true);
				json(ex, new JSONObject().put("status", known != null ? "Success" : "Fail"));
			} else if (path.equals("/api/otp")) {
				otp(ex, body);
			} else if (path.equals("/api/account")) {
				account(ex, body);
			} else if (path.equals("/api/products")) {
				products(ex, q.get("alpha2Code"));
			} else if (path.equals("/api/product")) {
				JSONObject product = product(q.get("productId"));
				if (product == null)
					send(ex, 404, new byte[0], "text/plain");
				else
					json(ex, new JSONObject().put("status", "200").put("product", product));
			} else if (path.equals("/api/provinces")) {
				JSONArray list = new JSONArray();
				for (Object c : iterate(data.getJSONArray("countries")))
					list.put(new JSONObject().put("countryName", ((JSONObject) c).getString("countryName"))
							.put("objects", ((JSONObject) c).getJSONArray("areas")));
				json(ex, new JSONObject().put("countryList", list));
			} else if (path.equals("/api/card/price")) {
				JSONObject price = data.getJSONObject("cardPrice").optJSONObject(q.getOrDefault("simType", ""));
				if (price == null)
					send(ex, 404, new byte[0], "text/plain");
				else
					json(ex, price);
			} else if (path.equals("/api/download/result")) {
				JSONObject number = orders.remove(q.getOrDefault("serviceOrder", ""));
				if (number != null) {
					boolean ok = "Success".equals(q.get("status"));
					number.put("redownload", !ok).put("download_date", ok ? java.time.LocalDate.now().toString() : "");
				}
				json(ex, new JSONObject().put("status", number != null ? "Success" : "Fail").put("balance", "")
						.put("creditBonusPoint", "").put("deditBonusPoint", ""));
			} else if (card == null) {
				send(ex, 401, new byte[0], "text/plain");
			} else if (path.equals("/api/email")) {
				card.getJSONObject("subscriber").put("is_subscriber_email_exist", true).put("email", body.optString("email"));
				json(ex, new JSONObject().put("status", 200).put("subscriber_data_id",
						card.getJSONObject("subscriber").getString("subscriber_data_id")));
			} else if (path.equals("/api/mynumber")) {
				myNumbers(ex, card);
			} else if (path.equals("/api/redownload")) {
				JSONObject number = numberBy(card, q.get("msisdn"));
				json(ex, number == null ? new JSONObject().put("resultCode", 404) : download(card, number));
			} else if (path.equals("/api/payment")) {
				payment(ex, card, new JSONObject(new String(Base64.getDecoder().decode(q.getOrDefault("data", "")),
						StandardCharsets.UTF_8)));
			} else if (path.equals("/api/payment/result")) {
				paymentResult(ex, card, q);
			} else {
				send(ex, 404, new byte[0], "text/plain");
			}
		} catch (JSONException | IllegalArgumentException e) {
			send(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private void login(HttpExchange ex, JSONObject body) throws IOException, JSONException {
		JSONObject card = cardBy("masterId", body.optString("master_id"));
		if (card == null || !card.getString("queenMsisdn").equals(body.optString("msisdn"))) {
			send(ex, 401, new byte[0], "text/plain");
			return;
		}
		String token = "T" + Long.toHexString(random.nextLong());
		tokens.put(token, card);
		json(ex, new JSONObject(card.getJSONObject("subscriber").toString()).put("status", "200").put("vsftoken", token));
	}

	/** The activation APDU for a known card whose home number and IMSI match. */
	private void activation(HttpExchange ex, JSONObject body) throws IOException, JSONException {
		JSONObject card = cardBy("masterId", body.optString("master_id"));
		if (card == null) {
			json(ex, new JSONObject().put("resultCode", "404"));
		} else if (!card.getString("queenMsisdn").equals(body.optString("queen_msisdn"))
				|| !card.getString("queenImsi").equals(body.optString("queen_imsi"))) {
			json(ex, new JSONObject().put("resultCode", "002"));
		} else {
			json(ex, new JSONObject().put("resultCode", "200").put("sms", new JSONArray().put(
					message("ACT-" + card.getString("masterId"), SimulatedCard.ACTIVATE))));
		}
	}

	private void otp(HttpExchange ex, JSONObject body) throws IOException, JSONException {
		String msisdn = body.optString("queen_msisdn");
		if (!msisdn.matches("\\+?[0-9]{6,15}")) {
			json(ex, new JSONObject().put("status", "400").put("error", "The mobile number is not valid."));
			return;
		}
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(msisdn, code);
		out.println("SMS code for " + msisdn + ": " + code);
		json(ex, new JSONObject().put("status", "200"));
	}

	private void account(HttpExchange ex, JSONObject body) throws IOException, JSONException {
		String code = smsCodes.get(body.optString("queen_msisdn"));
		if (code == null || !code.equals(body.optString("verification_code"))) {
			json(ex, new JSONObject().put("status", "001").put("error", "The SMS code is wrong or has expired."));
			return;
		}
		smsCodes.remove(body.optString("queen_msisdn"));
		json(ex, new JSONObject().put("status", "200").put("subscriberId", "S" + (2000 + ++serial))
				.put("popupMessage", "Your account was created for " + body.optString("email") + "."));
	}

	private void products(HttpExchange ex, String alpha2Code) throws IOException, JSONException {
		JSONObject top = null;
		JSONArray list = new JSONArray();
		for (Object p : iterate(data.getJSONArray("products"))) {
			JSONObject product = (JSONObject) p;
			if (!product.getString("alpha2Code").equals(alpha2Code))
				continue;
			if (product.optBoolean("topmost") && top == null)
				top = product;
			else
				list.put(product);
		}
		if (top == null && list.length() == 0)
			send(ex, 404, new byte[0], "text/plain");
		else // a country without a top product is answered without topmostItem
			json(ex, new JSONObject().put("topmostItem", top).put("productList", list));
	}

	private void myNumbers(HttpExchange ex, JSONObject card) throws IOException, JSONException {
		JSONArray objects = new JSONArray();
		for (Object n : iterate(card.getJSONArray("numbers"))) {
			JSONObject number = new JSONObject(n.toString());
			JSONObject product = product(number.getString("product_id"));
			String name = product == null ? "" : product.getString("product_name");
			JSONObject names = new JSONObject().put("en", name).put("cn", name).put("tw", name);
			number.put("product_name", names).put("product_title", names).put("product_type",
					product == null ? "" : product.getString("product_type"));
			number.put("country_name", product == null ? "" : product.getString("mnoCountry"));
			number.put("short_codes", new JSONArray()).put("apn", new JSONArray()).put("vouchers", new JSONArray());
			if (number.optString("online_balance_url").startsWith("/"))
				number.put("online_balance_url", base(ex) + number.getString("online_balance_url"));
			objects.put(number);
		}
		json(ex, new JSONObject().put("status", "200").put("simType", card.getJSONObject("subscriber").getString("simType"))
				.put("refreshKey", "R" + ++serial).put("activation_switch", "false").put("msisdn_switch", "false")
				.put("objects", objects));
	}

	/** Records the payment request; only a paid one for a known product gets a transaction id. */
	private void payment(HttpExchange ex, JSONObject card, JSONObject payment) throws IOException, JSONException {
		String productId = payment.optString("productId");
		boolean known = product(productId) != null;
		String why = known ? "billing is not available" : "it names no known product";
		if (!known || !billing.test(payment)) {
			json(ex, new JSONObject().put("status", "Fail")
					.put("errorMessage", "The payment was not made: " + why + ".")
					.put("messageContent", "The serial number was not redeemed: " + why + "."));
			return;
		}
		String txId = "TX" + ++serial;
		orders.put(txId, payment);
		json(ex, new JSONObject().put("status", "Success").put("txId", txId).put("productId", productId)
				.put("preloadKing", "").put("messageContent", "The serial number was redeemed."));
	}

	/** A paid purchase gets a new number in the slot after the card's highest one, as a download answer. */
	private void paymentResult(HttpExchange ex, JSONObject card, Map<String, String> q) throws IOException, JSONException {
		JSONObject payment = orders.remove(q.getOrDefault("txId", ""));
		JSONObject product = payment == null ? null : product(payment.getString("productId"));
		if (!"Success".equals(q.get("status")) || product == null) {
			json(ex, new JSONObject().put("status", "Fail").put("resultCode", 400));
			return;
		}
		JSONObject answer = new JSONObject().put("status", "Success").put("balance", "")
				.put("creditBonusPoint", "").put("deditBonusPoint", "");
		if (!"Topup".equals(payment.optString("transactionType"))) {
			int slot = 0;
			for (Object n : iterate(card.getJSONArray("numbers")))
				slot = Math.max(slot, ((JSONObject) n).getInt("slot_number") + 1);
			String n = String.format("%08d", 10000000 + ++serial);
			JSONObject prefix = product.getJSONObject("numberPrefix");
			JSONObject number = new JSONObject().put("slot_number", String.valueOf(slot))
					.put("msisdn", (prefix.getString("msisdn") + n).substring(0, 13))
					.put("imsi", (prefix.getString("imsi") + n + "0000000").substring(0, 15))
					.put("product_id", product.getString("product_id")).put("msisdn_status", "Active")
					.put("download_date", "").put("end_date", "").put("redownload", true)
					.put("has_topup_button", false).put("has_redeem_button", false).put("online_balance_url", "");
			card.getJSONArray("numbers").put(number);
			answer = download(card, number).put("status", "Success");
		}
		json(ex, answer);
	}

	/** The APDU writing the number into its slot, under a new service order. */
	private JSONObject download(JSONObject card, JSONObject number) throws JSONException {
		String order = "SO" + ++serial;
		orders.put(order, number);
		return new JSONObject().put("resultCode", 200).put("serviceOrder", order)
				.put("kingMsisdn", card.getString("queenMsisdn")).put("must", message("M" + serial,
						SimulatedCard.numberApdu(number.getInt("slot_number"), number.getString("imsi"),
								number.getString("msisdn"))));
	}

	private static JSONObject message(String id, byte[] apdu) throws JSONException {
		return new JSONObject().put("messageId", id).put("content", new JSONArray().put(
				new JSONObject().put("apdu", Base64.getEncoder().encodeToString(apdu))));
	}

	/** The web pages; the region page's links call the app's WOUYOU bridge. */
	private void page(HttpExchange ex, String path, Map<String, String> q) throws IOException, JSONException {
		StringBuilder html = new StringBuilder("<html><head><title>");
		if (path.equals("/webapp/region.php")) {
			html.append("Regions</title></head><body><h1>Choose a region</h1>");
			for (Object r : iterate(data.getJSONArray("regions"))) {
				JSONObject region = (JSONObject) r;
				html.append("<p><a href=\"javascript:WOUYOU.getCountry('").append(region.getString("alpha2Code"))
						.append("||").append(region.getString("name")).append("')\">").append(region.getString("name"))
						.append("</a></p>");
			}
			for (Object p : iterate(data.getJSONArray("products")))
				html.append("<p><a href=\"javascript:WOUYOU.getProduct('").append(((JSONObject) p).getString("product_id"))
						.append("')\">").append(((JSONObject) p).getString("product_name")).append("</a></p>");
		} else if (path.equals("/webapp/kyc.php")) {
			html.append("Identity verification</title></head><body><form action=\"/webapp/kycSuccess.php\">"
					+ "<input name=\"id\" placeholder=\"Passport number\"/><input type=\"submit\"/></form>");
		} else if (path.equals("/webapp/kycSuccess.php")) {
			html.append("Verified</title></head><body><p>Your identity was verified.</p>");
		} else if (path.equals("/webapp/card_description.php")) {
			html.append("SIM card</title></head><body><p>The card holds up to 18 numbers besides your home number.</p>");
		} else if (path.equals("/webapp/balance.php")) {
			JSONObject number = null;
			for (Object c : iterate(data.getJSONArray("cards")))
				if (number == null)
					number = numberBy((JSONObject) c, q.get("msisdn"));
			html.append("Balance</title></head><body><p>").append(number == null || !number.has("balance")
					? "No balance to show for " + q.get("msisdn") : "Balance of " + q.get("msisdn") + ": " + number.getString("balance"))
					.append("</p>");
		} else {
			send(ex, 404, new byte[0], "text/plain");
			return;
		}
		send(ex, 200, html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html");
	}

	private JSONObject cardBy(String key, String value) throws JSONException {
		for (Object c : iterate(data.getJSONArray("cards")))
			if (((JSONObject) c).getString(key).equals(value))
				return (JSONObject) c;
		return null;
	}

	private static JSONObject numberBy(JSONObject card, String msisdn) throws JSONException {
		for (Object n : iterate(card.getJSONArray("numbers")))
			if (((JSONObject) n).getString("msisdn").equals(msisdn))
				return (JSONObject) n;
		return null;
	}

	private JSONObject product(String id) throws JSONException {
		for (Object p : iterate(data.getJSONArray("products")))
			if (((JSONObject) p).getString("product_id").equals(id))
				return (JSONObject) p;
		return null;
	}

	private static Iterable<Object> iterate(JSONArray array) {
		java.util.List<Object> list = new java.util.ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.opt(i));
		return list;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void json(HttpExchange ex, JSONObject body) throws IOException {
		send(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}

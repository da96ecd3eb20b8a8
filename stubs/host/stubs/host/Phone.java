/*
 * Stand-in (stubs/) for the phone around the app under Robolectric, the app's host: the operator
 * server's stand-in on this machine, the simulated card in the SIM slot, the app's permissions
 * granted, the SE service package installed or not, a mobile network in China. The start command
 * and the tests set it up alike.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lanrovio.china.ssd.R;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.card.SimulatedCard;
import stubs.server.StubServer;

public class Phone {
	public static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));
	public static StubServer server;

	/** The server at the app's server_url, the card of stubs/card.json, permissions and network. */
	public static SimulatedCard setUp(boolean seService) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		server = new StubServer(STUBS, Uri.parse(app.getString(R.string.server_url)).getPort());
		SimulatedCard card = SimulatedCard.insert(new File(STUBS, "card.json"));
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
		if (seService) {
			PackageInfo se = new PackageInfo();
			se.packageName = "org.simalliance.openmobileapi.service";
			shadowOf(app.getPackageManager()).installPackage(se);
		}
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("cn");
		return card;
	}

	public static void tearDown() {
		if (server != null)
			server.stop();
		server = null;
		SimulatedCard.remove();
	}

	/** Runs the main Looper, its clock included, until done holds; false after timeoutMs of real time. */
	public static boolean waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		return true;
	}

	/** Starts, as the system would, the activity the app last asked for; null when none was asked for. */
	public static Activity next() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
			return null;
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}

/*
 * The start command (README): Robolectric as the app's host. It sets up the phone (Phone),
 * launches SplashActivity, follows the app to its first screen, prints that screen's activity and
 * visible texts, and saves a PNG of it to target/first-screen.png.
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.host;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrovio.slimduet.activity.SplashActivity;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.setUp(true);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity[] screen = new Activity[1];
		Phone.waitFor(() -> {
			try {
				screen[0] = Phone.next();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			return screen[0] != null;
		}, 30000);
		assertNotNull("the app reached no screen", screen[0]);
		Phone.waitFor(() -> false, 1000);
		View root = screen[0].getWindow().getDecorView();
		System.out.println("First screen: " + screen[0].getClass().getName());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/first-screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  text: " + ((TextView) view).getText());
		if (view instanceof android.webkit.WebView)
			System.out.println("  page: " + ((android.webkit.WebView) view).getUrl());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}
}

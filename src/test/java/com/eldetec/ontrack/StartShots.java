/*
 * Walks the app's start as a user would. Each pass of the loop builds the activity that the
 * previous one started, saves its screen, then pops the next started intent, until the home screen
 * is reached or nothing more is started. The e-mail prompt is the only screen that takes input. It
 * is filled in and submitted, and the main looper is pumped until it finishes, so its next intent
 * exists.
 */
package com.eldetec.ontrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.eldetec.ontrack.standin.WebServiceStandIn;
import com.eldetec.ontrack.v40.home.HomeActivity;
import com.eldetec.ontrack.v40.promptemail.PromptEmailActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Dtest=StartShots): starts the web-service stand-in,
 * launches the manifest's launcher activity, follows the activities it starts to the home screen
 * (entering an address at the e-mail prompt) and saves a PNG of each screen under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartShots {
	@Test
	public void start() throws Exception {
		WebServiceStandIn standIn = WebServiceStandIn.start();
		File dir = new File("target/start");
		dir.mkdirs();
		// Null if the manifest declares no launcher activity; the loop then never runs and the
		// final assertion fails.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// n numbers the files in visiting order, so the shots sort as the screens were reached.
		for (int n = 1; intent != null; n++) {
			Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			if (a instanceof PromptEmailActivity && !a.isFinishing()) {
				((EditText) a.findViewById(R.id.edtEmail)).setText("user@example.com");
				((CheckBox) a.findViewById(R.id.v40_email_prompt_i_accept_checkbox)).setChecked(true);
			}
			shot(a, new File(dir, n + "-" + a.getClass().getSimpleName() + ".png"));
			// Leaving by break keeps intent non-null, which the assertion after the loop reads as
			// success. The only other way out is an activity that starts nothing.
			if (a instanceof HomeActivity) {
				break;
			}
			if (a instanceof PromptEmailActivity && !a.isFinishing()) {
				a.findViewById(R.id.v40_email_prompt_submit_btn).performClick();
				// At most 1000 rounds of 10 ms, about ten seconds, for the service's answer to be
				// posted and run on the main looper.
				for (int i = 0; i < 1000 && !a.isFinishing(); i++) {
					Thread.sleep(10);
					shadowOf(Looper.getMainLooper()).idle();
				}
			}
			intent = shadowOf(a).getNextStartedActivity();
		}
		standIn.stop();
		assertTrue("the start did not reach the home screen", intent != null);
	}

	private static void shot(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		// Relies on setup() having laid the window out; NATIVE graphics and the 360x640 dp
		// qualifier give the decor view real pixel sizes.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("saved " + file);
	}
}

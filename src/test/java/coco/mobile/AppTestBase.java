package coco.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import coco.stubs.Stubs;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** starts the stand-ins and LaunchPad as the host does */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	Stubs stubs;

	@Before
	public void startStubs() throws Exception {
		stubs = Stubs.start();
		ReflectionHelpers.setStaticField(LocalStoreDb.class, "instance", null);
		PeerDiscovery.latestVersion = null;
	}

	@After
	public void closeStore() {
		if (LocalStoreDb.peekInstance() != null)
			LocalStoreDb.peekInstance().close();
	}

	static LaunchPad launch() {
		return Robolectric.buildActivity(LaunchPad.class).setup().get();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper until the condition holds, for up to 40 s */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		return condition.getAsBoolean();
	}
}

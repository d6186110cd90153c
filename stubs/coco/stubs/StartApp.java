package coco.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import coco.mobile.LaunchPad;
import coco.mobile.R;
import coco.mobile.VpnClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would: LaunchPad in Robolectric, with the
 * stand-in servers running, and prints what the screen shows
 * (the README's start command runs it)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Stubs.start();
		ActivityController<LaunchPad> app = Robolectric.buildActivity(LaunchPad.class).setup();
		LaunchPad pad = app.get();
		System.out.println("== LaunchPad");
		print(pad.getWindow().getDecorView().findViewById(R.id.main), "");
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("== dialog: " + shadowOf(warning).getMessage());
		System.out.println("   [" + warning.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
				+ warning.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "]");
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the user lets the app set up a VPN
		Intent consent = shadowOf(pad).getNextStartedActivityForResult().intent;
		shadowOf(pad).receiveResult(consent, Activity.RESULT_OK, null);

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println("== service started: " + started.getComponent().getClassName());
		ServiceController<VpnClient> vpn = Robolectric.buildService(VpnClient.class, started).create().startCommand(0, 1);
		WebView web = pad.findViewById(R.id.webview);
		for (int i = 0; i < 300 && shadowOf(web).getLastLoadedUrl() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("== web view loads: " + shadowOf(web).getLastLoadedUrl());
		vpn.destroy();
	}

	private static void print(View v, String indent) {
		String id = v.getId() == View.NO_ID ? "" : "#" + v.getResources().getResourceEntryName(v.getId());
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup && !(v instanceof WebView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}

/*
 * Drives the LaunchPad screen under Robolectric through its startup warning and VPN consent, the
 * browser controls, the history and bookmark popups, the promo and help dialogs, downloads,
 * fullscreen video and SMS. Each test gets a screen from launch() and calls its handlers directly
 * with null views, as the buttons would. It then checks the results through shadows of the web
 * view, dialogs, toasts and started activities. pageLoaded reproduces a finished page load, and
 * clickItem reproduces a tap on the first list row followed by a dialog button.
 */
package coco.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class LaunchPadTest extends AppTestBase {

	static final String PORTAL = "http://m.portal.example/index.html";

	@Test
	public void startShowsTheMainScreenAndTheWarningThenAsksForTheVpn() {
		LaunchPad pad = launch();
		assertTrue(pad.findViewById(R.id.urlText) instanceof EditText);
		assertNotNull(pad.findViewById(R.id.webview));
		assertNotNull(pad.findViewById(R.id.buttonTool));
		AlertDialog warning = dialog();
		assertEquals(pad.getString(R.string.vpnstartwarning), message(warning));
		// The positive button starts an activity for a result. Returning RESULT_OK for that intent
		// must start VpnClient as a service.
		click(warning, AlertDialog.BUTTON_POSITIVE);
		Intent consent = shadowOf(pad).getNextStartedActivityForResult().intent;
		shadowOf(pad).receiveResult(consent, LaunchPad.RESULT_OK, null);
		assertEquals(VpnClient.class.getName(), shadowOf(pad).getNextStartedService().getComponent().getClassName());
		// "Continue" keeps the warning for the next start
		launch();
		// assertNotSame shows that the second launch raised a new dialog instance with the same
		// text.
		assertNotSame(warning, dialog());
		assertEquals(pad.getString(R.string.vpnstartwarning), message(dialog()));
	}

	@Test
	public void dontShowAgainClearsHistoryStartsTheVpnAndSkipsTheWarningNextTime() {
		LaunchPad pad = launch();
		pad.historyStore.saveHistory("portal", PORTAL);
		AlertDialog warning = dialog();
		// The neutral button clears the stored history and still asks for VPN consent.
		click(warning, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(pad.historyStore.getHistory().isEmpty());
		assertNotNull(shadowOf(pad).getNextStartedActivityForResult());
		LaunchPad next = launch();
		// The earlier warning is still the latest dialog, so the second launch raised none.
		assertSame(warning, dialog());
		assertNotNull(shadowOf(next).getNextStartedActivityForResult());
	}

	@Test
	public void browseLoadsUrlsSearchesTextAndMovesAround() {
		LaunchPad pad = launch();
		ShadowWebView web = shadowOf(pad.webView);
		pad.urlEdit.setText("m.homepage.example/index.html");
		pad.sendQuery(null);
		assertEquals("http://m.homepage.example/index.html", web.getLastLoadedUrl());
		pad.urlEdit.setText("coco phones");
		// Text containing a space is sent as a search, with the words joined by + to form the q
		// parameter. The keyboard's Go action submits the same way the button does.
		pad.onEditorAction(pad.urlEdit, EditorInfo.IME_ACTION_GO, null);
		assertEquals("http://www.google.com/search?q=coco+phones&ud=1", web.getLastLoadedUrl());
		pad.homeWJ(null);
		assertEquals("http://m.homepage.example/index.html", web.getLastLoadedUrl());
		// backQuery only goes back when the view reports history, so canGoBack is set first.
		web.setCanGoBack(true);
		pad.backQuery(null);
		assertEquals(1, web.getGoBackInvocations());
		pad.refresh(null);
		assertEquals(1, web.getReloadInvocations());
		// cancelQuery, sizeUp and sizeDown are run only to show that they complete without error.
		pad.cancelQuery(null);
		pad.sizeUp(null);
		pad.sizeDown(null);
		// outside VPN mode that domain is not loaded
		pad.vpnMode = false;
		// The last loaded URL stays the home page. shouldOverrideUrlLoading returns true, so the
		// web view does not load that URL itself either.
		pad.loadPage(pad.webView, "http://www.soundofhope.org/");
		assertEquals("http://m.homepage.example/index.html", web.getLastLoadedUrl());
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(pad.webView, "http://www.soundofhope.org/"));
	}

	/**
	 * A progress of 100 on the chrome client marks the load as finished, and that is what puts the
	 * page into history in the test below.
	 */
	private static void pageLoaded(LaunchPad pad, String url) {
		pad.webView.loadUrl(url);
		shadowOf(pad.webView).getWebChromeClient().onProgressChanged(pad.webView, 100);
	}

	private static ListView list(PopupWindow popup, int id) {
		return (ListView) popup.getContentView().findViewById(id);
	}

	private static void clickItem(ListView list, int button) {
		// Only row 0 is clicked. The click opens a dialog, and the button pressed there decides
		// the action.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		click(dialog(), button);
	}

	@Test
	public void historyIsRecordedListedOpenedDeletedAndCleared() {
		LaunchPad pad = launch();
		pageLoaded(pad, PORTAL);
		pad.popHistory(null);
		ListView list = list(pad.historyPopup, R.id.historylist);
		assertEquals(PORTAL, ((UrlEntry) list.getAdapter().getItem(0)).getUrl());
		// Loading about:blank first means the later check can only pass if the history row
		// reloaded PORTAL.
		pad.webView.loadUrl("about:blank");
		clickItem(list, AlertDialog.BUTTON_POSITIVE);
		assertEquals(PORTAL, shadowOf(pad.webView).getLastLoadedUrl());

		pad.popHistory(null);
		list = list(pad.historyPopup, R.id.historylist);
		// The neutral button deletes the entry from both the shown list and the store.
		clickItem(list, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(pad.historyStore.getHistory().isEmpty());

		pageLoaded(pad, PORTAL);
		pad.popHistory(null);
		list = list(pad.historyPopup, R.id.historylist);
		// Clearing empties the list already on screen, not only the store.
		pad.clearAllHistory(null);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(pad.historyStore.getHistory().isEmpty());
		pad.exitHistory(null);
		// Closing the popup drops the adapter.
		assertNull(pad.historyAdapter);
	}

	@Test
	public void bookmarksAreAddedListedOpenedDeletedAndCleared() {
		LaunchPad pad = launch();
		pageLoaded(pad, PORTAL);
		// popAddBookmark followed by updateBookmark saves the current page, and mgrBookmark opens
		// the list.
		pad.popAddBookmark(null);
		pad.updateBookmark(null);
		pad.mgrBookmark(null);
		ListView list = list(pad.bookmarkPopup, R.id.bookmarklist);
		assertEquals(PORTAL, ((UrlEntry) list.getAdapter().getItem(0)).getUrl());
		pad.webView.loadUrl("about:blank");
		clickItem(list, AlertDialog.BUTTON_POSITIVE);
		assertEquals(PORTAL, shadowOf(pad.webView).getLastLoadedUrl());

		pad.mgrBookmark(null);
		list = list(pad.bookmarkPopup, R.id.bookmarklist);
		clickItem(list, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(pad.historyStore.getBookmarks().isEmpty());

		// A bookmark is put straight into the store so the clear-all path has something to remove.
		pad.historyStore.updateBookmark("home", "http://m.homepage.example/index.html");
		pad.mgrBookmark(null);
		list = list(pad.bookmarkPopup, R.id.bookmarklist);
		pad.clearAllBookmark(null);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(pad.historyStore.getBookmarks().isEmpty());
		pad.exitBookmark(null);
		assertNull(pad.bookmarkAdapter);
	}

	@Test
	public void promoLinksHelpAndTheirDialogs() {
		LaunchPad pad = launch();
		pad.popGetPromoLink(null);
		// With no stored promo link the dialog says so. Once a link is stored, the dialog shows it
		// directly after the promo statement.
		assertEquals(pad.getString(R.string.nopromolink), message(dialog()));
		pad.historyStore.insertLink("http://coco.example/get", LocalStoreDb.LINKTYPE_PROMO_LINK);
		pad.popGetPromoLink(null);
		assertEquals(pad.getString(R.string.promostatement) + "http://coco.example/get", message(dialog()));
		pad.help(null);
		assertEquals(pad.getString(R.string.description), message(dialog()));
	}

	@Test
	public void downloadsAreSavedAndMediaIsPlayed() throws Exception {
		LaunchPad pad = launch();
		shadowOf(pad.webView).getDownloadListener().onDownloadStart(
				"http://portal.example/download/notes.txt", "", "", "text/plain", 0);
		// Saving finishes after onDownloadStart returns, so the toast is waited for rather than
		// checked at once.
		assertTrue(waitFor(() -> pad.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast())));
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		// The file is named after the URL's last path segment and holds the body served for that
		// URL.
		assertEquals("file /download/notes.txt from portal.example", new String(Files.readAllBytes(saved.toPath())));

		shadowOf(pad.webView).getDownloadListener().onDownloadStart(
				"http://portal.example/missing.txt", "", "", "text/plain", 0);
		// A URL whose download fails gives the download error toast.
		assertTrue(waitFor(() -> pad.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast())));

		// a file stands where the download folder should be
		NetUtil.deleteRecursively(saved.getParentFile());
		// Saving then fails with the save error toast. The blocking file is removed afterwards.
		Files.write(saved.getParentFile().toPath(), new byte[0]);
		shadowOf(pad.webView).getDownloadListener().onDownloadStart(
				"http://portal.example/download/notes.txt", "", "", "text/plain", 0);
		assertTrue(waitFor(() -> pad.getString(R.string.download_save_error).equals(ShadowToast.getTextOfLatestToast())));
		saved.getParentFile().delete();

		// Media is not saved. Instead an activity is started to play the URL, typed audio/mp3
		// although the page gave audio/mpeg.
		shadowOf(pad.webView).getDownloadListener().onDownloadStart(
				"http://m.portal.example/media/song.mp3", "", "", "audio/mpeg", 0);
		assertTrue(waitFor(() -> shadowOf(pad).peekNextStartedActivity() != null));
		Intent play = shadowOf(pad).getNextStartedActivity();
		assertEquals(Uri.parse("http://m.portal.example/media/song.mp3"), play.getData());
		assertEquals("audio/mp3", play.getType());
	}

	@Test
	public void fullscreenVideoPlaysThroughTheMediaRelayAndBackEndsIt() {
		LaunchPad pad = launch();
		FullscreenVideoController chrome = (FullscreenVideoController) shadowOf(pad.webView).getWebChromeClient();
		FrameLayout container = new FrameLayout(pad);
		VideoView video = new VideoView(pad);
		container.addView(video);
		video.setFocusable(true);
		video.requestFocus();
		// The video's URI is set by reflection so the controller has a URL to relay.
		ReflectionHelpers.setField(video, "mUri", Uri.parse("http://m.portal.example/media/clip.mp3"));
		boolean[] hidden = { false };
		chrome.onShowCustomView(container, () -> hidden[0] = true);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals("http://127.0.0.1:19092/http://m.portal.example/media/clip.mp3", shadow.getVideoPath());
		assertSame(container, ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0));

		// sound alone starts a second after it is ready
		shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
		// Idling the main looper for one second runs the delayed start.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

		// Back on the video calls the hide callback and shows the main layout again.
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hidden[0]);
		assertEquals(View.VISIBLE, pad.findViewById(R.id.main).getVisibility());
	}

	@Test
	public void smsSendsTheTypedTextToTheTypedNumber() {
		LaunchPad pad = launch();
		pad.popSendSMS(null);
		View sms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		EditText text = sms.findViewById(R.id.editTextSMS);
		EditText number = sms.findViewById(R.id.editTextPhoneNoSMS);
		assertEquals("Please download the android software by clicking the link", text.getText().toString());
		text.setText("get coco");
		// With no number typed, nothing is sent.
		pad.sendSMS(null);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		number.setText("5551234");
		pad.sendSMS(null);
		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("get coco", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}

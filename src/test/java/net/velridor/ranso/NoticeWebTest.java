/*
 * Robolectric tests that open screens from the app's menu and check what they show. They cover a
 * notices list with its detail screen, and a web page screen whose load failure, retry and abort
 * are driven by hand. Each test starts from the activity that home() returns with its header menu
 * already clicked. A screen opened by a click is reached with StartApp.next on the activity that
 * was clicked and then set up, so the click must come before the next call.
 */
package net.velridor.ranso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.velridor.ranso.activities.View0020;
import net.velridor.ranso.activities.View0045;
import net.velridor.ranso.activities.View0046;
import net.velridor.ranso.activities.WebView;
import net.velridor.ranso.host.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NoticeWebTest {
	@Before
	public void setUp() throws Exception {
		StartApp.host();
	}

	/**
	 * Reuses MenuPasscodeTest.home() and then clicks the header menu button, so callers can click
	 * a menu item on the returned activity straight away.
	 */
	private static View0020 home() throws Exception {
		View0020 home = MenuPasscodeTest.home();
		home.findViewById(R.id.buttonHeaderMenu).performClick();
		return home;
	}

	/**
	 * Assumes the id names a TextView under root; a missing view fails with a NullPointerException
	 * and another view type with a ClassCastException.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Job 12: the menu's notices list the ones home loaded; a row opens its detail, whose image is fetched. */
	@Test
	public void notices() throws Exception {
		View0020 home = home();
		home.findViewById(R.id.layoutMenuInformation).performClick();
		View0045 list = StartApp.<View0045>next(home).setup().get();
		ListView rows = list.findViewById(R.id.listviewInformation);
		// Exactly two rows are expected. Row 0 has an image and row 1 has none, and the rest of
		// the test relies on both.
		assertEquals(2, rows.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row, so the texts read below belong
		// to position 0.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("アプリをご利用いただきありがとうございます", text(row, R.id.textviewInformationTitleView0045_01));
		assertEquals("2025-06-01", text(row, R.id.textviewInformationDateView0045_01));

		rows.performItemClick(row, 0, 0);
		View0046 detail = StartApp.<View0046>next(list).setup().get();
		assertEquals("アプリをご利用いただきありがとうございます", text(detail.getWindow().getDecorView(), R.id.textviewInformationTitleView0046));
		assertTrue(text(detail.getWindow().getDecorView(), R.id.textviewInformationTextView0046).startsWith("毎日のエクササイズ"));
		ImageView image = detail.findViewById(R.id.imageInformationImage);
		// The image arrives after the screen is set up, so the test polls until a drawable is set
		// instead of asserting at once.
		StartApp.await(() -> image.getDrawable() != null);

		// The second row is clicked on the same list, and next(list) is expected to give the
		// detail screen this click opened.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
		View0046 plain = StartApp.<View0046>next(list).setup().get();
		assertEquals(View.GONE, plain.findViewById(R.id.imageInformationImage).getVisibility());
	}

	/** Job 16: a menu page loads its URL under its title; a load error shows the error page, retry reloads, abort leaves. */
	@Test
	public void webPage() throws Exception {
		View0020 home = home();
		home.findViewById(R.id.layoutMenuTerms).performClick();
		WebView screen = StartApp.<WebView>next(home).setup().get();
		android.webkit.WebView web = screen.findViewById(R.id.webView);
		ShadowWebView shadow = Shadows.shadowOf(web);
		assertEquals("利用規約", text(screen.getWindow().getDecorView(), R.id.textviewHeaderTitle));
		// The terms URL is checked as the first load, then used as the failing URL and as the
		// reload target.
		String url = "http://app.example/terms.html";
		assertEquals(url, shadow.getLastLoadedUrl());

		// Calls the client's error callback directly with code -2 and the page URL, because
		// Robolectric's web view makes no real network load.
		shadow.getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("通信エラーが発生しました。", Shadows.shadowOf(dialog).getMessage().toString());
		// One error callback must both show the dialog and load the bundled error page into the
		// same web view.
		assertEquals("file:///android_asset/internet_connection_error.html", shadow.getLastLoadedUrl());
		// Opening the asset shows that the error page exists in the app's assets; open throws if
		// it does not.
		screen.getAssets().open("internet_connection_error.html").close();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so the reload has happened before
		// the URL is checked again.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, shadow.getLastLoadedUrl());

		shadow.getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
		// A second failure shows a new dialog, and its negative button must finish the screen
		// rather than reload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}

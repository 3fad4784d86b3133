/*
 * Robolectric tests of the exercise program list and the add-program shop. They cover which rows
 * are free or paid, how the phase arrows wrap, and how a purchase through the BillingService that
 * StartApp.host() returns unlocks an item and is recorded. Screens are reached by clicking a
 * button and taking StartApp.next from the clicking activity. loaded() then waits until the
 * program list has an adapter, because that list fills in asynchronously. The billing object is
 * kept for the whole test, and allow must be called for a SKU before the buy click for the
 * purchase to go through.
 */
package net.velridor.ranso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.velridor.ranso.activities.View0030;
import net.velridor.ranso.activities.View0031;
import net.velridor.ranso.activities.View0050;
import net.velridor.ranso.host.BillingService;
import net.velridor.ranso.host.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
	/**
	 * SKU of the paid row 1 in the program list. It is also the settings key a purchase stores
	 * and, with dots turned into underscores, the tag name looked up in logpush.db.
	 */
	private static final String SHOKYU_A = "net.finessed.ranso.program.shokyu.a";
	private BillingService billing;

	@Before
	public void setUp() throws Exception {
		billing = StartApp.host();
	}

	/** Job 5: today's phase list; a free item opens View0050, a paid one the purchase prompt, whose OK opens View0031. */
	@Test
	public void programList() throws Exception {
		View0030 list = open(StartApp.home(), R.id.buttonFooterExercise);
		assertEquals("リセット期", title(list));
		// The row counts are fixed for the phase shown first: five program rows and three onayami
		// rows.
		assertEquals(5, ((ListView) list.findViewById(R.id.listviewProgram)).getCount());
		assertEquals(3, ((ListView) list.findViewById(R.id.listviewOnayami)).getCount());
		click(list, R.id.listviewProgram, 0);
		Intent video = shadowOf(list).getNextStartedActivity();
		assertEquals(View0050.class.getName(), video.getComponent().getClassName());
		// The started intent carries the item as JSON in the "json" extra; only the first item's
		// name is checked inside it.
		assertTrue(video.getStringExtra("json").contains("骨盤ゆるめストレッチ"));
		// shop() taps the paid row and accepts the prompt, so this checks that the prompt's OK
		// leads to View0031.
		assertEquals("プログラム追加", title(shop(list)));
	}

	/** Prev from reset (1) wraps to unbalance (4), and next from there back to reset. */
	@Test
	public void prevNextTypeWrapsAround() throws Exception {
		View0030 unbalance = open(open(StartApp.home(), R.id.buttonFooterExercise), R.id.buttonPrevType);
		assertEquals("アンバランス期", title(unbalance));
		assertEquals("リセット期", title(open(unbalance, R.id.buttonNextType)));
	}

	/** Job 7: View0031 from the footer shows store prices; an allowed purchase from a pack's popup is stored and tagged. */
	@Test
	public void addProgramPurchase() throws Exception {
		View0031 shop = open(StartApp.home(), R.id.buttonFooterAddProgram);
		ListView onayami = shop.findViewById(R.id.listviewOnayami);
		TextView price = onayami.getAdapter().getView(0, null, onayami).findViewById(R.id.texviewPriceView0031_01);
		assertEquals("¥240", price.getText().toString());
		Dialog popup = popup(shop);
		assertEquals("¥480", ((TextView) popup.findViewById(R.id.textviewPrice)).getText().toString());
		// Without this call the buy click does not complete a purchase, as
		// unpaidAnswerVersusAllowedPurchase shows.
		billing.allow(SHOKYU_A);
		popup.findViewById(R.id.buttonBuy).performClick();
		billing.finishPurchase(shop);
		// A completed purchase stores the string "1" as the setting under the SKU.
		assertEquals("1", shop.readStringSetting(SHOKYU_A));
		// The tag row is written in the background, so the test polls tagged() with the name
		// net_finessed_ranso_program_shokyu_a.
		StartApp.await(() -> tagged(SHOKYU_A.replace(".", "_")));
	}

	/** The store answers unpaid by default: the item stays locked; after an allowed purchase it opens View0050. */
	@Test
	public void unpaidAnswerVersusAllowedPurchase() throws Exception {
		View0030 list = open(StartApp.home(), R.id.buttonFooterExercise);
		View0031 shop = shop(list);
		popup(shop).findViewById(R.id.buttonBuy).performClick();
		// A null intent sender request means no store purchase flow was started for the unpaid
		// answer.
		assertNull(shadowOf(shop).getLastIntentSenderRequest());
		assertNull(shop.readStringSetting(SHOKYU_A));
		// A second shop screen is opened through the prompt for the allowed attempt.
		shop = shop(list);
		billing.allow(SHOKYU_A);
		popup(shop).findViewById(R.id.buttonBuy).performClick();
		billing.finishPurchase(shop);
		// Row 1 is the same paid item. After the purchase it must start View0050 instead of
		// showing the prompt.
		click(list, R.id.listviewProgram, 1);
		assertEquals(View0050.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	private static <T extends Activity> T open(Activity from, int button) {
		from.findViewById(button).performClick();
		return loaded(StartApp.next(from));
	}

	/**
	 * setup() drives the activity through create, start and resume. Every screen opened this way
	 * must contain R.id.listviewProgram, or the cast or the adapter call fails inside the wait.
	 */
	private static <T extends Activity> T loaded(ActivityController<T> controller) {
		T screen = controller.setup().get();
		StartApp.await(() -> ((ListView) screen.findViewById(R.id.listviewProgram)).getAdapter() != null);
		return screen;
	}

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.textviewHeaderTitle)).getText().toString();
	}

	private static void click(Activity screen, int list, int position) {
		// Clicks by position through the shadow, which needs the list's adapter to be set already;
		// loaded() makes sure of that.
		shadowOf((ListView) screen.findViewById(list)).performItemClick(position);
	}

	/** Taps the paid item 02 (shokyu.a), checks that the purchase prompt is up, and answers OK. */
	private static View0031 shop(View0030 list) {
		click(list, R.id.listviewProgram, 1);
		// getLatestAlertDialog gives the newest alert, so the purchase prompt must be the last
		// alert shown at this point.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the OK click posted, so the shop activity has been started before
		// next(list) looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return loaded(StartApp.next(list));
	}

	/**
	 * Taps the shop's first program row and returns the newest dialog, which the callers expect to
	 * be that pack's purchase popup.
	 */
	private static Dialog popup(View0031 shop) {
		click(shop, R.id.listviewProgram, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static boolean tagged(String name) {
		// A missing database file means nothing has been written yet; returning false keeps the
		// caller's await polling instead of throwing.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("logpush.db");
		if (!file.exists()) {
			return false;
		}
		// The database is opened read-only on each poll and closed by try-with-resources. The
		// count is of tags rows whose name equals the argument.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			return DatabaseUtils.queryNumEntries(db, "tags", "name = ?", new String[] { name }) > 0;
		}
	}
}

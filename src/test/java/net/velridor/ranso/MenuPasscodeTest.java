/*
 * Robolectric tests of the side menu, the footer and the passcode screens reached from home
 * (View0020). enter presses digit keys through KEYS, then advances the main looper 300 ms, and
 * started pops the next started intent. Because the passcode tests run View0023 and home side by
 * side, they pass its result back to home by hand with receiveResult and then check the menu
 * toggle. password reads the stored code straight from the settings.
 */
package net.velridor.ranso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;

import net.velridor.ranso.activities.View0020;
import net.velridor.ranso.activities.View0022;
import net.velridor.ranso.activities.View0023;
import net.velridor.ranso.activities.View0030;
import net.velridor.ranso.activities.View0031;
import net.velridor.ranso.activities.View0040;
import net.velridor.ranso.activities.View0041;
import net.velridor.ranso.activities.View0042;
import net.velridor.ranso.activities.View0043;
import net.velridor.ranso.activities.View0045;
import net.velridor.ranso.activities.WebView;
import net.velridor.ranso.classes.ScreenInstance;
import net.velridor.ranso.host.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuPasscodeTest {
	/**
	 * Key ids indexed by digit, so KEYS[7] is button07.
	 */
	private static final int[] KEYS = { R.id.button00, R.id.button01, R.id.button02, R.id.button03, R.id.button04,
			R.id.button05, R.id.button06, R.id.button07, R.id.button08, R.id.button09 };

	@Before
	public void setUp() throws Exception {
		StartApp.host();
	}

	static View0020 home() throws Exception {
		View0020 home = StartApp.home();
		// Clears starts made while opening home, so started sees only what the test triggers.
		Shadows.shadowOf(home).clearNextStartedActivities();
		return home;
	}

	private static void enter(Activity keypad, String code) {
		for (char c : code.toCharArray()) {
			// c − '0' turns a digit character into its index; a non-digit would fall outside the
			// array.
			keypad.findViewById(KEYS[c - '0']).performClick();
		}
		// 300 ms of main-looper time lets delayed work after the last digit run.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private static Intent started(Activity from) {
		// Null when nothing was started.
		return Shadows.shadowOf(from).getNextStartedActivity();
	}

	private static String password(View0020 home) {
		// Null once the code is removed.
		return home.readStringSetting("SETTING_KEY_PASSWORD");
	}

	/** Job 13: the header button opens the menu; each row opens its screen and closes it; version and toggle. */
	@Test
	public void sideMenu() throws Exception {
		View0020 home = home();
		// With the menu closed, the top row starts nothing.
		home.findViewById(R.id.layoutMenuTop).performClick();
		assertNull(started(home));
		assertEquals("バージョン：1.0.0", ((TextView) home.findViewById(R.id.textviewVersion)).getText().toString());
		assertFalse(((ToggleButton) home.findViewById(R.id.buttonMenuPassword)).isChecked());
		// Each row holds a row id, the screen expected and the expected url extra (null when
		// none).
		Object[][] rows = { { R.id.layoutMenuTop, View0020.class, null }, { R.id.layoutMenuMenstruation, View0040.class, null },
				{ R.id.layoutMenuCondition, View0041.class, null }, { R.id.layoutMenuCalendar, View0042.class, null },
				{ R.id.layoutMenuAboutApp, WebView.class, "http://app.example/appinfo.v2.html" },
				{ R.id.layoutMenuAddProgram, View0031.class, null }, { R.id.layoutMenuInformation, View0045.class, null },
				{ R.id.layoutMenuTaoZen, WebView.class, "http://app.example/taozen.html" },
				{ R.id.layoutMenuTerms, WebView.class, "http://app.example/terms.html" },
				{ R.id.layoutMenuPolicy, WebView.class, "http://app.example/privacy.html" } };
		for (Object[] row : rows) {
			// Opens the menu before each row so the row is shown.
			home.findViewById(R.id.buttonHeaderMenu).performClick();
			assertTrue(home.findViewById((Integer) row[0]).isShown());
			home.findViewById((Integer) row[0]).performClick();
			// Clicking a row hides the menu.
			assertFalse(home.findViewById((Integer) row[0]).isShown());
			Intent intent = started(home);
			assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
			assertEquals(row[2], intent.getStringExtra("url"));
		}
		// Clicked without opening the menu; with no code stored, it opens View0023 in set mode.
		home.findViewById(R.id.layoutMenuPassword).performClick();
		Intent intent = started(home);
		assertEquals(View0023.class.getName(), intent.getComponent().getClassName());
		assertEquals(View0023.MODE_SET_PASSWORD, intent.getIntExtra("mode", 0));
	}

	/** Job 15: the footer buttons open home, the exercise list of today's type (from the calendar too), the graph and add program. */
	@Test
	public void footer() throws Exception {
		View0020 home = home();
		int[] buttons = { R.id.buttonFooterHome, R.id.buttonFooterExercise, R.id.buttonFooterGraph, R.id.buttonFooterAddProgram };
		Class<?>[] screens = { View0020.class, View0030.class, View0043.class, View0031.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent intent = started(home);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Only the exercise list gets a type, 0; the others carry none and read the default
			// −1.
			assertEquals(screens[i] == View0030.class ? 0 : -1, intent.getIntExtra("type", -1));
		}
		// Footer navigation finishes home.
		assertTrue(home.isFinishing());
		// A fresh home, since this one is finishing.
		View0042 calendar = RecordsTest.menu(home(), R.id.layoutMenuCalendar);
		calendar.findViewById(R.id.buttonFooterExercise).performClick();
		assertEquals(View0030.class.getName(), started(calendar).getComponent().getClassName());
	}

	/** Job 14: set a code twice from the menu, the lock after the background asks for it (again on a return), then remove it. */
	@Test
	public void passcode() throws Exception {
		View0020 home = home();
		ToggleButton toggle = home.findViewById(R.id.buttonMenuPassword);
		home.findViewById(R.id.buttonHeaderMenu).performClick();
		home.findViewById(R.id.layoutMenuPassword).performClick();
		ActivityController<View0023> set = StartApp.next(home);
		// A first entry, then the confirming second entry.
		enter(set.setup().get(), "1234");
		enter(set.get(), "1234");
		assertEquals("パスワードを設定しました。", ShadowToast.getTextOfLatestToast());
		assertTrue(set.get().isFinishing());
		assertEquals("1234", password(home));
		// Hands View0023's result to home by hand, which turns the toggle on.
		Shadows.shadowOf(home).receiveResult(set.getIntent(), Shadows.shadowOf(set.get()).getResultCode(), null);
		assertTrue(toggle.isChecked());

		RansoApplication app = (RansoApplication) home.getApplication();
		// Pausing home marks the app as in the background.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
		StartApp.await(() -> app.wasInBackground);
		// Resuming after that opens the lock screen View0022.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
		View0022 lock = StartApp.<View0022>next(home).setup().get();
		lock.findViewById(R.id.buttonInputPassword).performClick();
		View0023 check = StartApp.<View0023>next(lock).setup().get();
		enter(check, "1234");
		assertEquals(View0020.class.getName(), started(check).getComponent().getClassName());
		// A second entry on the same check screen starts home again.
		enter(check, "1234");
		assertEquals(View0020.class.getName(), started(check).getComponent().getClassName());

		// With a code stored, the same row opens remove mode.
		home.findViewById(R.id.layoutMenuPassword).performClick();
		ActivityController<View0023> remove = StartApp.next(home);
		assertEquals(View0023.MODE_REMOVE_PASSWORD, remove.getIntent().getIntExtra("mode", 0));
		enter(remove.setup().get(), "1234");
		// Removal clears the stored code at once.
		assertNull(password(home));
		Shadows.shadowOf(home).receiveResult(remove.getIntent(), Shadows.shadowOf(remove.get()).getResultCode(), null);
		assertFalse(toggle.isChecked());
	}

	/** A second entry that differs restarts setting from the first entry, storing nothing. */
	@Test
	public void setMismatchRestarts() throws Exception {
		View0020 home = home();
		home.findViewById(R.id.layoutMenuPassword).performClick();
		View0023 set = StartApp.<View0023>next(home).setup().get();
		// A mismatch keeps the screen open and stores nothing.
		enter(set, "1234");
		enter(set, "5678");
		assertEquals("パスワードが一致しません。", ShadowToast.getTextOfLatestToast());
		assertNull(password(home));
		assertFalse(set.isFinishing());
		// The next entry counts as a new first entry, and the one after confirms it.
		enter(set, "5678");
		enter(set, "5678");
		assertEquals("5678", password(home));
	}

	/** A wrong code on check opens nothing and on remove keeps the code; the right one may follow. */
	@Test
	public void wrongCode() throws Exception {
		View0020 home = home();
		// Code stored directly, without going through the set flow.
		home.writeStringSetting("SETTING_KEY_PASSWORD", "1234");
		// The check screen is built straight from its intent.
		View0023 check = Robolectric.buildActivity(View0023.class, ScreenInstance.getView0023(View0023.MODE_CHECK_PASSWORD)).setup().get();
		enter(check, "4321");
		assertEquals("パスワードが一致しません。", ShadowToast.getTextOfLatestToast());
		// A wrong code starts nothing; the right one then starts home.
		assertNull(started(check));
		enter(check, "1234");
		assertEquals(View0020.class.getName(), started(check).getComponent().getClassName());

		home.findViewById(R.id.layoutMenuPassword).performClick();
		View0023 remove = StartApp.<View0023>next(home).setup().get();
		// A wrong code leaves the stored code in place and the screen open.
		enter(remove, "4321");
		assertEquals("1234", password(home));
		assertFalse(remove.isFinishing());
	}
}

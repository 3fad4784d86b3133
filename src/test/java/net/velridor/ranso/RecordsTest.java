/*
 * Robolectric tests of period records (View0040) and daily condition entry (View0041), each
 * starting from the home activity made in setUp. Small static helpers drive the UI. Dialogs are
 * opened by a click followed by idling the main looper, and dates are set through the
 * DatePickerDialog that a form button opens. Because saving and loading finish asynchronously,
 * checks wait with StartApp.await. The tests cover the list, summary and cycle texts after adds
 * and edits, validation messages, a condition saved and read back, and how the numeric boxes turn
 * typed digits into decimals.
 */
package net.velridor.ranso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.velridor.ranso.activities.View0040;
import net.velridor.ranso.activities.View0041;
import net.velridor.ranso.activities.View0043;
import net.velridor.ranso.host.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	private Activity home;

	@Before
	public void setUp() throws Exception {
		StartApp.host();
		home = StartApp.home();
	}

	/**
	 * Runs every task queued on the main looper, so dialogs shown from posted work are visible to
	 * ShadowDialog afterwards.
	 */
	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Turns an ISO date into the slashed form the screens show, so yyyy-mm-dd becomes yyyy/mm/dd.
	 */
	static String slashed(LocalDate day) {
		return day.toString().replace('-', '/');
	}

	/**
	 * Both clicks go to the same activity, so the menu item must be findable on it once the header
	 * menu is open.
	 */
	static <T extends Activity> T menu(Activity from, int item) {
		from.findViewById(R.id.buttonHeaderMenu).performClick();
		from.findViewById(item).performClick();
		return StartApp.<T>next(from).setup().get();
	}

	/** Opens View0040 from the menu and waits for its list. */
	static View0040 records(Activity from) {
		View0040 screen = menu(from, R.id.layoutMenuMenstruation);
		// The list gets its adapter only after loading, so a caller that reads rows straight after
		// setup would see a null adapter.
		StartApp.await(() -> ((ListView) screen.findViewById(R.id.listviewMenstruation)).getAdapter() != null);
		return screen;
	}

	/**
	 * Returns whichever dialog was shown last, so the click must show a new dialog.
	 */
	static Dialog form(View opener) {
		opener.performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	static void pick(Dialog form, int button, LocalDate day) {
		form.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based while LocalDate's run from 1 to 12, so March is passed
		// as 2.
		picker.getDatePicker().updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		// The positive button applies the picked date to the form, and idle runs whatever that
		// click posted.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void add(View0040 screen, LocalDate from, LocalDate to) {
		Dialog form = form(screen.findViewById(R.id.buttonMenstruation));
		pick(form, R.id.buttonCalendarFrom, from);
		pick(form, R.id.buttonCalendarTo, to);
		form.findViewById(R.id.buttonRegister).performClick();
		// The form closes only on a successful save (recordValidation shows it stays open on an
		// error), so this wait is also the check that the add worked.
		StartApp.await(() -> !form.isShowing());
	}

	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** Whether a wait dialog is on screen. */
	static boolean waiting() {
		// Only a ProgressDialog that is both the newest dialog and still showing counts; an older
		// progress dialog behind another dialog does not.
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest instanceof ProgressDialog && latest.isShowing();
	}

	static String alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Gives an empty string when no alert has been shown, so an await comparing messages keeps
		// polling instead of throwing.
		return alert == null ? "" : String.valueOf(Shadows.shadowOf(alert).getMessage());
	}

	/** Opens View0041 with the given screen's button and waits until it has loaded. */
	static View0041 condition(Activity from, int button) {
		from.findViewById(button).performClick();
		View0041 screen = StartApp.<View0041>next(from).setup().get();
		// The wait dialog is captured just after setup, and the helper returns only once it is
		// dismissed, that is after the screen's data has loaded.
		Dialog wait = ShadowDialog.getLatestDialog();
		StartApp.await(() -> !wait.isShowing());
		return screen;
	}

	/** Taps a box, which focuses it (Robolectric's getCurrentFocus knows only what is set on its shadow), and enters text. */
	static void typeIn(Activity screen, int id, String text) {
		EditText box = screen.findViewById(id);
		box.requestFocus();
		Shadows.shadowOf(screen).setCurrentFocus(box);
		box.setText(text);
	}

	/** Types each key into the box ('<' deletes the last character) and returns what it shows after each. */
	static List<String> type(EditText box, String keys) {
		List<String> shown = new ArrayList<String>();
		for (char key : keys.toCharArray()) {
			Editable text = box.getText();
			if (key == '<') {
				// Deleting from an empty box would call delete(-1, 0), so a key string must never
				// delete more characters than it typed.
				text.delete(text.length() - 1, text.length());
			} else {
				text.append(key);
			}
			shown.add(box.getText().toString());
		}
		return shown;
	}

	/** Job 8: records added and edited in the dialog come back as summary and newest-first list with cycles. */
	@Test
	public void periodRecords() {
		View0040 screen = records(home);
		ListView list = screen.findViewById(R.id.listviewMenstruation);
		LocalDate today = LocalDate.now();
		// Two records 30 days apart: the newer runs from 30 to 26 days ago and the older from 60
		// to 56 days ago.
		add(screen, today.minusDays(30), today.minusDays(26));
		add(screen, today.minusDays(60), today.minusDays(56));
		// Rows appear only after the screen reloads, so the test waits for both rows before
		// reading them.
		StartApp.await(() -> list.getAdapter().getCount() == 2);
		assertEquals("前回", text(row(list, 0).findViewById(R.id.textviewCountView0040_01)));
		assertEquals(slashed(today.minusDays(30)), text(row(list, 0).findViewById(R.id.textviewFromDateView0040_01)));
		// The newest row has no newer record to measure from, so its cycle text is hidden. The
		// older row shows the 30-day gap between the two starts.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.textviewCycleView0040_01).getVisibility());
		assertEquals("前々回", text(row(list, 1).findViewById(R.id.textviewCountView0040_01)));
		assertEquals("(30)", text(row(list, 1).findViewById(R.id.textviewCycleView0040_01)));

		list.performItemClick(row(list, 0), 0, 0);
		idle();
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals(slashed(today.minusDays(26)), text(edit.findViewById(R.id.textboxDateToView0040_02)));
		pick(edit, R.id.buttonCalendarTo, today.minusDays(24));
		edit.findViewById(R.id.buttonRegister).performClick();
		StartApp.await(() -> !edit.isShowing());
		// After the edit the newest record runs from 30 to 24 days ago, 7 days counted inclusive,
		// and the older one is 5 days, so the mean is 6. Waiting on this text also shows the
		// reload has finished.
		StartApp.await(() -> text(screen.findViewById(R.id.textviewMenstruationDaysView0040)).equals("6"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(slashed(today.minusDays(24)), text(row(list, 0).findViewById(R.id.textviewToDateView0040_01)));
		assertEquals(slashed(today.minusDays(30)), text(screen.findViewById(R.id.textviewLastMenstruationView0040)));
		// The next period is the latest start plus the 30-day cycle: 30 days ago plus 30 is today.
		assertEquals(slashed(today), text(screen.findViewById(R.id.textviewNextMenstruationView0040)));
	}

	/** A new record with no end date, or one ending before it starts, shows the server's message (after a wait dialog) and keeps the dialog open. */
	@Test
	public void recordValidation() {
		View0040 screen = records(home);
		Dialog form = form(screen.findViewById(R.id.buttonMenstruation));
		// With no dates set, register must still show the wait dialog before the server's message
		// arrives.
		form.findViewById(R.id.buttonRegister).performClick();
		assertTrue(waiting());
		// This is the message BackendServer replies with when a date fails to parse, as an empty
		// end date does.
		StartApp.await(() -> alert().equals("日付を正しく入力してください。"));
		assertTrue(form.isShowing());

		// Only the end date is set, to yesterday, so this message needs the start date held by the
		// form to be later than yesterday.
		pick(form, R.id.buttonCalendarTo, LocalDate.now().minusDays(1));
		form.findViewById(R.id.buttonRegister).performClick();
		StartApp.await(() -> alert().equals("終了日は開始日以降の日付を入力してください。"));
		assertTrue(form.isShowing());
		// Neither failed attempt may have added a record.
		assertEquals(0, ((ListView) screen.findViewById(R.id.listviewMenstruation)).getAdapter().getCount());
	}

	/** Job 9: a condition registered for today (with a wait dialog) leads to the graph for today and is read back into the form. */
	@Test
	public void condition() {
		View0041 screen = condition(home, R.id.buttonCondition);
		// Feeling 03, memos 01 and 10, and the period button; each one must read back as checked.
		int[] chosen = {R.id.buttonFeeling03, R.id.buttonMemo01, R.id.buttonMemo10, R.id.buttonMenstruation};
		for (int id : chosen) {
			screen.findViewById(id).performClick();
		}
		// Digits are entered without a point and the box places it: 3652 reads back as 36.52, 523
		// as 52.3 and 251 as 25.1.
		typeIn(screen, R.id.textboxTemperature, "3652");
		typeIn(screen, R.id.textboxWeight, "523");
		typeIn(screen, R.id.textboxFat, "251");
		screen.findViewById(R.id.buttonRegister).performClick();
		assertTrue(waiting());
		// A successful save finishes the screen, and the started intent is then checked for
		// View0043.
		StartApp.await(() -> screen.isFinishing());
		Intent graph = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(View0043.class.getName(), graph.getComponent().getClassName());
		// The graph screen gets today's date in ISO form in the "date" extra.
		assertEquals(LocalDate.now().toString(), graph.getStringExtra("date"));

		View0041 again = condition(home, R.id.buttonCondition);
		for (int id : chosen) {
			assertTrue(((CompoundButton) again.findViewById(id)).isChecked());
		}
		assertFalse(((CompoundButton) again.findViewById(R.id.buttonFeeling01)).isChecked());
		assertFalse(((CompoundButton) again.findViewById(R.id.buttonMemo02)).isChecked());
		// With today saved as in period, the period button comes back disabled instead of just
		// checked.
		assertFalse(again.findViewById(R.id.buttonMenstruation).isEnabled());
		assertEquals("36.52", text(again.findViewById(R.id.textboxTemperature)));
		assertEquals("52.3", text(again.findViewById(R.id.textboxWeight)));
		assertEquals("25.1", text(again.findViewById(R.id.textboxFat)));
	}

	/** View0041's digit shift: temperature two places, weight one place capped at 5 characters after a leading 1 and 4 otherwise, fat one place uncapped; zero clears; a point in a comma locale too. */
	@Test
	public void conditionInputFormatting() {
		View0041 screen = condition(home, R.id.buttonCondition);
		// Each key shifts the digits through two decimal places: 3 gives 0.03 and 6 gives 0.36.
		// Deleting reverses the shift, and removing the last digit leaves an empty box rather than
		// 0.00.
		assertEquals(Arrays.asList("0.03", "0.36", "3.65", "36.52", "3.65", "0.36", "0.03", ""), type(screen.findViewById(R.id.textboxTemperature), "3652<<<<"));
		EditText weight = screen.findViewById(R.id.textboxWeight);
		// The fourth key, 1, is refused because 65.3 already has the 4 characters allowed when the
		// value does not start with 1.
		assertEquals(Arrays.asList("0.6", "6.5", "65.3", "65.3", "6.5", "0.6", ""), type(weight, "6531<<<"));
		// With a leading 1 the cap is 5 characters, so 102.5 takes the fourth digit and the fifth
		// key, 3, is refused.
		assertEquals(Arrays.asList("0.1", "1.0", "10.2", "102.5", "102.5"), type(weight, "10253"));
		// Fat has no cap, so the fourth digit makes 235.1 where weight would have stopped at 23.5.
		assertEquals(Arrays.asList("0.2", "2.3", "23.5", "235.1", "23.5", "2.3", "0.2", ""), type(screen.findViewById(R.id.textboxFat), "2351<<<<"));
		Locale locale = Locale.getDefault();
		// Germany's locale uses a comma as the decimal separator, yet the box must still show a
		// point. The old default is restored in finally so later tests are not affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(Arrays.asList("0.03", "0.36"), type(screen.findViewById(R.id.textboxTemperature), "36"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}

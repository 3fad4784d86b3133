/*
 * Robolectric tests of the calendar screen View0042 and the graph screen View0043, driven through
 * the app's buttons after StartApp starts the host and opens home. Small static helpers wait for
 * each screen to load and turn its cells, labels and drawing into strings or counts, so each test
 * can assert what the user would see. Records and typing go through RecordsTest, and every wait
 * goes through StartApp.await.
 */
package net.velridor.ranso;

import static java.time.temporal.ChronoUnit.DAYS;
import static net.velridor.ranso.RecordsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.LocalDate;

import net.velridor.ranso.activities.View0040;
import net.velridor.ranso.activities.View0041;
import net.velridor.ranso.activities.View0042;
import net.velridor.ranso.activities.View0043;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.ScreenInstance;
import net.velridor.ranso.host.StartApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CalendarGraphTest {
	/**
	 * Home screen opened fresh by setUp for each test; tests start their navigation from it.
	 */
	private Activity home;

	@Before
	public void setUp() throws Exception {
		StartApp.host();
		home = StartApp.home();
	}

	/**
	 * The month value is not zero-padded here, unlike in title.
	 */
	static String month(LocalDate day) {
		return day.getYear() + "年 " + day.getMonthValue() + "月";
	}

	/**
	 * Two-digit month and day. The weekday comes from the seven-character string at
	 * getDayOfWeek().getValue() % 7, so Sunday (7) takes index 0 and Monday (1) index 1.
	 */
	static String title(LocalDate day) {
		return String.format("%02d月 %02d日(%s)", day.getMonthValue(), day.getDayOfMonth(), "日月火水木金土".charAt(day.getDayOfWeek().getValue() % 7));
	}

	/** Waits until the grid shows the month of day (its second week lies wholly inside the month). */
	static GridView grid(View0042 screen, LocalDate day) {
		GridView grid = screen.findViewById(R.id.gridCalendar);
		// Only the Month is compared, not the year, so each wait must follow a single-month step,
		// as in calendar, or a month twelve months away would also match.
		StartApp.await(() -> grid.getAdapter() != null
				&& LocalDate.parse(((JSONObject) grid.getAdapter().getItem(7)).optString("date")).getMonth() == day.getMonth());
		return grid;
	}

	static int position(GridView grid, LocalDate day) {
		// Adapter index of a day, counted in days from the first cell's date. If the first cell is
		// 3 days before the 1st, the 15th is at 3 + 14 = 17.
		return (int) DAYS.between(LocalDate.parse(((JSONObject) grid.getAdapter().getItem(0)).optString("date")), day);
	}

	/** A cell's marks as seen: R (reset bar), D (delicate bar) or - (none), then * for the period star. */
	static String marks(GridView grid, LocalDate day) {
		View cell = grid.getAdapter().getView(position(grid, day), null, grid);
		View bar = cell.findViewById(R.id.lineType);
		// A hidden bar counts as colour 0, and a visible bar must have a ColorDrawable background
		// or the cast fails.
		int colour = bar.getVisibility() == View.VISIBLE ? ((ColorDrawable) bar.getBackground()).getColor() : 0;
		String mark = colour == grid.getContext().getColor(R.color.pink) ? "R" : colour == grid.getContext().getColor(R.color.blue) ? "D" : "-";
		return mark + (cell.findViewById(R.id.imageStar).getVisibility() == View.VISIBLE ? "*" : "");
	}

	/** Registers the condition screen and opens the graph it leads to, once loaded and scrolled. */
	static View0043 save(View0041 form) {
		// Registering finishes View0041, and only after that is the graph it started taken from
		// StartApp.next.
		form.findViewById(R.id.buttonRegister).performClick();
		StartApp.await(() -> form.isFinishing());
		View0043 graph = StartApp.<View0043>next(form).setup().get();
		// Loading counts as done once all 75 columns exist and the header title is filled.
		StartApp.await(() -> ((ViewGroup) graph.findViewById(R.id.layoutGraph)).getChildCount() == 75
				&& text(graph.findViewById(R.id.textviewHeaderTitle)).length() > 0);
		return graph;
	}

	static void scroll(View0043 graph, int column, int cellWidth) {
		// Scroll x is column × cellWidth − screen width + 94 × size rate. With width 10, column
		// 74, screen 500 and rate 1 that gives 740 − 500 + 94 = 334.
		graph.findViewById(R.id.scrollGraph).scrollTo((int) (column * cellWidth - Common.getScreenWidth() + 94 * Common.getSizeRate()), 0);
	}

	static String values(View0043 graph) {
		// An empty label leaves its slot empty, so a day with nothing saved reads "//".
		return text(graph.findViewById(R.id.labelTemperature)) + "/" + text(graph.findViewById(R.id.labelWeight)) + "/" + text(graph.findViewById(R.id.labelFat));
	}

	static ShadowCanvas drawn(View0043 graph) {
		ViewGroup base = graph.findViewById(R.id.layoutGraphBase);
		Canvas canvas = new Canvas();
		// Only the last child of the base layout is drawn, onto a plain Canvas whose shadow
		// records the circles and lines for counting.
		base.getChildAt(base.getChildCount() - 1).draw(canvas);
		return Shadows.shadowOf(canvas);
	}

	/** Job 10: the menu's calendar shows this month with today's mark, moves six months either way and no further, and a past day opens View0041. */
	@Test
	public void calendar() {
		LocalDate today = LocalDate.now();
		View0042 screen = RecordsTest.menu(home, R.id.layoutMenuCalendar);
		GridView grid = grid(screen, today);
		assertEquals(month(today), text(screen.findViewById(R.id.textviewYearMonth)));
		// Whole weeks only: the cell count is a multiple of 7.
		assertEquals(0, grid.getAdapter().getCount() % 7);
		assertEquals(String.valueOf(today.getDayOfMonth()), text(grid.getAdapter().getView(position(grid, today), null, grid).findViewById(R.id.textviewCalendarDate)));
		// With no records, today carries the reset bar and no star.
		assertEquals("R", marks(grid, today));
		View next = screen.findViewById(R.id.buttonNext);
		View prev = screen.findViewById(R.id.buttonPrev);
		// Six forward steps reach the last month allowed, and the button must be visible before
		// each one.
		for (int i = 1; i <= 6; i++) {
			assertEquals(View.VISIBLE, next.getVisibility());
			next.performClick();
			grid(screen, today.plusMonths(i));
		}
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertEquals(month(today.plusMonths(6)), text(screen.findViewById(R.id.textviewYearMonth)));
		// The first day of the farthest month is in the future and cannot be picked.
		assertFalse(grid.getAdapter().isEnabled(position(grid, today.plusMonths(6).withDayOfMonth(1))));
		// Twelve steps back, from +5 down to −6 months, reach the earliest month.
		for (int i = 5; i >= -6; i--) {
			assertEquals(View.VISIBLE, prev.getVisibility());
			prev.performClick();
			grid(screen, today.plusMonths(i));
		}
		assertEquals(View.INVISIBLE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(month(today.minusMonths(6)), text(screen.findViewById(R.id.textviewYearMonth)));
		// The 15th six months back is past and selectable. Clicking it starts View0041 with the
		// date in LocalDate.toString form.
		LocalDate past = today.minusMonths(6).withDayOfMonth(15);
		assertTrue(grid.getAdapter().isEnabled(position(grid, past)));
		grid.performItemClick(null, position(grid, past), 0);
		Intent day = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(View0041.class.getName(), day.getComponent().getClassName());
		assertEquals(past.toString(), day.getStringExtra("date"));
	}

	/** The cycle rule in the calendar: records 30 days apart (C 30, P 5) from the 1st give reset days 1-5, delicate 15-17 (O 16), no bar between or after. */
	@Test
	public void phaseRuleInCalendar() {
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		View0040 records = RecordsTest.records(home);
		// Two five-day records whose starts are 30 days apart: the earlier starts 30 days before
		// the 1st, the later on the 1st.
		RecordsTest.add(records, first.minusDays(30), first.minusDays(26));
		RecordsTest.add(records, first, first.plusDays(4));
		GridView grid = grid(RecordsTest.menu(records, R.id.layoutMenuCalendar), first);
		StringBuilder seen = new StringBuilder();
		// Offsets are zero-based, so 0, 4, 5, 13, 14, 16 and 17 are the 1st, 5th, 6th, 14th, 15th,
		// 17th and 18th.
		for (int day : new int[] {0, 4, 5, 13, 14, 16, 17}) {
			seen.append(marks(grid, first.plusDays(day))).append(' ');
		}
		assertEquals("R* R* - - D D -", seen.toString().trim());
	}

	/** Job 11: the saved day's graph (columns, phase, memo icon, values under the marker, points and lines), scrolling, and its buttons. */
	@Test
	public void graph() {
		LocalDate today = LocalDate.now();
		View0041 form = RecordsTest.condition(home, R.id.buttonCondition);
		// Memo 01 is picked so its icon appears on today's column.
		form.findViewById(R.id.buttonMemo01).performClick();
		// Digits are typed without a point: 3652 shows as 36.52 and 523 as 52.3.
		RecordsTest.typeIn(form, R.id.textboxTemperature, "3652");
		RecordsTest.typeIn(form, R.id.textboxWeight, "523");
		View0043 graph = save(form);
		ViewGroup columns = graph.findViewById(R.id.layoutGraph);
		// Every column is taken to be as wide as the first.
		int width = columns.getChildAt(0).getLayoutParams().width;
		assertEquals(title(today), text(graph.findViewById(R.id.textviewHeaderTitle)));
		assertEquals("36.52/52.3/", values(graph));
		// Column 60 is today. The saved day's icon sits at 60 widths, and scrolling to column 50
		// shows the day 10 days earlier.
		assertEquals(graph.getColor(R.color.calendar_background_type1), ((ColorDrawable) columns.getChildAt(60).getBackground()).getColor());
		ViewGroup labels = graph.findViewById(R.id.layoutTypeLabel);
		int left = 0;
		int i = 0;
		// Adds label widths until the next label would end past 60 widths, so i ends on the label
		// covering column 60. With widths 50w then 20w: 50w fits, 70w does not, so i is 1.
		while (left + labels.getChildAt(i).getLayoutParams().width <= 60 * width) {
			left += labels.getChildAt(i++).getLayoutParams().width;
		}
		assertEquals("リセット期", text(labels.getChildAt(i)));
		boolean icon = false;
		ViewGroup base = graph.findViewById(R.id.layoutGraphBase);
		for (int c = 0; c < base.getChildCount(); c++) {
			View view = base.getChildAt(c);
			// Looks for an ImageView made from graph_mark_01 whose left margin is column 60's
			// offset.
			icon |= view instanceof ImageView && Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.graph_mark_01
					&& ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin == 60 * width;
		}
		assertTrue(icon);
		// Two values were saved today and two circles are drawn; the later save brings this to
		// three.
		assertEquals(2, drawn(graph).getCirclePaintHistoryCount());

		View condition = graph.findViewById(R.id.buttonCondition);
		// Column 74 is 14 days ahead, so the condition button is disabled there.
		scroll(graph, 74, width);
		assertFalse(condition.isEnabled());
		scroll(graph, 50, width);
		assertEquals(title(today.minusDays(10)), text(graph.findViewById(R.id.textviewHeaderTitle)));
		// Nothing was saved 10 days back, so all three labels are empty.
		assertEquals("//", values(graph));
		assertTrue(condition.isEnabled());
		// The condition screen opens on the scrolled-to day, not on today.
		View0041 earlier = RecordsTest.condition(graph, R.id.buttonCondition);
		assertEquals(title(today.minusDays(10)), text(earlier.findViewById(R.id.textviewHeaderTitle)));
		// The calendar button passes that same day as its date extra.
		graph.findViewById(R.id.buttonCalendar).performClick();
		Intent calendar = Shadows.shadowOf(graph).getNextStartedActivity();
		assertEquals(View0042.class.getName(), calendar.getComponent().getClassName());
		assertEquals(today.minusDays(10).toString(), calendar.getStringExtra("date"));

		// Weight typed as 510 shows as 51.0.
		RecordsTest.typeIn(earlier, R.id.textboxWeight, "510");
		View0043 again = save(earlier);
		assertEquals(title(today.minusDays(10)), text(again.findViewById(R.id.textviewHeaderTitle)));
		assertEquals("/51.0/", values(again));
		ShadowCanvas lines = drawn(again);
		// A third circle comes with the new weight, along with one line whose paint has a path
		// effect.
		assertEquals(3, lines.getCirclePaintHistoryCount());
		assertEquals(1, lines.getLinePaintHistoryCount());
		assertTrue(lines.getDrawnLine(0).paint.getPathEffect() != null);
	}

	/** A phase that begins on the graph's last day gets its own one-day label, and the run before it keeps its width. */
	@Test
	public void lastDayStartsPhase() {
		LocalDate today = LocalDate.now();
		// One five-day record, from 19 to 15 days ago.
		RecordsTest.add(RecordsTest.records(home), today.minusDays(19), today.minusDays(15));
		// The graph is opened straight from its intent rather than through a save.
		View0043 graph = Robolectric.buildActivity(View0043.class, ScreenInstance.getView0043("")).setup().get();
		ViewGroup columns = graph.findViewById(R.id.layoutGraph);
		// With today at column 60, the last column, 74, lies 14 days ahead.
		StartApp.await(() -> columns.getChildCount() == 75);
		int width = columns.getChildAt(0).getLayoutParams().width;
		ViewGroup labels = graph.findViewById(R.id.layoutTypeLabel);
		int last = labels.getChildCount() - 1;
		// The reset run just before keeps five columns, while the last day alone carries the next
		// label, one column wide.
		assertEquals("リセット期", text(labels.getChildAt(last - 1)));
		assertEquals(5 * width, labels.getChildAt(last - 1).getLayoutParams().width);
		assertEquals("アクティブ期", text(labels.getChildAt(last)));
		assertEquals(width, labels.getChildAt(last).getLayoutParams().width);
	}
}

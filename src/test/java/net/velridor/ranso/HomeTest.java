/*
 * Robolectric tests of the launch screen and home (View0020). They cover first-start registration,
 * what home shows a new user, its dialogs, the tilt-driven balls, the back key, analytics, ad and
 * crash logging, and how saved periods change the phase and day count. Hidden state such as the
 * ball list, physics world and draw executor is read through ReflectionHelpers. addPeriod posts a
 * record straight to the server through Communication.ajax and waits for its reply.
 */
package net.velridor.ranso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import net.velridor.ranso.activities.View0020;
import net.velridor.ranso.activities.View0030;
import net.velridor.ranso.classes.BallView;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Communication;
import net.velridor.ranso.classes.OverlayActivity;
import net.velridor.ranso.host.StartApp;
import net.velridor.ranso.interfaces.IAjaxTask;

import org.apache.http.message.BasicNameValuePair;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		StartApp.host();
	}

	private static SharedPreferences prefs() {
		// The app's preferences file, where tests read and seed settings.
		return RuntimeEnvironment.getApplication().getSharedPreferences("net.velridor.ranso", Context.MODE_PRIVATE);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String next(Activity activity) {
		// Idles the main looper first so that a start posted by the screen is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static List<?> balls(Activity home) {
		// The surface view's ballsList field, which may be null before any ball loads.
		return ReflectionHelpers.getField(home.findViewById(R.id.surfaceBalls), "ballsList");
	}

	/** Job 1: a first start registers the user, and opens home only once its window has focus. */
	@Test
	@SuppressWarnings("unchecked")
	public void firstStart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class comes from the launch intent, not from a name in the test.
		ActivityController<Activity> launcher = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		// Registration is done once the user id setting is stored.
		StartApp.await(() -> prefs().contains("SETTING_KEY_LOGIN_USER_ID"));
		// Nothing starts until the window gains focus.
		assertNull(shadowOf(launcher.get()).getNextStartedActivity());
		launcher.windowFocusChanged(true);
		assertEquals(View0020.class.getName(), next(launcher.get()));
		assertTrue(launcher.get().isFinishing());
	}

	/** Job 2: home shows a new user's phase, days and ring, the coach popup and overlay, the due rate prompt, and the tilt; a new or gone surface stops the last ball loop. */
	@Test
	public void home() throws Exception {
		// Last rate time 73 minutes ago (4 380 000 ms), which the test expects to make the rate
		// prompt due.
		prefs().edit().putLong("SETTING_KEY_LAST_RATE", System.currentTimeMillis() - 73 * 60 * 1000L).commit();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before home starts, so home can find it.
		shadowOf(sensors).addSensor(accelerometer);
		View0020 home = StartApp.home();
		assertEquals("リセット期 1日目", text(home, R.id.textviewTypes));
		// A new user sees 28 days.
		assertEquals("28", text(home, R.id.textviewDays));
		View balls = home.findViewById(R.id.surfaceBalls);
		assertNotNull(ReflectionHelpers.getField(balls, "scaled"));
		// A shown dialog with a close button is taken as the coach popup; the rate prompt is the
		// latest dialog.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.buttonClose) != null));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonRateNow));
		assertEquals(OverlayActivity.class.getName(), next(home));
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 1f, 2f, 9f }).build());
		Vec2 gravity = ((World) ReflectionHelpers.getField(balls, "mWorld")).getGravity();
		assertEquals(new Vec2(-10f, 20f), gravity);

		BallView view = (BallView) balls;
		// The executor is read before surfaceChanged, which may put a new one in the field; the
		// one read here must be shut down.
		ScheduledExecutorService loop = ReflectionHelpers.getField(balls, "mDrawExecutor");
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		assertTrue(loop.isShutdown());
		view.surfaceDestroyed(view.getHolder());
		// Read again, since the field may now hold a newer executor, which a destroyed surface
		// must also stop.
		assertTrue(((ScheduledExecutorService) ReflectionHelpers.getField(balls, "mDrawExecutor")).isShutdown());
	}

	/** Job 3: a confirmed rest day adds a rest ball, and home shows it again from the server after a restart. */
	@Test
	public void restDay() throws Exception {
		View0020 home = StartApp.home();
		home.findViewById(R.id.buttonHeaderRest).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the list to exist and hold exactly one ball.
		StartApp.await(() -> balls(home) != null && balls(home).size() == 1);
		assertTrue((Boolean) ReflectionHelpers.getField(balls(home).get(0), "isRest"));
		// A fresh home loads the rest day again and shows one rest ball.
		List<?> again = balls(StartApp.home());
		assertEquals(1, again.size());
		assertTrue((Boolean) ReflectionHelpers.getField(again.get(0), "isRest"));
	}

	/** Job 4: start shows the tip dialog, whose "never show" is remembered, then the program list. */
	@Test
	public void startExercise() throws Exception {
		View0020 home = StartApp.home();
		// Clears starts made while opening home, so next sees only the exercise list.
		shadowOf(home).clearNextStartedActivities();
		home.findViewById(R.id.buttonStart).performClick();
		Dialog tip = ShadowDialog.getLatestDialog();
		((CheckBox) tip.findViewById(R.id.checkBoxNever)).setChecked(true);
		tip.findViewById(R.id.buttonStart).performClick();
		assertEquals(View0030.class.getName(), next(home));
		// The second start skips the dialog: no newer dialog appears.
		home.findViewById(R.id.buttonStart).performClick();
		assertEquals(View0030.class.getName(), next(home));
		assertSame(tip, ShadowDialog.getLatestDialog());
	}

	/** Job 17: back presses are consumed, so home is neither left nor shows the exit toast. */
	@Test
	public void backKey() throws Exception {
		View0020 home = StartApp.home();
		View window = home.getWindow().getDecorView();
		for (int i = 0; i < 2; i++) {
			// Each down event must be consumed; two presses cover a press repeated soon after the
			// first.
			assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		// Runs anything the presses posted before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		assertNull(ShadowToast.getLatestToast());
	}

	private static List<String> logs(String tag) {
		// Messages that ShadowLog captured under one tag.
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/** Job 18: each screen sends its name to analytics, home's AdView loads an ad, an uncaught error reaches Crashlytics.log. */
	@Test
	public void analyticsAdsCrashLog() throws Exception {
		StartApp.home();
		// The joined hits serve as the failure message.
		String hits = String.join("\n", logs("Analytics"));
		assertTrue(hits, hits.contains("screen=起動") && hits.contains("screen=HOME"));
		assertFalse(logs("Ads").isEmpty());
		// An uncaught exception on a plain thread goes to the default handler on that thread, so
		// join waits until the handler has run.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		thread.start();
		thread.join();
		assertTrue(logs("Crashlytics").contains("java.lang.IllegalStateException: boom"));
	}

	private static void addPeriod(BaseActivity activity, LocalDate from, LocalDate to) {
		// A one-element array, so the anonymous callback can hand the reply back.
		final JSONObject[] reply = new JSONObject[1];
		// Posts user/setMenstruation with the stored user id, both dates in LocalDate.toString
		// form and id 0.
		Communication.ajax(activity, "user/setMenstruation", Arrays.asList(
				new BasicNameValuePair("user_id", activity.readStringSetting("SETTING_KEY_LOGIN_USER_ID")),
				new BasicNameValuePair("date_from", from.toString()), new BasicNameValuePair("date_to", to.toString()),
				new BasicNameValuePair("id", "0")), new IAjaxTask() {
					@Override
					public void Success(JSONObject json) {
						reply[0] = json;
					}

					@Override
					public void Error() {
					}
				});
		StartApp.await(() -> reply[0] != null);
		// Status 0 counts as success.
		assertEquals(0, reply[0].optInt("status"));
	}

	/** The cycle rule as home shows it: a record moves the anchor, a second one sets the mean cycle and so the ovulation day. */
	@Test
	public void cycleRuleOnHome() throws Exception {
		LocalDate today = LocalDate.now();
		// Home is reopened after each record so it loads the new data.
		View0020 home = StartApp.home();
		addPeriod(home, today.minusDays(20), today.minusDays(16));
		home = StartApp.home();
		// One record starting 20 days ago: 28 − 20 = 8 days remain.
		assertEquals("アンバランス期 6日目", text(home, R.id.textviewTypes));
		assertEquals("8", text(home, R.id.textviewDays));
		addPeriod(home, today.minusDays(54), today.minusDays(51));
		home = StartApp.home();
		// A second start 54 days ago gives a 34-day gap (54 − 20), and 34 − 20 = 14 days remain.
		assertEquals("デリケート期 3日目", text(home, R.id.textviewTypes));
		assertEquals("14", text(home, R.id.textviewDays));
	}
}

/*
 * Start harness, not a test (`mvn -B test -Dtest=StartApp`): Robolectric is the app's host here. It does the host's
 * part (the server stand-ins behind Java's proxy settings, the billing stand-in), starts the manifest's launcher,
 * follows it to home, prints what home shows and saves a screenshot as target/home.png. The tests use its steps.
 */
package net.velridor.ranso.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.velridor.ranso.R;
import net.velridor.ranso.activities.View0020;
import net.velridor.ranso.classes.BallView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The host's part: both servers behind the proxy settings, and the billing stand-in with the packs' prices. */
	public static BillingService host() throws IOException {
		HostServers.start();
		Map<String, String> prices = new HashMap<String, String>();
		for (String sku : new String[] { "program.shokyu.a", "program.shokyu.b", "program.chukyu.a",
				"program.chukyu.b", "program.a", "program.b" }) {
			prices.put("net.finessed.ranso." + sku, "¥480");
		}
		for (String sku : new String[] { "hie", "katakori", "benpi" }) {
			prices.put("net.velridor.ranso.onayami." + sku, "¥240");
		}
		return BillingService.register(prices);
	}

	/** Runs the main looper, in real time, until done holds (the servers answer on other threads). */
	public static void await(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Builds the manifest's launcher with this intent's extras, and gives its window focus, as a device does. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent extras) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.putExtras(extras);
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup().windowFocusChanged(true).get();
	}

	/** Starts the screen that an activity has asked for, as the system does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> next(Activity from) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The launcher, followed to home; the surface callbacks that a device's compositor makes are made here: once before
	 * the first reply can arrive (so its balls have a world), and again with the ball view's laid-out size.
	 */
	public static View0020 home() throws Exception {
		final Activity launcher = launch(new Intent());
		await(() -> launcher.isFinishing());
		ActivityController<View0020> controller = next(launcher);
		BallView balls = controller.create().get().findViewById(R.id.surfaceBalls);
		balls.surfaceCreated(balls.getHolder());
		balls.surfaceChanged(balls.getHolder(), PixelFormat.RGBA_8888, 0, 0);
		final View0020 home = controller.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
		balls.surfaceChanged(balls.getHolder(), PixelFormat.RGBA_8888, balls.getWidth(), balls.getHeight());
		await(() -> ((TextView) home.findViewById(R.id.textviewTypes)).length() > 0);
		return home;
	}

	@Test
	public void start() throws Exception {
		host();
		View0020 home = home();
		List<?> balls = ReflectionHelpers.getField(home.findViewById(R.id.surfaceBalls), "ballsList");
		System.out.println("home: " + ((TextView) home.findViewById(R.id.textviewTypes)).getText() + " / 次の生理まで "
				+ ((TextView) home.findViewById(R.id.textviewDays)).getText() + " 日 / ボール "
				+ (balls == null ? 0 : balls.size()) + " 個");
		View root = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}

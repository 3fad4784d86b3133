/*
 * Hands out ready-made Intents for starting the app's screens. Each Intent is built once against
 * the application context and cached in a static field. Every later call reuses that same object,
 * overwriting the extras it takes and, for most screens, resetting its flags, so each caller gets
 * back the instance earlier callers received. Extras are only ever added, so a key written by one
 * call stays on the Intent until the same key is written again.
 */
package net.velridor.ranso.classes;

import android.content.Intent;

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
import net.velridor.ranso.activities.View0046;
import net.velridor.ranso.activities.View0050;
import net.velridor.ranso.activities.WebView;

import org.json.JSONObject;

public class ScreenInstance {
	/**
	 * One cached Intent per target screen, null until its getter first runs.
	 */
	private static Intent view0020 = null;
	private static Intent view0022 = null;
	private static Intent view0023 = null;
	private static Intent view0030 = null;
	private static Intent view0031 = null;
	private static Intent view0040 = null;
	private static Intent view0041 = null;
	private static Intent view0042 = null;
	private static Intent view0043 = null;
	private static Intent view0045 = null;
	private static Intent view0046 = null;
	private static Intent view0050 = null;
	private static Intent webView = null;

	public static Intent getView0020() {

		if (view0020 == null) {
			view0020 = new Intent(Common.getApplicationContext(),
					View0020.class);
		}
		// setFlags replaces all flags on every call. NEW_TASK is required to start an activity
		// from the application context, and CLEAR_TOP finishes any activities above an existing
		// instance of the target.
		view0020.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return view0020;
	}

	public static Intent getView0022() {

		if (view0022 == null) {
			view0022 = new Intent(Common.getApplicationContext(),
					View0022.class);
		}
		// No flags are set here, so the shared Intent keeps whatever flags a caller put on it
		// earlier.
		return view0022;
	}

	public static Intent getView0023( int mode) {

		if (view0023 == null) {
			view0023 = new Intent(Common.getApplicationContext(),
					View0023.class);
		}
		// Overwrites the previous call's mode. As with getView0022, no flags are set.
		view0023.putExtra("mode", mode);

		return view0023;
	}

	public static Intent getView0030(int type) {

		if (view0030 == null) {
			view0030 = new Intent(Common.getApplicationContext(),
					View0030.class);
		}
		view0030.putExtra("type", type);
		view0030.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return view0030;
	}

	public static Intent getView0031() {

		if (view0031 == null) {
			view0031 = new Intent(Common.getApplicationContext(),
					View0031.class);
		}
		view0031.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return view0031;
	}

	public static Intent getView0040() {

		if (view0040 == null) {
			view0040 = new Intent(Common.getApplicationContext(),
					View0040.class);
		}
		view0040.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return view0040;
	}

	public static Intent getView0041(String date) {

		if (view0041 == null) {
			view0041 = new Intent(Common.getApplicationContext(),
					View0041.class);
		}
		// The date string replaces the one from the previous call. getView0042 and getView0043
		// follow the same pattern with their own cached Intents.
		view0041.putExtra("date", date);
		view0041.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return view0041;
	}

	public static Intent getView0042(String date) {

		if (view0042 == null) {
			view0042 = new Intent(Common.getApplicationContext(),
					View0042.class);
		}
		view0042.putExtra("date", date);
		view0042.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return view0042;
	}

	public static Intent getView0043(String date) {

		if (view0043 == null) {
			view0043 = new Intent(Common.getApplicationContext(),
					View0043.class);
		}
		view0043.putExtra("date", date);
		view0043.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return view0043;
	}

	public static Intent getView0045() {

		if (view0045 == null) {
			view0045 = new Intent(Common.getApplicationContext(),
					View0045.class);
		}
		view0045.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return view0045;
	}

	public static Intent getView0046(JSONObject json) {

		if (view0046 == null) {
			view0046 = new Intent(Common.getApplicationContext(),
					View0046.class);
		}
		// The JSON travels as its string form, so the receiver must parse it again; a null json
		// throws NullPointerException here.
		String param = json.toString();

		view0046.putExtra("json", param);
		view0046.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return view0046;
	}

	public static Intent getView0050(JSONObject json) {

		if (view0050 == null) {
			view0050 = new Intent(Common.getApplicationContext(),
					View0050.class);
		}
		String param = json.toString();

		view0050.putExtra("json", param);
		view0050.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return view0050;
	}

	public static Intent getWebView(String url, String title) {
		if (webView == null) {
			webView = new Intent(Common.getApplicationContext(), WebView.class);
		}
		// Both extras are rewritten on every call, and like getView0022 no flags are set, so
		// earlier flags persist.
		webView.putExtra("url", url);
		webView.putExtra("title", title);

		return webView;
	}
}

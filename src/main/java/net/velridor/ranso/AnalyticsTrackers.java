/*
 * Keeps one process-wide instance, made by the first initialize call. That instance builds one
 * GoogleAnalytics tracker per Target the first time it is asked for and returns the same tracker
 * afterwards.
 */
package net.velridor.ranso;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析用トラッカーを対象ごとに1つ持つ
 */
public final class AnalyticsTrackers {
	// トラッキングID(仮の値)
	private static final String TRACKING_ID = "UA-00000000-0";

	public enum Target {
		APP
	}

	private static AnalyticsTrackers instance = null;

	private final Context context;
	private final Map<Target, Tracker> trackers = new HashMap<Target, Tracker>();

	private AnalyticsTrackers(Context context) {
		// Holding the application context rather than the caller's lets the singleton outlive the
		// screen that created it.
		this.context = context.getApplicationContext();
	}

	// 最初の1回だけ作成する(各画面のonCreateから呼ばれる)
	public static synchronized void initialize(Context context) {
		// Later calls keep the first instance, so the context they pass is ignored.
		if (instance == null) {
			instance = new AnalyticsTrackers(context);
		}
	}

	public static synchronized AnalyticsTrackers getInstance() {
		// Returns null until initialize has run.
		return instance;
	}

	public synchronized Tracker get(Target target) {
		// Synchronized, so two threads cannot both build a tracker for the same target.
		Tracker tracker = trackers.get(target);
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(context).newTracker(TRACKING_ID);
			trackers.put(target, tracker);
		}
		return tracker;
	}
}

/*
 * Fills Common with the application context and the started push library when the process starts.
 * It also tracks moves to the background with a one-shot timer: startActivityTransitionTimer sets
 * wasInBackground after 2 s unless stopActivityTransitionTimer cancels it first, and that call
 * also clears the flag.
 */
package net.velridor.ranso;

import android.app.Application;

import java.util.Timer;
import java.util.TimerTask;

import net.nortavan.logpush.LogPush;
import net.nortavan.logpush.Settings;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.Const;

/**
 * アプリ本体。共通の値を準備し、バックグラウンドへの移動を検知する。
 */
public class RansoApplication extends Application {
	// 画面遷移がこの時間内に終わらなければバックグラウンドとみなす
	private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

	private Timer activityTransitionTimer = null;
	private TimerTask activityTransitionTimerTask = null;

	// バックグラウンドから戻った
	public volatile boolean wasInBackground = false;

	@Override
	public void onCreate() {
		super.onCreate();

		// ScreenInstanceが使うコンテキスト
		Common.setApplicationContext(getApplicationContext());

		// プッシュ通知ライブラリを開始
		Common.LogPush = LogPush.start(new Settings(getApplicationContext(), Const.LOGPUSH_APPLICATION_ID));
	}

	public void startActivityTransitionTimer() {
		// Each call makes a new Timer and overwrites both fields, so stop cancels only the most
		// recent pair.
		activityTransitionTimer = new Timer();
		activityTransitionTimerTask = new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer's own thread, not the main thread, so the flag is
				// volatile.
				wasInBackground = true;
			}
		};
		activityTransitionTimer.schedule(activityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	public void stopActivityTransitionTimer() {
		if (activityTransitionTimerTask != null) {
			activityTransitionTimerTask.cancel();
		}
		if (activityTransitionTimer != null) {
			activityTransitionTimer.cancel();
		}
		// Cleared even when the timer already fired, so any stop call leaves the flag false.
		wasInBackground = false;
	}
}

/*
 * Static state and helpers shared by the screens: the push library and application context set
 * when the app starts, screen measurements, JSON readers that accept null, parsers for
 * dash-separated dates, and an image loader that works in the background. The fields are plain
 * statics, so each getter returns whatever value was set last.
 */
package net.velridor.ranso.classes;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import net.nortavan.logpush.LogPush;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * アプリ共通の値と処理
 */
public class Common {
	// プッシュ通知ライブラリ(RansoApplicationで開始)
	public static LogPush LogPush = null;

	/**
	 * Set in RansoApplication.onCreate, so it is null only before the application has started.
	 */
	private static Context applicationContext = null;

	// 画面サイズ(BaseActivity.onWindowFocusChangedで設定)
	private static int statusbarHeight = 0;
	/**
	 * Each measurement reads 0 until its setter is first called.
	 */
	private static double sizeRate = 0;
	private static double screenWidth = 0;
	private static double screenHeight = 0;

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static void setApplicationContext(Context context) {
		applicationContext = context;
	}

	public static int getStatusbarHeight() {
		return statusbarHeight;
	}

	public static void setStatusbarHeight(int value) {
		statusbarHeight = value;
	}

	public static double getSizeRate() {
		return sizeRate;
	}

	public static void setSizeRate(double value) {
		sizeRate = value;
	}

	public static double getScreenWidth() {
		return screenWidth;
	}

	public static void setScreenWidth(double value) {
		screenWidth = value;
	}

	public static double getScreenHeight() {
		return screenHeight;
	}

	public static void setScreenHeight(double value) {
		screenHeight = value;
	}

	// バージョン名
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name gives an empty string instead of an exception.
			return "";
		}
	}

	//--------------------------------------------------------------
	// JSON
	//--------------------------------------------------------------
	// 数値を取得(無い場合は0、文字列の数値も可)
	public static int getIntFromJson(JSONObject json, String key) {
		if (json == null) {
			return 0;
		}
		// Text that is not a number, and JSON null, also give 0, so a result of 0 cannot be told
		// apart from a missing or bad value.
		return json.optInt(key, 0);
	}

	// 文字列を取得(無い場合、nullの場合はnull)
	public static String getStringFromJson(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null. Any other value, numbers
		// included, comes back as its string form, so 5 becomes "5".
		if (json == null || json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	public static String getStringFromJson(JSONArray json, int index) {
		// An index past the end also counts as null, so the method returns null instead of
		// throwing.
		if (json == null || json.isNull(index)) {
			return null;
		}
		return json.optString(index);
	}

	public static JSONObject getJsonObject(JSONObject json, String key) {
		if (json == null) {
			return null;
		}
		// Null when the key is missing or holds something other than an object.
		return json.optJSONObject(key);
	}

	public static JSONObject getJsonObject(JSONArray json, int index) {
		if (json == null) {
			return null;
		}
		return json.optJSONObject(index);
	}

	public static JSONArray getJsonArray(JSONObject json, String key) {
		if (json == null) {
			return null;
		}
		return json.optJSONArray(key);
	}

	// 周期の名称
	public static String getTypeName(int type) {
		// Types 1 to 4 have names; any other number gives an empty string.
		switch (type) {
			case 1:
				return "リセット期";
			case 2:
				return "アクティブ期";
			case 3:
				return "デリケート期";
			case 4:
				return "アンバランス期";
			default:
				return "";
		}
	}

	//--------------------------------------------------------------
	// 日付("yyyy-MM-dd")
	//--------------------------------------------------------------
	private static int getDatePart(String date, int index) {
		// Null or empty input gives 0 for every part. A string with too few dash-separated parts
		// throws ArrayIndexOutOfBoundsException, and a part that is not a number throws
		// NumberFormatException. parseInt drops leading zeros, so "07" gives 7.
		if (date == null || date.equals("")) {
			return 0;
		}
		return Integer.parseInt(date.split("-")[index]);
	}

	public static int getYearFromString(String date) {
		return getDatePart(date, 0);
	}

	public static int getMonthFromString(String date) {
		return getDatePart(date, 1);
	}

	public static int getDayFromString(String date) {
		return getDatePart(date, 2);
	}

	// "yyyy-MM-dd" → "yyyy/MM/dd"
	public static String toDateFormat(String date) {
		if (date == null) {
			return "";
		}
		return date.replace("-", "/");
	}

	// 曜日
	public static String getWeekday(String date) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months start at 0, hence the -1. DAY_OF_WEEK runs from 1 for Sunday to 7 for
		// Saturday, so subtracting 1 indexes the array, whose first entry is Sunday.
		calendar.set(getYearFromString(date), getMonthFromString(date) - 1, getDayFromString(date));
		String[] weekdays = {"日", "月", "火", "水", "木", "金", "土"};
		return weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	// 指定の月数だけ前後した月
	public static Date monthAdd(String date, int months) {
		Calendar calendar = Calendar.getInstance();
		// Fixing the day at 1 makes the result the first of the target month and avoids day
		// clamping. Negative counts cross years: adding -1 to month 1 gives month 12 of the year
		// before. The time of day stays the current one.
		calendar.set(getYearFromString(date), getMonthFromString(date) - 1, 1);
		calendar.add(Calendar.MONTH, months);
		return calendar.getTime();
	}

	//--------------------------------------------------------------
	// 画像をURLから読み込んで表示(失敗時はそのまま)
	//--------------------------------------------------------------
	public static void setBitmap(final Activity activity, final ImageView imageView, final String url) {
		// Downloads on a new thread because Android does not allow network access on the main
		// thread. The bitmap is then handed to the UI thread, which alone may touch the view.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// decodeStream gives null for data it cannot decode, and that case is skipped
					// the same way as a thrown exception.
					if (bitmap != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
}

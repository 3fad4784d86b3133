/*
 * Home screen that loads the user's cycle state from user/getUserInfo and shows it as two labels
 * and a square ball view that moves with the accelerometer. onCreate wires the buttons, sizes the
 * ball view and starts the request under a wait dialog. The success callback fills the static
 * fields, labels and balls, and stores the response and today's year and month in settings. It may
 * then show a one-time coach mark and a rating prompt. The rest button posts user/setOffDay and
 * adds a rest ball using the type and menstruation flag kept from the last load. Sensor updates
 * are registered in onResume and removed in onPause.
 */
package net.velridor.ranso.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BallView;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.Communication;
import net.velridor.ranso.classes.ScreenInstance;
import net.velridor.ranso.interfaces.IAjaxTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class View0020 extends BaseActivity implements SensorEventListener {
	/**
	 * Shared by both requests: it is created only if no wait dialog is already showing, and it is
	 * dismissed in every success and error path.
	 */
	private ProgressDialog progressDialog = null;

	private TextView textviewDays = null;
	private TextView textviewTypes = null;
	private ImageButton buttonStart = null;
	private ImageButton buttonCondition = null;

	private LinearLayout adView = null;
	private BallView surfaceBalls = null;

	private SensorManager sensorManager;

	/**
	 * Static, so values from the last getUserInfo response outlive this instance; doExecuteOffApi
	 * reads type and is_menstruation from here.
	 */
	private static int is_menstruation;
	private static int type;
	private static int step;
	private static int day_count;
	private static JSONArray balls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		screenName = "HOME";

		super.onCreate(savedInstanceState);
		setContentView(R.layout.view0020);

		buttonHeaderMenu.setVisibility(View.VISIBLE);

		buttonHeaderRest.setVisibility(View.VISIBLE);
		buttonHeaderRest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(View0020.this);
				alert.setTitle("卵巣美人");
				alert.setMessage("本日のエクササイズを休みますか");
				alert.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On confirmation, a wait dialog is shown only if none is visible, then
						// the server is asked to mark today as an off day; the negative button
						// does nothing.
						if (progressDialog == null || !progressDialog.isShowing()) {
							progressDialog = showWaitDialog();
						}
						doExecuteOffApi();
					}
				});

				alert.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
		});

		textviewDays = (TextView)findViewById(R.id.textviewDays);
		textviewTypes = (TextView)findViewById(R.id.textviewTypes);

		buttonCondition = (ImageButton)findViewById(R.id.buttonCondition);
		buttonCondition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ScreenInstance.getView0041("");
				startActivity(intent);
			}
		});

		buttonStart = (ImageButton)findViewById(R.id.buttonStart);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unless the never-show flag is "1", an intro dialog appears first; otherwise
				// View0030 opens at once with argument 0.
				if (readStringSetting("SETTING_KEY_NEVER_SHOW","0").equals("0")) {
					final Dialog dialog = new Dialog(View0020.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.setContentView(R.layout.view0020_03);

					ImageButton buttonClose = (ImageButton)dialog.findViewById(R.id.buttonClose);
					buttonClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					ImageButton buttonStart = (ImageButton)dialog.findViewById(R.id.buttonStart);
					buttonStart.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					// Both dialog buttons, and any other way of closing the dialog, end here: the
					// checkbox is read and View0030 is started, so the next screen opens however
					// the dialog closes.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							CheckBox checkBoxNever = (CheckBox)dialog.findViewById(R.id.checkBoxNever);
							if (checkBoxNever.isChecked()) {
								writeStringSetting("SETTING_KEY_NEVER_SHOW", "1");
							}
							Intent intent = ScreenInstance.getView0030(0);
							startActivity(intent);
						}
					});
					dialog.show();
				} else {
					Intent intent = ScreenInstance.getView0030(0);
					startActivity(intent);
				}
			}
		});

		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		surfaceBalls = (BallView)findViewById(R.id.surfaceBalls);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)surfaceBalls.getLayoutParams();
		// Makes the ball view a square 70% of the screen width; for example, a width of 1080 px
		// gives 756 x 756.
		lp.width = (int)(Common.getScreenWidth() * 0.7f);
		lp.height = lp.width;

		if (progressDialog == null) {
			progressDialog = showWaitDialog();
		}
		doExecuteApi();
	}

	@Override
	public void onStart() {  
	    super.onStart();  
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so accelerometer events stop while the screen
		// is not in front.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Uses the first accelerometer if the device has one; with none, no listener is registered
		// and the balls get no gravity updates.
		if (sensors.size() > 0) {
			Sensor s = sensors.get(0);
		    
			sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	private void doExecuteApi() {
        String user_id = readStringSetting("SETTING_KEY_LOGIN_USER_ID");
        
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("user_id", user_id)); 

        Communication.ajax(this, "user/getUserInfo", requestParams, new IAjaxTask() {
			@Override
			public void Success(JSONObject json) {
				// A non-zero status shows the server message and returns; the finally block still
				// closes the wait dialog, but showRateDialog below is skipped.
				try {
					int status = Common.getIntFromJson(json, "status");
					if (status != 0) {
						String message = Common.getStringFromJson(json, "message");
						showAlert(message);
						return;
					}

					writeStringSetting("SETTING_KEY_INFORMATION", json.toString());
					
					is_menstruation = Common.getIntFromJson(json, "is_menstruation");
					JSONObject types = Common.getJsonObject(json, "types");
                    type = Common.getIntFromJson(types, "type");
					step = Common.getIntFromJson(types, "step");
					day_count = Common.getIntFromJson(types, "day_count");
					balls = Common.getJsonArray(json, "balls");
					
					int interval = Common.getIntFromJson(types, "interval");
					textviewDays.setText(String.format("%d", interval));
					
					String typeName = Common.getTypeName(type);
					// The label joins the type name with the day count and 日目; for example,
					// day_count 5 gives "<name> 5日目".
					textviewTypes.setText(String.format("%s %d日目", typeName, day_count));
					
					surfaceBalls.showCircle(day_count, step, type, getPackageName());

					// Adds one ball per array entry, in array order; the loop's local type and
					// is_menstruation shadow the static fields, so those keep the values read
					// above.
					for (int i = 0; i < balls.length(); i++) {
						JSONObject ball = Common.getJsonObject(balls, i);
						int type = Common.getIntFromJson(ball, "type");
						int is_menstruation = Common.getIntFromJson(ball, "is_menstruation");
						int is_rest = Common.getIntFromJson(ball, "is_off_day");
						surfaceBalls.addBall(type, is_menstruation == 1, is_rest == 1,  getPackageName());
					}

					writeNumberSetting("SETTING_KEY_TODAY_YEAR", Common.getIntFromJson(json, "today_year"));
					writeNumberSetting("SETTING_KEY_TODAY_MONTH", Common.getIntFromJson(json, "today_month"));
					
					// The flag is written before anything is shown, so the popup and the overlay
					// activity appear only while the stored value is still "0".
					if (readStringSetting("SETTING_KEY_SHOW_COACH_MARK","0").equals("0")) {
						writeStringSetting("SETTING_KEY_SHOW_COACH_MARK", "1");
						showPopup();
						startActivity(new Intent(View0020.this, net.velridor.ranso.classes.OverlayActivity.class));
					}
					
			        // Tags for push logging: the type name, the day count and the cycle value from
			        // types.
			        Common.LogPush.setTag("period", typeName);
			        Common.LogPush.setTag("period_days", day_count);
                    int cycle = Common.getIntFromJson(types, "cycle");
			        Common.LogPush.setTag("cycle", cycle);
				} finally {
					if (progressDialog != null && progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
				}

				showRateDialog();
			}

			@Override
			public void Error() {
				// On failure only the wait dialog is closed; the labels and balls keep their
				// previous contents.
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});
	}

	private void showPopup() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.view0020_02);

		ImageButton buttonClose = (ImageButton)dialog.findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void doExecuteOffApi() {
        String user_id = readStringSetting("SETTING_KEY_LOGIN_USER_ID");
        
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("user_id", user_id)); 

        Communication.ajax(this, "user/setOffDay", requestParams, new IAjaxTask() {
			@Override
			public void Success(JSONObject json) {
				try {
					int status = Common.getIntFromJson(json, "status");
					if (status != 0) {
						String message = Common.getStringFromJson(json, "message");
						showAlert(message);
						return;
					}
					
					// An add_ball value of 1 adds a rest ball using the type and menstruation flag
					// from the last getUserInfo load; any other value leaves the screen unchanged.
					int add_ball = Common.getIntFromJson(json, "add_ball");
					if (add_ball == 1) {
						surfaceBalls.addBall(type, is_menstruation != 0, true,  getPackageName());
					}
				} finally {
					if (progressDialog != null && progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
				}
			}

			@Override
			public void Error() {
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});
	}

	private void showRateDialog() {
		long lastRate, current;
		// Any non-zero value, written by the rate-now or never buttons, stops the prompt
		// permanently.
		if (readNumberSetting("SETTING_KEY_NO_MORE_RATE_DIALOG") != 0) {
			return;
		}
		lastRate = readNumberSetting("SETTING_KEY_LAST_RATE");
		current= (new Date()).getTime();
		
		// On the first run this only records the current time as a baseline and shows nothing.
		if (lastRate == 0) {
			lastRate = current;
			writeNumberSetting("SETTING_KEY_LAST_RATE", lastRate);
			return;
		}
		
		// Elapsed milliseconds must exceed 4,320,000 (72 minutes). For example, a last value of
		// 1,000,000 and a current value of 5,400,000 give 4,400,000, so the dialog shows and the
		// baseline moves to now. Otherwise the old baseline is written back unchanged.
		if ((current - lastRate) > 4320000L) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.view0020_04);

			Button rateNow = (Button)dialog.findViewById(R.id.buttonRateNow);
			rateNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					// Opens this package's store page and then turns the prompt off permanently.
					marketIntent.setData(Uri.parse("market://details?id=net.velridor.ranso"));
					startActivity(marketIntent);

					writeNumberSetting("SETTING_KEY_NO_MORE_RATE_DIALOG", 1L);
					dialog.dismiss();
				}
			});
			Button rateLater = (Button)dialog.findViewById(R.id.buttonRateLater);
			rateLater.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Later only closes the dialog; the baseline was already reset when it was
					// shown, so the prompt returns after another interval.
					dialog.dismiss();
				}
			});
			Button rateNone = (Button)dialog.findViewById(R.id.buttonRateNone);
			rateNone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					writeNumberSetting("SETTING_KEY_NO_MORE_RATE_DIALOG", 1L);
					dialog.dismiss();
				}
			});
			
			dialog.show();
			lastRate = current;
		}
		writeNumberSetting("SETTING_KEY_LAST_RATE", lastRate);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Passes the accelerometer x and y values to the ball view as gravity.
		surfaceBalls.setGravity(event.values[0], event.values[1]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

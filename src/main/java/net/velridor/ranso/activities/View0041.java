/*
 * Shows and edits one day's condition record for the logged-in user, then saves it to the server.
 * The day comes from the "date" intent extra, and today's date is used when that extra is empty.
 * onCreate wires the header, the toggle buttons and the number fields, then loads the saved record
 * through user/getCondition behind a wait dialog. The register button collects the widget states
 * into a user/setCondition request. On success it opens View0043 for the same date and closes this
 * screen. Both requests share the progressDialog field, which each callback dismisses.
 */
package net.velridor.ranso.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.Communication;
import net.velridor.ranso.classes.ScreenInstance;
import net.velridor.ranso.interfaces.IAjaxTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class View0041 extends BaseActivity {
	/**
	 * Shared by the load and save requests; each of their callbacks dismisses it only when it is
	 * non-null and still showing.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * The five feeling toggles behave as one group of zero or one checked buttons; the click
	 * listeners in onCreate uncheck the other four.
	 */
	private ToggleButton buttonFeeling01 = null;
	private ToggleButton buttonFeeling02 = null;
	private ToggleButton buttonFeeling03 = null;
	private ToggleButton buttonFeeling04 = null;
	private ToggleButton buttonFeeling05 = null;
	private ToggleButton buttonMemo01 = null;
	private ToggleButton buttonMemo02 = null;
	private ToggleButton buttonMemo03 = null;
	private ToggleButton buttonMemo04 = null;
	private ToggleButton buttonMemo05 = null;
	private ToggleButton buttonMemo06 = null;
	private ToggleButton buttonMemo07 = null;
	private ToggleButton buttonMemo08 = null;
	private ToggleButton buttonMemo09 = null;
	private ToggleButton buttonMemo10 = null;
	/**
	 * Enabled only while the loaded record has no is_menstruation value of "1"; the save logic
	 * reads this enabled state as well as the checked state.
	 */
	private ToggleButton buttonMenstruation = null;
	private ImageButton buttonRegister = null;
	private EditText textboxTemperature = null;
	private EditText textboxWeight = null;
	private EditText textboxFat = null;
	/**
	 * Day being edited, as a yyyy-MM-dd string; it is sent as condition_date and passed to
	 * View0043.
	 */
	private String date = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs, so the value is already in place for whatever the base
		// class does there.
		screenName = "コンディション";

		super.onCreate(savedInstanceState);

		setContentView(R.layout.view0041);

		date = getIntent().getStringExtra("date");
		// An empty extra falls back to today's date, formatted the same way as the other date
		// strings.
		if (date.equals("")) {
			date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}

		int month = Common.getMonthFromString(date);
		int day = Common.getDayFromString(date);

		buttonHeaderBack.setVisibility(View.VISIBLE);
		imageHeaderLogo.setVisibility(View.GONE);
		buttonHeaderGraph.setVisibility(View.VISIBLE);
		textviewHeaderTitle.setVisibility(View.VISIBLE);
		// Builds the header title from the date parts: month 3 and day 5 give "03月 05日", followed
		// by the weekday in parentheses.
		textviewHeaderTitle.setText(String.format("%02d月 %02d日(%s)", month, day, Common.getWeekday(date)));

		// The graph button leaves this screen without saving; any unsaved edits are lost when
		// finish() runs.
		buttonHeaderGraph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ScreenInstance.getView0043(date);
				startActivity(intent);
				finish();
			}
		});

		buttonFeeling01 = (ToggleButton) findViewById(R.id.buttonFeeling01);
		// Clicking a feeling button toggles it and clears the other four. Clicking a checked
		// button again leaves all five unchecked, which doExecuteRegister sends as feeling "0".
		buttonFeeling01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonFeeling02.setChecked(false);
				buttonFeeling03.setChecked(false);
				buttonFeeling04.setChecked(false);
				buttonFeeling05.setChecked(false);
			}
		});

		buttonFeeling02 = (ToggleButton) findViewById(R.id.buttonFeeling02);
		buttonFeeling02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonFeeling01.setChecked(false);
				buttonFeeling03.setChecked(false);
				buttonFeeling04.setChecked(false);
				buttonFeeling05.setChecked(false);
			}
		});

		buttonFeeling03 = (ToggleButton) findViewById(R.id.buttonFeeling03);
		buttonFeeling03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonFeeling01.setChecked(false);
				buttonFeeling02.setChecked(false);
				buttonFeeling04.setChecked(false);
				buttonFeeling05.setChecked(false);
			}
		});

		buttonFeeling04 = (ToggleButton) findViewById(R.id.buttonFeeling04);
		buttonFeeling04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonFeeling01.setChecked(false);
				buttonFeeling02.setChecked(false);
				buttonFeeling03.setChecked(false);
				buttonFeeling05.setChecked(false);
			}
		});

		buttonFeeling05 = (ToggleButton) findViewById(R.id.buttonFeeling05);
		buttonFeeling05.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonFeeling01.setChecked(false);
				buttonFeeling02.setChecked(false);
				buttonFeeling03.setChecked(false);
				buttonFeeling04.setChecked(false);
			}
		});

		buttonMemo01 = (ToggleButton) findViewById(R.id.buttonMemo01);
		buttonMemo01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonMemo02 = (ToggleButton) findViewById(R.id.buttonMemo02);
		buttonMemo02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonMemo03 = (ToggleButton) findViewById(R.id.buttonMemo03);
		buttonMemo03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonMemo04 = (ToggleButton) findViewById(R.id.buttonMemo04);
		buttonMemo04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonMemo05 = (ToggleButton) findViewById(R.id.buttonMemo05);
		buttonMemo05.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonMemo06 = (ToggleButton) findViewById(R.id.buttonMemo06);
		buttonMemo06.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonMemo07 = (ToggleButton) findViewById(R.id.buttonMemo07);
		buttonMemo07.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonMemo08 = (ToggleButton) findViewById(R.id.buttonMemo08);
		buttonMemo08.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonMemo09 = (ToggleButton) findViewById(R.id.buttonMemo09);
		buttonMemo09.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonMemo10 = (ToggleButton) findViewById(R.id.buttonMemo10);
		buttonMemo10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonMenstruation = (ToggleButton) findViewById(R.id.buttonMenstruation);
		buttonMenstruation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		buttonRegister = (ImageButton) findViewById(R.id.buttonRegister);
		buttonRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before the request starts, so it does not stay open over
				// the dialog or the next screen.
				InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// A new wait dialog is shown unless one is still showing, so two spinners are
				// never stacked.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = showWaitDialog();
				}
				doExecuteRegister();
			}
		});

		textboxTemperature = (EditText) findViewById(R.id.textboxTemperature);
		textboxWeight = (EditText) findViewById(R.id.textboxWeight);
		textboxFat = (EditText) findViewById(R.id.textboxFat);

		// Treats the input as a run of digits with two implied decimals. Dots are stripped and the
		// number is divided by 100. Typing 3, 6, 5, 0 gives "0.03", "0.36", "3.65" and then
		// "36.50". A backspace on "36.50" gives "36.5", which becomes 365, so the field shows
		// "3.65".
		textboxTemperature.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (!text.equals("")) {
					// Any dot the user types is dropped too, so the decimal point always sits two
					// digits from the end.
					float value = Float.parseFloat(text.replace(".", ""));
					value /= 100;
					
					// Zero, for example from typing "0" or deleting down to "0.00", clears the
					// field instead of showing "0.00".
					if (value == 0) {
						textboxTemperature.setText("");
					} else {
						String newValue = String.format(Locale.US, "%.2f", value);
						// setText calls this watcher again. The equality check ends that loop,
						// because the reformatted text already matches its own formatted value,
						// for example "36.50" giving 3650 / 100 = 36.50.
						if (!text.equals(newValue)) {
							textboxTemperature.setText(newValue);
							// Puts the cursor back at the end, so the next digit is added on the
							// right.
							textboxTemperature.setSelection(textboxTemperature.getText().length());
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		textboxWeight.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (!text.equals("")) {
					// Caps the field length before reformatting. Values starting with "1" may use
					// 5 characters, such as "105.2", and all others 4, such as "65.2". This keeps
					// weights below 100 to two integer digits.
					InputFilter[] filters = new InputFilter[1];
					if (text.startsWith("1")) {
						filters[0] = new InputFilter.LengthFilter(5);
					} else {
						filters[0] = new InputFilter.LengthFilter(4);
					}
					textboxWeight.setFilters(filters);
					
					// Same shifting scheme as the temperature field but with one implied decimal.
					// Typing 6, 5, 2 gives "0.6", "6.5" and then "65.2".
					float value = Float.parseFloat(text.replace(".", ""));
					value /= 10;
					
					if (value == 0) {
						textboxWeight.setText("");
					} else {
						String newValue = String.format(Locale.US, "%.1f", value);
						if (!text.equals(newValue)) {
							textboxWeight.setText(newValue);
							textboxWeight.setSelection(textboxWeight.getText().length());
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		textboxFat.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (!text.equals("")) {
					// Same one-decimal scheme as weight but with no length cap: "2", "23", "231"
					// show as "0.2", "2.3", "23.1".
					float value = Float.parseFloat(text.replace(".", ""));
					value /= 10;
					
					if (value == 0) {
						textboxFat.setText("");
					} else {
						String newValue = String.format(Locale.US, "%.1f", value);
						if (!text.equals(newValue)) {
							textboxFat.setText(newValue);
							textboxFat.setSelection(textboxFat.getText().length());
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// onCreate always starts from a null field, so this shows the dialog that covers the
		// initial load.
		if (progressDialog == null) {
			progressDialog = showWaitDialog();
		}
		doExecuteApi();
	}

	/**
	 * Fetches the stored record for the user and date and copies it into the widgets. The dialog
	 * is dismissed on success, on a non-zero status and on error.
	 */
	private void doExecuteApi() {
		String user_id = readStringSetting("SETTING_KEY_LOGIN_USER_ID");
		
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("user_id", user_id));
		requestParams.add(new BasicNameValuePair("condition_date", date));
		
		Communication.ajax(View0041.this, "user/getCondition", requestParams, new IAjaxTask() {
			@Override
			public void Success(JSONObject json) {
				try {
					int status = Common.getIntFromJson(json, "status");
					if (status == 0) {
						// A status of 0 means the request succeeded; any other status shows the
						// server's message and leaves the widgets as they are.
						JSONObject userCondition = Common.getJsonObject(json, "userCondition");
						
						String feeling = Common.getStringFromJson(userCondition, "feeling");
						
						String memo01 = Common.getStringFromJson(userCondition, "memo01");
						String memo02 = Common.getStringFromJson(userCondition, "memo02");
						String memo03 = Common.getStringFromJson(userCondition, "memo03");
						String memo04 = Common.getStringFromJson(userCondition, "memo04");
						String memo05 = Common.getStringFromJson(userCondition, "memo05");
						String memo06 = Common.getStringFromJson(userCondition, "memo06");
						String memo07 = Common.getStringFromJson(userCondition, "memo07");
						String memo08 = Common.getStringFromJson(userCondition, "memo08");
						String memo09 = Common.getStringFromJson(userCondition, "memo09");
						String memo10 = Common.getStringFromJson(userCondition, "memo10");
						
						String temperature = Common.getStringFromJson(userCondition, "temperature");
						String weight = Common.getStringFromJson(userCondition, "weight");
						String fat = Common.getStringFromJson(userCondition, "fat");
						
						// This flag is read from the top level of the response, not from
						// userCondition like the other fields.
						String is_menstruation = Common.getStringFromJson(json, "is_menstruation");
						
						// Missing values are treated as unset. Toggles default to "0", which
						// checks nothing, and numbers default to "", which leaves the fields
						// blank.
						if (feeling == null) {
							feeling = "0";
						}
						
						if (memo01 == null) {
							memo01 = "0";
						}
						if (memo02 == null) {
							memo02 = "0";
						}
						if (memo03 == null) {
							memo03 = "0";
						}
						if (memo04 == null) {
							memo04 = "0";
						}
						if (memo05 == null) {
							memo05 = "0";
						}
						if (memo06 == null) {
							memo06 = "0";
						}
						if (memo07 == null) {
							memo07 = "0";
						}
						if (memo08 == null) {
							memo08 = "0";
						}
						if (memo09 == null) {
							memo09 = "0";
						}
						if (memo10 == null) {
							memo10 = "0";
						}
						
						if (temperature == null) {
							temperature = "";
						}
						if (weight == null) {
							weight = "";
						}
						if (fat == null) {
							fat = "";
						}
						
						if (is_menstruation == null) {
							is_menstruation = "0";
						}
						
						// At most one feeling button ends up checked, because only one value can
						// match; values outside "1" to "5" leave all five unchecked.
						buttonFeeling01.setChecked(feeling.equals("1"));
						buttonFeeling02.setChecked(feeling.equals("2"));
						buttonFeeling03.setChecked(feeling.equals("3"));
						buttonFeeling04.setChecked(feeling.equals("4"));
						buttonFeeling05.setChecked(feeling.equals("5"));
						
						buttonMemo01.setChecked(memo01.equals("1"));
						buttonMemo02.setChecked(memo02.equals("1"));
						buttonMemo03.setChecked(memo03.equals("1"));
						buttonMemo04.setChecked(memo04.equals("1"));
						buttonMemo05.setChecked(memo05.equals("1"));
						buttonMemo06.setChecked(memo06.equals("1"));
						buttonMemo07.setChecked(memo07.equals("1"));
						buttonMemo08.setChecked(memo08.equals("1"));
						buttonMemo09.setChecked(memo09.equals("1"));
						buttonMemo10.setChecked(memo10.equals("1"));
						
						// Server numbers must be rewritten to the watchers' decimal places before
						// setText. The watchers would otherwise reread them: a raw "36.5" would
						// become 365 / 100 = 3.65, while "36.50" passes through unchanged.
						if (!temperature.equals("")) {
							temperature = String.format(Locale.US, "%.2f", Float.parseFloat(temperature));
						}
						if (!weight.equals("")) {
							weight = String.format(Locale.US, "%.1f", Float.parseFloat(weight));
						}
						if (!fat.equals("")) {
							fat = String.format(Locale.US, "%.1f", Float.parseFloat(fat));
						}
						textboxTemperature.setText(temperature);
						textboxWeight.setText(weight);
						textboxFat.setText(fat);
						
						buttonMenstruation.setChecked(is_menstruation.equals("1"));
						// A day already marked "1" shows as checked and locked, so the user cannot
						// change it here.
						buttonMenstruation.setEnabled(!is_menstruation.equals("1"));
					} else {
						String message = Common.getStringFromJson(json, "message");
						showAlert(message);
					}
				} finally {
					// Runs in finally, so the dialog also closes if filling the widgets throws.
					if (progressDialog != null && progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception ex) {
							// memo :ダイアログの終了Exception対策
						}
					}
				}
			}

			@Override
			public void Error() {
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {
						// memo :ダイアログの終了Exception対策
					}
				}
			}
		});
	}

	/**
	 * Reads every widget into a user/setCondition request for the same user and date. On success
	 * it moves to View0043; otherwise it shows the server message and the user stays on this
	 * screen.
	 */
	private void doExecuteRegister() {
		String user_id = readStringSetting("SETTING_KEY_LOGIN_USER_ID");
		
		// The first checked button from 1 to 5 sets the value. The click listeners keep at most
		// one checked, so "0" means no feeling is chosen.
		String feeling = "0";
		if (buttonFeeling01.isChecked()) {
			feeling = "1";
		} else if (buttonFeeling02.isChecked()) {
			feeling = "2";
		} else if (buttonFeeling03.isChecked()) {
			feeling = "3";
		} else if (buttonFeeling04.isChecked()) {
			feeling = "4";
		} else if (buttonFeeling05.isChecked()) {
			feeling = "5";
		}
		
		String memo01 = "0";
		if (buttonMemo01.isChecked()) {
			memo01 = "1";
		}
		String memo02 = "0";
		if (buttonMemo02.isChecked()) {
			memo02 = "1";
		}
		String memo03 = "0";
		if (buttonMemo03.isChecked()) {
			memo03 = "1";
		}
		String memo04 = "0";
		if (buttonMemo04.isChecked()) {
			memo04 = "1";
		}
		String memo05 = "0";
		if (buttonMemo05.isChecked()) {
			memo05 = "1";
		}
		String memo06 = "0";
		if (buttonMemo06.isChecked()) {
			memo06 = "1";
		}
		String memo07 = "0";
		if (buttonMemo07.isChecked()) {
			memo07 = "1";
		}
		String memo08 = "0";
		if (buttonMemo08.isChecked()) {
			memo08 = "1";
		}
		String memo09 = "0";
		if (buttonMemo09.isChecked()) {
			memo09 = "1";
		}
		String memo10 = "0";
		if (buttonMemo10.isChecked()) {
			memo10 = "1";
		}
		
		// The three numbers are sent as displayed text, already in the watchers' fixed-decimal
		// form, or as "" when a field is blank.
		String temperature = textboxTemperature.getText().toString();
		String weight = textboxWeight.getText().toString();
		String fat = textboxFat.getText().toString();
		
		// Sends "1" only when the toggle is enabled and checked. A day locked by the loaded
		// record, or an unchecked toggle, sends an empty value rather than "0".
		String menstruation = "";
		if (buttonMenstruation.isEnabled()) {
			if (buttonMenstruation.isChecked()) {
				menstruation = "1";
			}
		}
		
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("user_id", user_id));
		requestParams.add(new BasicNameValuePair("condition_date", date));
		requestParams.add(new BasicNameValuePair("feeling", feeling));
		requestParams.add(new BasicNameValuePair("memo01", memo01));
		requestParams.add(new BasicNameValuePair("memo02", memo02));
		requestParams.add(new BasicNameValuePair("memo03", memo03));
		requestParams.add(new BasicNameValuePair("memo04", memo04));
		requestParams.add(new BasicNameValuePair("memo05", memo05));
		requestParams.add(new BasicNameValuePair("memo06", memo06));
		requestParams.add(new BasicNameValuePair("memo07", memo07));
		requestParams.add(new BasicNameValuePair("memo08", memo08));
		requestParams.add(new BasicNameValuePair("memo09", memo09));
		requestParams.add(new BasicNameValuePair("memo10", memo10));
		requestParams.add(new BasicNameValuePair("temperature", temperature));
		requestParams.add(new BasicNameValuePair("weight", weight));
		requestParams.add(new BasicNameValuePair("fat", fat));
		requestParams.add(new BasicNameValuePair("menstruation", menstruation));
		
		Communication.ajax(View0041.this, "user/setCondition", requestParams, new IAjaxTask() {
			@Override
			public void Success(JSONObject json) {
				try {
					int status = Common.getIntFromJson(json, "status");
					if (status == 0) {
						// Uses the same enabled-and-checked test as the request, so the
						// "menstruation_date" push tag is set to this date only when this save
						// marked the day.
						if (buttonMenstruation.isEnabled()) {
							if (buttonMenstruation.isChecked()) {
								Common.LogPush.setTag("menstruation_date", date);
							}
						}
						
						// Leaves for View0043 only after a successful save; a failed status keeps
						// this screen open with the user's edits.
						Intent intent = ScreenInstance.getView0043(date);
						startActivity(intent);
						finish();
					} else {
						String message = Common.getStringFromJson(json, "message");
						showAlert(message);
					}
				} finally {
					if (progressDialog != null && progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception ex) {
							// memo :ダイアログの終了Exception対策
						}
					}
				}
			}

			@Override
			public void Error() {
				// On a failed request the dialog is closed and nothing else happens, so the edits
				// stay on screen for another try.
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {
						// memo :ダイアログの終了Exception対策
					}
				}
			}
		});
	}
}

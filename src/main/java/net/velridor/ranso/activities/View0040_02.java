/*
 * Provides a full-screen dialog for entering the start and end dates of a record, prefilled from
 * the item passed to setItem or, if there is none, from today's date. Month values are kept
 * zero-based, as Calendar and DatePicker use them, and are shown plus one. Both calendar buttons
 * share one ExtendDatePickerDialog; its target text box decides which set of date fields onDateSet
 * updates. The register button sends the two text boxes to the host View0040 and closes the dialog
 * only after the save succeeds.
 */
package net.velridor.ranso.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Calendar;
import java.util.Date;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.ExtendDatePickerDialog;
import net.velridor.ranso.interfaces.ITask;

import org.json.JSONObject;

public class View0040_02 extends DialogFragment {
	// 日付入力ダイアログ
	private ExtendDatePickerDialog datePickerDialog = null;
	// 年
	private int yearFrom = 0;
	// 月
	private int monthOfYearFrom = 0;
	// 日
	private int dayOfMonthFrom = 0;
	// 年
	private int yearTo = 0;
	// 月
	private int monthOfYearTo = 0;
	// 日
	private int dayOfMonthTo = 0;

	// 開始日
	private EditText textboxDateFromView0040_02 = null;
	// 終了日
	private EditText textboxDateToView0040_02 = null;

	// 設定するﾃﾞｰﾀ
	private JSONObject item = null;

	// アイテムをセットします
	public void setItem(JSONObject value) {
		// Must be called before show, because onCreateDialog reads item when the dialog is built.
		this.item = value;
	}

//==================================================================================================
//	画面起動時の処理
//==================================================================================================
	/**
	 * ダイアログを作成します
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 新しくダイアログを作成します
		Dialog dialog = new Dialog(getActivity());
		// ダイアログスタイルを設定します
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// フルスクリーン
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// レイアウトを設定します
		dialog.setContentView(R.layout.view0040_02);
		// A transparent window background lets only the layout's own drawing be seen.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// 外側をタッチしても閉じないようにします
		dialog.setCanceledOnTouchOutside(false);
		//--------------------------------------------------------------
		// 画面をロードしたときの処理
		//--------------------------------------------------------------
		//---------------------
		// 閉じるボタンを設定
		//---------------------
		View buttonClose = dialog.findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ダイアログを閉じます
				dismiss();
			}
		});
		// テキストボックス
		textboxDateFromView0040_02 = (EditText)dialog.findViewById(R.id.textboxDateFromView0040_02);
		textboxDateToView0040_02 = (EditText)dialog.findViewById(R.id.textboxDateToView0040_02);
		// 既存ﾃﾞｰﾀが無くて新規登録の場合
		if (item == null) {
			//---------------------
			// 日付入力ダイアログの初期化
			//---------------------
			final Calendar calendar = Calendar.getInstance();
			// A new entry starts both dates at today, but only the start box is filled in below.
			yearFrom		= calendar.get(Calendar.YEAR);
			monthOfYearFrom	= calendar.get(Calendar.MONTH);
			dayOfMonthFrom	= calendar.get(Calendar.DAY_OF_MONTH);
			yearTo			= calendar.get(Calendar.YEAR);
			monthOfYearTo	= calendar.get(Calendar.MONTH);
			dayOfMonthTo	= calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			// 既存ﾃﾞｰﾀが有る場合
			String day_from	= Common.getStringFromJson(item, "date_from");
			String day_to	= Common.getStringFromJson(item, "date_to");
			yearFrom		= Common.getYearFromString(day_from);
			// The minus one turns a 1-based month into the 0-based value DatePicker expects. For
			// example, month 5 is stored as 4 and shown again as 4+1 = 5.
			monthOfYearFrom	= Common.getMonthFromString(day_from) - 1;
			dayOfMonthFrom	= Common.getDayFromString(day_from);
			yearTo			= Common.getYearFromString(day_to);
			monthOfYearTo	= Common.getMonthFromString(day_to) - 1;
			dayOfMonthTo	= Common.getDayFromString(day_to);
		}
		// Zero-padded: month index 0 with day 7 is shown as ".../01/07".
		textboxDateFromView0040_02.setText(String.format("%04d/%02d/%02d", yearFrom, (monthOfYearFrom + 1), dayOfMonthFrom));
		// The end box is filled only when editing, so a new entry starts with it empty.
		if (item != null) {
			textboxDateToView0040_02.setText(String.format("%04d/%02d/%02d", yearTo, (monthOfYearTo + 1), dayOfMonthTo));
		}
		//---------------------
		// 日付ｶﾚﾝﾀﾞｰを表示します
		//---------------------
		ImageButton buttonCalendarFrom = (ImageButton)dialog.findViewById(R.id.buttonCalendarFrom);
		// datePickerDialog is assigned at the end of onCreateDialog, before any click can happen.
		// The target is set before show so that onDateSet updates the right box.
		buttonCalendarFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 日付入力ダイアログを表示します
				datePickerDialog.setTarget(textboxDateFromView0040_02);
				datePickerDialog.show();
				DatePicker datePicker = datePickerDialog.getDatePicker();
				// After show, the picker is reset to the stored start date, with no change
				// listener.
				datePicker.init(yearFrom, monthOfYearFrom, dayOfMonthFrom, null);
			}
		});
		ImageButton buttonCalendarTo = (ImageButton)dialog.findViewById(R.id.buttonCalendarTo);
		buttonCalendarTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 日付入力ダイアログを表示します
				datePickerDialog.setTarget(textboxDateToView0040_02);
				datePickerDialog.show();
				DatePicker datePicker = datePickerDialog.getDatePicker();
				datePicker.init(yearTo, monthOfYearTo, dayOfMonthTo, null);
			}
		});
		// 登録ボタンを設定
		dialog.findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//----------------------------------------------------------
				// 必要ﾃﾞｰﾀを送信して登録します
				//----------------------------------------------------------
				String dateFrom = textboxDateFromView0040_02.getText().toString();
				String dateTo = textboxDateToView0040_02.getText().toString();
				// This cast requires the host activity to be View0040.
				View0040 activity = (View0040)getActivity();
				// On Error the dialog stays open, so the user can correct the input and try again.
				activity.doExecuteSetUserMenstruation(new ITask() {
					@Override
					public void Error() {
						// エラーの場合は何もしない
					}

					@Override
					public void Success() {
						// The Date constructor takes the year minus 1900 and a 0-based month,
						// which matches how the start fields are stored.
						Date date = new Date((yearFrom - 1900), monthOfYearFrom, dayOfMonthFrom);
						Common.LogPush.setTag("menstruation_date", date);
						// ダイアログを閉じます
						dismiss();
					}
				}, dateFrom, dateTo);
			}
		});
		//--------------------------------------------------------------
		// 日付を変更したときに呼ばれるイベント
		//--------------------------------------------------------------
		datePickerDialog = new ExtendDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener(){
			// The target is compared by reference; a target that is neither box leaves every field
			// and text unchanged.
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
				// 表示ﾃｷｽﾄﾎﾞｯｸｽを取得
				EditText textbox = datePickerDialog.getTarget();
				if (textbox == textboxDateFromView0040_02) {
					yearFrom		= year;
					monthOfYearFrom	= monthOfYear;
					dayOfMonthFrom	= dayOfMonth;
				} else if (textbox == textboxDateToView0040_02) {
					yearTo			= year;
					monthOfYearTo	= monthOfYear;
					dayOfMonthTo	= dayOfMonth;
				} else {
					return;
				}
				// The chosen date is shown in the same "yyyy/mm/dd" form the register button
				// sends.
				textbox.setText(String.format("%04d/%02d/%02d", year, (monthOfYear + 1), dayOfMonth));
			}
		}, yearFrom, monthOfYearFrom, dayOfMonthFrom);

		// 設定完了
		return dialog;
	}
}

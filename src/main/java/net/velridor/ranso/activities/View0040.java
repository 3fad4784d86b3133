/*
 * Shows a period-day summary and a history list fetched from the server, and lets the user add or
 * edit a record through the View0040_02 dialog. The dialog calls back into
 * doExecuteSetUserMenstruation, which saves the record and, on success, runs doExecuteApi again to
 * refresh the whole screen. The add button and list taps share updateMenstruationId: the add
 * button sets it to 0, and a tap sets it to the tapped record's id, which is then sent as "id".
 * Fetching and saving share one progress dialog field, which each callback dismisses when it
 * finishes.
 */
package net.velridor.ranso.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.Communication;
import net.velridor.ranso.classes.ExtendListView;
import net.velridor.ranso.interfaces.IAjaxTask;
import net.velridor.ranso.interfaces.ITask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class View0040 extends BaseActivity {
	// プログレスダイアログ
	private ProgressDialog progressDialog = null;

	// 生理日数
	private TextView textviewMenstruationDaysView0040 = null;
	// 前回生理
	private TextView textviewLastMenstruationView0040 = null;
	// 次回生理
	private TextView textviewNextMenstruationView0040 = null;
	// 過去のﾃﾞｰﾀを追加します
	private Button buttonMenstruation = null;
	// 生理一覧
	private ExtendListView listviewMenstruation = null;

	// 生理ﾃﾞｰﾀ
	private JSONArray menstruationList = null;

	// 修正用生理 No.
	private int updateMenstruationId = 0;

//==================================================================================================
//	画面起動時の処理
//==================================================================================================
	/**
	 * @see net.velridor.ranso.classes.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned ahead of super.onCreate, so any use BaseActivity makes of it during its own
		// onCreate already sees this value.
		screenName = "生理日管理";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view0040);

		//--------------------------------------------------------------
		// ヘッダーを更新
		//--------------------------------------------------------------
		buttonHeaderMenu.setVisibility(View.VISIBLE);
		// The header shows the title text in place of the logo image.
		imageHeaderLogo.setVisibility(View.GONE);
		textviewHeaderTitle.setVisibility(View.VISIBLE);
		textviewHeaderTitle.setText("生理日管理");

		//--------------------------------------------------------------
		// 画面を初期化
		//--------------------------------------------------------------
		// 生理日数
		textviewMenstruationDaysView0040 = (TextView)this.findViewById(R.id.textviewMenstruationDaysView0040);
		// 前回生理
		textviewLastMenstruationView0040 = (TextView)this.findViewById(R.id.textviewLastMenstruationView0040);
		// 次回生理
		textviewNextMenstruationView0040 = (TextView)this.findViewById(R.id.textviewNextMenstruationView0040);
		// 生理を新規登録します
		buttonMenstruation = (Button)this.findViewById(R.id.buttonMenstruation);
		// The add button resets updateMenstruationId to 0 and opens the dialog with no item, so
		// the next save never carries the id of a record that was edited earlier.
		buttonMenstruation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateMenstruationId = 0;
				// 生理日入力を行う画面を表示する
				View0040_02 newFragment = new View0040_02();
				newFragment.show(getSupportFragmentManager(), "");
			}
		});
		// 生理ﾃﾞｰﾀを表示します
		listviewMenstruation = (ExtendListView)this.findViewById(R.id.listviewMenstruation);
		// The row position indexes menstruationList, the same array the current adapter displays,
		// so the tapped JSON object is the record shown on that row.
		listviewMenstruation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent,
	        		View view,
	        		int position,
	        		long id) {
				// If the lookup throws JSONException, the tap is ignored and no dialog opens.
				try {
					JSONObject item = (JSONObject) menstruationList.get(position);
					// The record's id is stored before the dialog opens, so
					// doExecuteSetUserMenstruation sends it when the user saves.
					updateMenstruationId = Common.getIntFromJson(item, "id");
					// 生理日入力を行う画面を表示する
					View0040_02 newFragment = new View0040_02();
					// Passing the item makes the dialog prefill both date boxes from this record.
					newFragment.setItem(item);
				    newFragment.show(getSupportFragmentManager(), "");
				} catch (JSONException e) {
				}
			}
		});
		// 生理データを取得します
		if (this.progressDialog == null) {
			// A dialog is created only if none exists; both callbacks of doExecuteApi dismiss it.
			this.progressDialog = this.showWaitDialog();
		}
		this.doExecuteApi();
	}

//==================================================================================================
//	生理データを取得します
//==================================================================================================
	private void doExecuteApi() {
		// 保存されている値を取得
		String user_id = this.readStringSetting("SETTING_KEY_LOGIN_USER_ID");
		// The fetch request carries only the logged-in user id read from saved settings.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user_id",	user_id));
		//----------------------------------------------------------
		// 生理データを取得します
		//----------------------------------------------------------
		Communication.ajax(this, "user/getMenstruation", nameValuePairs, new IAjaxTask() {
			// タスク完了時の処理
			@Override
			public void Success(JSONObject json) {
				try {
					int status = Common.getIntFromJson(json, "status");
					// On a non-zero status the server message is shown and the screen keeps its
					// previous values; the finally block still dismisses the progress dialog.
					if (status != 0) {
						String message = Common.getStringFromJson(json, "message");
						showAlert(message);
						return;
					}
					// 生理日数:         数値
					// 前回生理:         日付
					// 次回生理(予定):   日付
					// 生理ﾃﾞｰﾀ:         JSONArray
					int days = Common.getIntFromJson(json, "days");
					String dateFrom = Common.getStringFromJson(json, "dateFrom");
					String nextDate = Common.getStringFromJson(json, "nextDate");
					// The day count is shown as a plain integer, and server dates such as
					// "yyyy-mm-dd" are shown as "yyyy/mm/dd".
					textviewMenstruationDaysView0040.setText(String.format("%d", days));
					textviewLastMenstruationView0040.setText(dateFrom.replaceAll("-", "/"));
					textviewNextMenstruationView0040.setText(nextDate.replaceAll("-", "/"));
					// 生理ﾃﾞｰﾀを取得します
					menstruationList = Common.getJsonArray(json, "menstruation");
					MenstruationItemAdapter menstruationAdapter = new MenstruationItemAdapter(View0040.this);
					menstruationAdapter.setMenstruationList(menstruationList);
					listviewMenstruation.setAdapter(menstruationAdapter);
					listviewMenstruation.setExpanded(true);
				} finally {
					// Runs on a normal finish and on the early return alike; any exception from
					// dismiss is ignored.
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
							}
						}
					}
				}
			}

			@Override
			public void Error() {
				// On a communication error only the wait dialog is closed, and the screen keeps
				// whatever it showed last.
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
				}
			}
		});
	}

//==================================================================================================
//	生理ﾃﾞｰﾀを登録します
//==================================================================================================
	public void doExecuteSetUserMenstruation(final ITask task, String fromDate, String toDate) {
		// A new wait dialog opens only when none is showing, so a second one is not stacked over a
		// visible one.
		if (this.progressDialog == null || !this.progressDialog.isShowing()) {
			this.progressDialog = this.showWaitDialog();
		}
		// 保存されている値を取得
		String user_id = this.readStringSetting("SETTING_KEY_LOGIN_USER_ID");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user_id",	user_id));
		// This is the reverse of the display conversion: "yyyy/mm/dd" becomes "yyyy-mm-dd".
		// date_to is whatever the text box holds, which stays empty for a new entry if no end date
		// was picked.
		nameValuePairs.add(new BasicNameValuePair("date_from",	fromDate.replaceAll("/", "-")));
		nameValuePairs.add(new BasicNameValuePair("date_to",	toDate.replaceAll("/", "-")));
		// For example, after the add button this sends "0"; after a tap on a record with id 12 it
		// sends "12".
		nameValuePairs.add(new BasicNameValuePair("id",			String.format("%d", this.updateMenstruationId)));
		Communication.ajax(this, "user/setMenstruation", nameValuePairs, new IAjaxTask() {
			// タスク完了時の処理
			@Override
			public void Success(JSONObject json) {
				try {
					// On failure, the caller's task.Error runs after the alert, so the dialog
					// learns that the save did not succeed.
					int status = Common.getIntFromJson(json, "status");
					if (status != 0) {
						String message = Common.getStringFromJson(json, "message");
						showAlert(message);
						task.Error();
						// On success, doExecuteApi starts a refetch before task.Success is called.
						// This finally block then dismisses the shared progress dialog, so the
						// refetch runs with no wait dialog showing.
						return;
					}
					//----------------------------------
					// 再取得
					//----------------------------------
					doExecuteApi();
					//----------------------------------
					// 完了を通知
					//----------------------------------
					task.Success();
				} finally {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
							}
						}
					}
				}
			}

			@Override
			public void Error() {
				// The dialog's callback is notified before the progress dialog is closed.
				task.Error();
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
				}
			}
		});
	}

//==================================================================================================
//	一覧アダプタ
//==================================================================================================
	public class MenstruationItemAdapter extends BaseAdapter {
	    // 一覧
	    private JSONArray menstruationList;

	    /**
	     * The inflater is taken from the context passed to the constructor and used for every row.
	     */
	    private LayoutInflater layoutInflater = null;
	    private Context context;

        // コンストラクタ
	    public MenstruationItemAdapter(Context context) {
	    	this.context = context;
	        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    // 項目をセット
	    public void setMenstruationList(JSONArray list) {
	    	// Keeps a reference to the array object the activity holds, not a copy.
	    	menstruationList = list;
	    }

        /**
         * setMenstruationList must be called before the adapter is attached, otherwise the list is
         * null here.
         */
        @Override
        public int getCount() {
            // 一覧数を返す
            return menstruationList.length();
        }

        @Override
        public Object getItem(int position) {
            // 項目を取得
        	Object item = null;
			// Returns null if the index lookup throws JSONException.
			try {
				item = menstruationList.get(position);
			} catch (JSONException e) {
			}
            return item;
        }

        @Override
        public long getItemId(int position) {
            // 項目IDを返す
        	long itemId = 0;
        	// Returns the record's "id", or 0 if the lookup or cast fails.
        	try {
        		JSONObject jsonObject = (JSONObject)menstruationList.get(position);
				itemId = Common.getIntFromJson(jsonObject, "id");
			} catch (JSONException e) {
			}
            return itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // レイアウトを読み込み
            if (convertView == null) {
                // A row is inflated only when no recycled view is given. Every branch below sets
                // all four fields, so a reused row shows no leftover data.
                convertView = layoutInflater.inflate(R.layout.view0040_01, parent, false);
            }
            //----------------------------------------------------------------------------------
            // 1:開始日:     	 text    [date_from]
            // 2:終了日:     	 text    [date_to]
            // 3:周期:			 text    [cycle]
            //----------------------------------------------------------------------------------
            // これでitemのﾃﾞｰﾀを取得
            JSONObject item = (JSONObject)getItem(position);
            String date_from = Common.getStringFromJson(item, "date_from");
            String date_to = Common.getStringFromJson(item, "date_to");
            String cycle = Common.getStringFromJson(item, "cycle");
            // 各要素を取得
            TextView textviewCountView0040_01 = (TextView)convertView.findViewById(R.id.textviewCountView0040_01);
            TextView textviewFromDateView0040_01 = (TextView)convertView.findViewById(R.id.textviewFromDateView0040_01);
            TextView textviewToDateView0040_01 = (TextView)convertView.findViewById(R.id.textviewToDateView0040_01);
            TextView textviewCycleView0040_01 = (TextView)convertView.findViewById(R.id.textviewCycleView0040_01);
            // 各要素にﾃﾞｰﾀを入れていく
            if (position == 0) {
                // Row labels depend on position: 0 is "前回", 1 is "前々回", and any later row is
                // (position+1) followed by "回前". For example, position 2 gives "3回前".
                textviewCountView0040_01.setText("前回");
	            textviewFromDateView0040_01.setText(Common.toDateFormat(date_from));
	            textviewToDateView0040_01.setText(Common.toDateFormat(date_to));
            } else if (position == 1) {
                textviewCountView0040_01.setText("前々回");
	            textviewFromDateView0040_01.setText(Common.toDateFormat(date_from));
	            textviewToDateView0040_01.setText(Common.toDateFormat(date_to));
            } else {
                textviewCountView0040_01.setText(String.format("%d回前", (position + 1)));
	            textviewFromDateView0040_01.setText(Common.toDateFormat(date_from));
	            textviewToDateView0040_01.setText(Common.toDateFormat(date_to));
            }
            // A cycle of "0" hides the field but keeps its space (INVISIBLE); any other value is
            // shown in parentheses, so "28" becomes "(28)".
            if (cycle.equals("0")) {
                textviewCycleView0040_01.setVisibility(View.INVISIBLE);
            } else {
	            textviewCycleView0040_01.setText("(" + cycle + ")");
	            textviewCycleView0040_01.setVisibility(View.VISIBLE);
            }
            // XML化したビューを戻す
            return convertView;
        }
	}
}

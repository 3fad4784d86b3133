/*
 * Shows a month calendar grid loaded from the server, lets the user step between months and opens
 * a day's screen when a cell is tapped. The shown month lives in `date`. The prev and next buttons
 * shift it by one month and call showDate. showDate updates the header label and limits navigation
 * to six months either side of the current month, then shows a wait dialog and calls doExecApi.
 * doExecApi posts user_id, year and month to "user/getCalendar". On success, the returned
 * "calendar" array feeds both the grid adapter and the tap handler, and the grid height is sized
 * to its week count. showDate also runs whenever the window regains focus, so coming back from a
 * day screen reloads the month.
 */
package net.velridor.ranso.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.Communication;
import net.velridor.ranso.classes.ScreenInstance;
import net.velridor.ranso.interfaces.IAjaxTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class View0042 extends BaseActivity {

	/**
	 * Shared by showDate, which creates it, and both API callbacks, which dismiss it.
	 */
	private ProgressDialog progressDialog = null;
	
	private TextView textviewYearMonth = null;
	private ImageButton buttonPrev = null;
	private ImageButton buttonNext = null;
	private GridView gridCalendar = null;

	/**
	 * Month being shown. The buttons rewrite it in "yyyy-MM-01" form, but a non-empty intent extra
	 * is used exactly as passed.
	 */
	private String date = null;
	/**
	 * Replaced on each successful load. The item click handler indexes it by grid position, so it
	 * must be the same array the adapter was given.
	 */
	private JSONArray calendarList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view0042);
		
		date = getIntent().getStringExtra("date");
		
		// An empty extra means the current month: today's date formatted with "yyyy-MM-01" gives
		// the first day of this month.
		if ( date.equals("") ) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-01");
			Date now = new Date();
			date = sdf.format(now);
		}
		
		buttonHeaderMenu.setVisibility(View.VISIBLE);
		imageHeaderLogo.setVisibility(View.GONE);
		textviewHeaderTitle.setVisibility(View.VISIBLE);
		textviewHeaderTitle.setText("カレンダー");
		
		textviewYearMonth = (TextView) findViewById(R.id.textviewYearMonth);
		
		buttonPrev = (ImageButton) findViewById(R.id.buttonPrev);
		buttonPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The shifted Date is formatted again with day 01, so `date` always stays on a
				// month start after a button press.
				Date newDate = Common.monthAdd(date, -1);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-01");
				date = sdf.format(newDate);
				
				showDate();
			}
		});
		
		buttonNext = (ImageButton) findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Date newDate = Common.monthAdd(date, 1);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-01");
				date = sdf.format(newDate);
				
				showDate();
			}
		});
		
		gridCalendar = (GridView) findViewById(R.id.gridCalendar);
		gridCalendar.setOnItemClickListener(new GridView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// This local `date` holds the tapped cell's "date" value, not the displayed
					// month, and passes it to the day screen. A JSONException makes the tap do
					// nothing.
					String date = Common.getStringFromJson((JSONObject) calendarList.get(position), "date");
					Intent intent = ScreenInstance.getView0041(date);
					startActivity(intent);
				} catch (JSONException e) {
				}
			}
			
		});
		
		showDate();
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Also fires when the window first gains focus after onCreate, so the month is requested
		// again at that point.
		if ( hasFocus ) {
			showDate();
		}
	}
	
	private void showDate() {
		
		// Both values come from `date` through Common helpers. The label then reads, for example,
		// "2025年 3月" for year 2025, month 3.
		int year = Common.getYearFromString(date);
		int month = Common.getMonthFromString(date);
		
		Date now = new Date();
		
		textviewYearMonth.setText(String.format("%d年 %d月", year, month));

		Date before6Month = Common.monthAdd(date, -6);
		// If `date` minus six months equals the current month, the shown month is six months
		// ahead, so Next is hidden. For example, when the current month is 3, showing month 9 of
		// the same year hides Next.
		if ( before6Month.getYear()==now.getYear() && before6Month.getMonth()==now.getMonth() ) {
			buttonNext.setVisibility(View.INVISIBLE);
		} else {
			buttonNext.setVisibility(View.VISIBLE);
		}
		
		Date after6Month = Common.monthAdd(date, +6);
		// Mirror of the check above: if `date` plus six months is the current month, the shown
		// month is six months back, so Prev is hidden.
		if ( after6Month.getYear()==now.getYear() && after6Month.getMonth()==now.getMonth() ) {
			buttonPrev.setVisibility(View.INVISIBLE);
		} else {
			buttonPrev.setVisibility(View.VISIBLE);
		}
		
        // A dismissed dialog is replaced, so every refresh shows a wait dialog.
        if( progressDialog == null || !progressDialog.isShowing() ) {
        	progressDialog = showWaitDialog();
        }
		
		doExecApi();
	}
	
	private void doExecApi() {
		// Builds the request from the stored login user id and the numeric year and month of
		// `date`. The call is asynchronous, and the grid is rebuilt only in Success.
		String user_id = readStringSetting("SETTING_KEY_LOGIN_USER_ID");
		
		int year = Common.getYearFromString(date);
		int month = Common.getMonthFromString(date);
		
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("user_id", user_id));
		requestParams.add(new BasicNameValuePair("year", String.format("%d", year)));
		requestParams.add(new BasicNameValuePair("month", String.format("%d", month)));
		Communication.ajax(this, "user/getCalendar", requestParams, new IAjaxTask() {
			
			@Override
			public void Success(JSONObject json) {
				try {
					// Assigned to the activity field before the adapter is built, so later taps
					// look up the same entries the grid draws.
					calendarList = Common.getJsonArray(json, "calendar");
					
					CalendarItemAdapter calendarAdapter = new CalendarItemAdapter(View0042.this);
					calendarAdapter.setCalendarList(calendarList);
					gridCalendar.setAdapter(calendarAdapter);
					
					// Integer division gives full weeks. For 35 entries, count is 5 and the height
					// is (5*60+10) = 310 times Common.getSizeRate().
					int count = calendarList.length() / 7;
					LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)gridCalendar.getLayoutParams();
					param.height = (int) ((count*60+10) * Common.getSizeRate());
				} finally {
					if ( progressDialog != null && progressDialog.isShowing() ) {
						try {
							progressDialog.dismiss();
						} catch ( Exception ex ) {
							
						}    					
					}
				}
			}
			
			@Override
			public void Error() {
				if ( progressDialog != null && progressDialog.isShowing() ) {
					try {
						progressDialog.dismiss();
					} catch ( Exception ex ) {
						
					}    					
				}
			}
		});
	}
	
	/**
	 * One grid cell per array entry. Call setCalendarList before the adapter is attached,
	 * because getCount reads the array directly.
	 */
	public class CalendarItemAdapter extends BaseAdapter {

    	/**
    	 * This field hides the activity's calendarList inside the adapter. getCount, getItem and
    	 * the border logic all read this copy.
    	 */
    	private JSONArray calendarList;
    	
    	private LayoutInflater layoutInflater = null;
    	private Context context = null;

    	public CalendarItemAdapter(Context context) {
    		super();
    		
    		this.context = context;
    		
    		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

		public void setCalendarList(JSONArray calendarList) {
    		this.calendarList = calendarList;
    	}

		@Override
		public int getCount() {
			return calendarList.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the index cannot be read from the array.
			Object o = null;
			try {
				o = calendarList.get(position);
			} catch (JSONException e) {
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			long l = 0;
			try {
				// Uses the entry's "id" as the row id, falling back to 0 on a JSONException.
				l = Common.getIntFromJson((JSONObject) calendarList.get(position), "id");
			} catch (JSONException e) {
			}
			return l;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;

			if (v == null) {
				// A recycled cell is reused as is. Every view state below is set on both branches,
				// so no value from a previous day carries over.
				v = layoutInflater.inflate(R.layout.view0042_01, parent, false);
			}
			
			JSONObject json = (JSONObject)getItem(position);
			
			// Every flag is compared against the string "1". Any other value, including empty,
			// counts as off.
			String has_condition = Common.getStringFromJson(json, "has_condition");
			String is_today = Common.getStringFromJson(json, "is_today");
			String exercise_flg = Common.getStringFromJson(json, "exercise_flg");
			String is_fill = Common.getStringFromJson(json, "is_fill");
			String day = Common.getStringFromJson(json, "day");
			String type = Common.getStringFromJson(json, "type");
			String menstruation = Common.getStringFromJson(json, "menstruation");
			
			TextView textviewCalendarDate = (TextView) v.findViewById(R.id.textviewCalendarDate);
			ImageView imageExercise = (ImageView) v.findViewById(R.id.imageExercise);
			ImageView imageMemo = (ImageView) v.findViewById(R.id.imageMemo);
			ImageView imageStar = (ImageView) v.findViewById(R.id.imageStar);
			LinearLayout lineType = (LinearLayout) v.findViewById(R.id.lineType);

			LinearLayout lineTop = (LinearLayout) v.findViewById(R.id.lineTop);
			LinearLayout lineLeft = (LinearLayout) v.findViewById(R.id.lineLeft);
			LinearLayout lineRight = (LinearLayout) v.findViewById(R.id.lineRight);
			LinearLayout lineBottom = (LinearLayout) v.findViewById(R.id.lineBottom);
			
			textviewCalendarDate.setText(day);
			// Cells with is_fill "1" are drawn in the disabled colour. isEnabled also makes them
			// untappable.
			if ( is_fill.equals("1") ) {
				textviewCalendarDate.setTextColor(getResources().getColor(R.color.disabledtext));
			} else {
				textviewCalendarDate.setTextColor(getResources().getColor(R.color.text));
			}
			
			if ( exercise_flg.equals("1") ) {
				imageExercise.setVisibility(View.VISIBLE);
			} else {
				imageExercise.setVisibility(View.INVISIBLE);
			}
			if ( menstruation.equals("1") ) {
				imageStar.setVisibility(View.VISIBLE);
			} else {
				imageStar.setVisibility(View.INVISIBLE);
			}
			
			// Type "1" shows a pink bar and "3" a blue one. Every other value hides the bar but
			// keeps its space.
			if ( type.equals("1") ) {
				lineType.setBackgroundResource(R.color.pink);
				lineType.setVisibility(View.VISIBLE);
			} else if ( type.equals("3") ) {
				lineType.setBackgroundResource(R.color.blue);
				lineType.setVisibility(View.VISIBLE);
			} else {
				lineType.setVisibility(View.INVISIBLE);
			}
			
			if ( has_condition.equals("1") ) {
				imageMemo.setVisibility(View.VISIBLE);
			} else {
				imageMemo.setVisibility(View.INVISIBLE);
			}
			
			// Cell border widths: last row and last column close the grid, today gets a thicker frame
			int top = 1;
			int bottom = 0;
			int left = 1;
			int right = 0;
			
			double sizeRate = Common.getSizeRate();
			
			// Entries within the last seven positions form the bottom row and get a bottom border.
			// With 35 entries, positions 28 to 34 qualify.
			if ( (calendarList.length() - position) <= 7 ) {
				bottom = 1;
			}
			// Position 6 of each week (6, 13, 20…) is the rightmost column and closes the grid on
			// the right.
			if ( (position %7) == 6 ) {
				right = 1;
			}
			// Today overrides all four widths, whatever row or column it is in. Each width is then
			// multiplied by Common.getSizeRate() and truncated to whole pixels.
			if ( is_today.equals("1") ) {
				top = 3;
				bottom = 2;
				left = 3;
				right = 2;
			}

			((RelativeLayout.LayoutParams) lineTop.getLayoutParams()).height = (int)(top*sizeRate);
			((RelativeLayout.LayoutParams) lineBottom.getLayoutParams()).height = (int)(bottom*sizeRate);
			((RelativeLayout.LayoutParams) lineLeft.getLayoutParams()).width = (int)(left*sizeRate);
			((RelativeLayout.LayoutParams) lineRight.getLayoutParams()).width = (int)(right*sizeRate);
			
			return v;
		}

		@Override
	    public boolean isEnabled(int position) {    
	        // A cell is tappable only if it is not a fill cell and its date is not after today.
	        // Both dates become yyyyMMdd integers, for example "2025-03-14" becomes 20250314, so a
	        // plain numeric comparison orders them.
	        JSONObject json = (JSONObject)getItem(position);
			boolean b = false;
	        
			String is_fill = Common.getStringFromJson(json, "is_fill");
			if ( is_fill.equals("1") ) {
				b = false;
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				Date now = new Date();
				String sNow = sdf.format(now);
				String sDate = Common.getStringFromJson(json, "date").replace("-", "");
				
				if ( Integer.parseInt(sNow) >= Integer.parseInt(sDate) ) {
					b = true;
				}
			}
			
	        return b;
	    }	

    }
}

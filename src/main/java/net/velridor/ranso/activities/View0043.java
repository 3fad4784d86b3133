/*
 * Shows the logged-in user's daily weight, body fat and temperature as a horizontally scrolling
 * chart, fetched from the server. onCreate wires the buttons and waits for layoutGraph's first
 * layout; that listener computes graphHeight, removes itself and calls getCalendar. Its Success
 * callback fills graphData and the min/max fields, then builds day cells, run labels, background
 * images, marker lines and memo icons, and finally adds a GraphView that draws three polylines
 * from graphData. Scrolling maps the scroll offset to one entry through getGraphItem, and the
 * header, value labels and condition button follow that entry. graphData, cellWidth, sizeRate,
 * graphHeight and the min/max fields are shared by the listeners and GraphView, and graphData and
 * the min/max fields are set only in Success.
 */
package net.velridor.ranso.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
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
import net.velridor.ranso.classes.ExtendHorizontalScrollView;
import net.velridor.ranso.classes.ScreenInstance;
import net.velridor.ranso.interfaces.IAjaxTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class View0043 extends BaseActivity {

	/**
	 * Shown in onCreate, then dismissed by either the Success callback, in its finally block, or
	 * the Error callback of getCalendar.
	 */
	private ProgressDialog progressDialog = null;

	// 初期表示日付
	private String date = null;

	// 選択された日付
	private String selectedDate = null;

	// イベント・テクスト
	private LinearLayout layoutGraph = null;
	private ExtendHorizontalScrollView scrollGraph = null;
	private LinearLayout layoutTypeLabel = null;
	private ImageButton buttonCondition = null;

	// カレンダー情報
	private JSONArray graphData = null;

	// スマホ回転率
	private double sizeRate = 0;

	/**
	 * Base width of one day's column before scaling; cellWidth = floor(14 * sizeRate), so a
	 * sizeRate of 2 gives 28 px per day.
	 */
	private static final int CELL_WIDTH = 14;
	private int cellWidth = 0;

	/**
	 * layoutGraph receives the per-day background cells, layoutGraphBase the run images, marker
	 * lines, memo icons and GraphView, and layoutGraphOverlay the today line and the temperature
	 * reference line.
	 */
	private GraphView graphView = null;
	private RelativeLayout layoutGraphBase = null;
	private RelativeLayout layoutGraphOverlay = null;

	/**
	 * Measured height of layoutGraph at its first layout pass; graphHeight is derived from it.
	 */
	private int graphBaseHeight = 0;

	// グラフ要素
	private int max_weight = 0;
	/**
	 * Read from the server response rather than computed from the entries; GraphView scales weight
	 * and fat between these bounds.
	 */
	private int min_weight = 0;
	private int max_fat = 0;
	private int min_fat = 0;

	// 今日ライン右マージン
	private static final int TODAY_LINE_MARGIN_RIGHT = 80;

	// グラフの実サイズ
	private int graphHeight = 0;

	/**
	 * Kept in a field so the listener can pass itself to removeOnGlobalLayoutListener.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		screenName = "グラフ";

		super.onCreate(savedInstanceState);
		setContentView(R.layout.view0043);

		// <ヘッダー>

		// ヘッダーメニューボタン
		buttonHeaderMenu.setVisibility(View.VISIBLE);

		// ヘッダーロゴ
		imageHeaderLogo.setVisibility(View.GONE);

		// ヘッダータイトル
		textviewHeaderTitle.setVisibility(View.VISIBLE);
		textviewHeaderTitle.setText("");

		// </ヘッダー>


		// 戻ってきた時に選択された日付を保持する
		date = getIntent().getStringExtra("date");

		// An empty extra is replaced by today in yyyy-MM-dd form, the same form compared against
		// each entry's "date" when deciding where to scroll.
		if (date.equals("")) {
			date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}

		// 選択された日付
		selectedDate = date;

		// カレンダーボタン
		ImageButton buttonCalendar = (ImageButton) findViewById(R.id.buttonCalendar);
		buttonCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// selectedDate changes only when the condition button is pressed, not while
				// scrolling, so the calendar opens on the last date chosen there.
				Intent intent = ScreenInstance.getView0042(selectedDate);
				startActivity(intent);

			}
		});

		scrollGraph = (ExtendHorizontalScrollView) findViewById(R.id.scrollGraph);
		layoutTypeLabel = (LinearLayout) findViewById(R.id.layoutTypeLabel);
		buttonCondition = (ImageButton) findViewById(R.id.buttonCondition);
		layoutGraphBase = (RelativeLayout) findViewById(R.id.layoutGraphBase);
		layoutGraphOverlay = (RelativeLayout) findViewById(R.id.layoutGraphOverlay);
		layoutGraph = (LinearLayout) findViewById(R.id.layoutGraph);

		// スマホ回転率
		sizeRate = Common.getSizeRate();

		// セルの幅
		cellWidth = (int) Math.floor(CELL_WIDTH * sizeRate);

		// ダイアログ表示
		if (progressDialog == null)
		{
			progressDialog = this.showWaitDialog();
		}

		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

            	// Runs once layoutGraph has a real height; graphHeight keeps 120 * sizeRate of it
            	// free, e.g. 600 px at sizeRate 2 leaves 360 px for the chart.
            	graphBaseHeight = layoutGraph.getHeight();

            	// グラフの高さ
            	graphHeight = (int) (graphBaseHeight - 120 * Common.getSizeRate());

                // Removed before fetching because adding views later triggers more layout passes,
                // which would otherwise call getCalendar again.
                removeOnGlobalLayoutListener(layoutGraph.getViewTreeObserver(), globalLayoutListener);

            	// サーバーから値を取得
            	getCalendar();

            }
        };

        layoutGraph.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);


		// 体調ボタン
		buttonCondition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The entry under the current scroll position decides which day the condition
				// screen opens for, and it becomes the new selectedDate.
				JSONObject item = getGraphItem(scrollGraph);

				String date = Common.getStringFromJson(item, "date");

				selectedDate = date;

				Intent intent = ScreenInstance.getView0041(selectedDate);
				startActivity(intent);

			}
		});

		// スクロールのイベント
		scrollGraph.setExtendScrollChangedListener(
				new ExtendHorizontalScrollView.ScrollChangedListener() {
					@Override
					public void onScrollChanged(ExtendHorizontalScrollView scrollView) {

						// On every scroll change, the entry under the reference point drives the
						// header (zero-padded month and day plus weekday) and the three value
						// labels.
						JSONObject item = getGraphItem(scrollView);

						String date = Common.getStringFromJson(item, "date");
						int month = Common.getMonthFromString(date);
						int day = Common.getDayFromString(date);

						textviewHeaderTitle.setText(String.format("%02d月 %02d日(%s)", month, day, Common.getWeekday(date)));

						TextView labelTemperature = (TextView) findViewById(R.id.labelTemperature);
						TextView labelWeight = (TextView) findViewById(R.id.labelWeight);
						TextView labelFat = (TextView) findViewById(R.id.labelFat);

						labelTemperature.setText(Common.getStringFromJson(item, "temperature"));
						labelWeight.setText(Common.getStringFromJson(item, "weight"));
						labelFat.setText(Common.getStringFromJson(item, "fat"));

						// 体調選択は選択可能な日のみOKにする
						String can_select = Common.getStringFromJson(item, "can_select");
						// Only entries whose can_select is "1" enable the button; every other
						// value disables it and draws it half transparent.
						buttonCondition.setEnabled(can_select.equals("1"));
						buttonCondition.setAlpha(can_select.equals("1") ? 1.0f : 0.5f);

					}
				}
		);

	}

	/**
	 * Picks the entry whose column sits under a fixed point screenWidth - 94 * sizeRate from the
	 * left of the visible area, plus half a cell. Example: sizeRate 2, cellWidth 28, screen width
	 * 720, scrollX 0 gives offset 720 - 188 + 14 = 546, and 546 / 28 selects entry 19.
	 */
	private JSONObject getGraphItem(ExtendHorizontalScrollView scrollView)
	{
		int x = scrollView.getScrollX();
		double offset = Common.getScreenWidth() - 94 * sizeRate + cellWidth / 2;
		// The compound assignment truncates the double offset back into the int x.
		x += offset;

		// x and cellWidth are both ints, so the quotient is already a whole number before
		// Math.round sees it.
		int position = Math.round(x / cellWidth);
		JSONObject item = Common.getJsonObject(graphData, position);

		return item;
	}

	/**
	 * A null observer is ignored; below API 16 the older method name is the one available.
	 */
	private static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener){
	    if (observer == null){
	        return;
	    }else{
	        if (Build.VERSION.SDK_INT < 16){
	            observer.removeGlobalOnLayoutListener(listener);
	        }else{
	            observer.removeOnGlobalLayoutListener(listener);
	        }
	    }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

	}

	// サーバーからカレンダー情報を取得
	private void getCalendar() {

		// ユーザーID
		String user_id = this.readStringSetting("SETTING_KEY_LOGIN_USER_ID");

		// The only request parameter is the stored login user id.
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("user_id", user_id));

		// Posts to user/getGraph; exactly one of Success or Error handles the reply.
		Communication.ajax(this, "user/getGraph", requestParams, new IAjaxTask() {

			@Override
			public void Success(JSONObject json) {

				// The finally block dismisses the loading dialog even if building the chart
				// throws.
				try {
					//JSONObjectからJSONArrayを取得する
					graphData = Common.getJsonArray(json, "graph");

					// 種類の幅
					int width = 0;

					// 一個前の種類を保持する
					String before = "";

					// ストライブ用
					boolean stripe = true;

					// セルの座標
					int left = 0;

					// 最高値最低値を求める
					max_weight = Common.getIntFromJson(json, "max_weight");
					// All four bounds come from top-level fields of the response, not from the
					// entries in "graph".
					min_weight = Common.getIntFromJson(json, "min_weight");
					max_fat = Common.getIntFromJson(json, "max_fat");
					min_fat = Common.getIntFromJson(json, "min_fat");

					// 背景色とグラフ部のヘッダ処理
					for (int i=0; i<graphData.length(); i++) {

						// One pass per day builds its column, run labels, selected-date scroll and
						// memo icons; index i also sets every x position as cellWidth * i.
						JSONObject item = Common.getJsonObject(graphData, i);
						String type = Common.getStringFromJson(item, "type");
						String date = Common.getStringFromJson(item, "date");

						// stripe restarts at true whenever the type changes, so each run begins
						// with the primary color of its type.
						if (!before.equals(type))
						{
							stripe = true;
						}

						// Each day adds one cellWidth-wide, full-height column to layoutGraph, so
						// column i starts at cellWidth * i.
						LinearLayout view = new LinearLayout(View0043.this);
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT);
						view.setLayoutParams(param);

						if (type.equals("1")) {
							view.setBackgroundResource(stripe?R.color.calendar_background_type1:R.color.calendar_background_type1_second);
						}
						else if (type.equals("2")) {
							view.setBackgroundResource(stripe?R.color.calendar_background_type2:R.color.calendar_background_type2_second);
						}
						else if (type.equals("3")) {
							view.setBackgroundResource(stripe?R.color.calendar_background_type3:R.color.calendar_background_type3_second);
						}
						else if (type.equals("4")) {
							view.setBackgroundResource(stripe?R.color.calendar_background_type4:R.color.calendar_background_type4_second);
						}

						// グラフ描画

						layoutGraph.addView(view);

						// Toggling per cell alternates the two shades inside a run.
						stripe = !stripe;

						// タイプ・ラベル
						if (i == 0)
						{
							// width counts the cells of the currently open run; the first entry
							// opens a run of 1 without emitting a label.
							width = 1;
						}
						else if (before.equals(type) && i != graphData.length()-1)
						{
							// A same-type entry that is not the last extends the open run; with a
							// single entry only the i == 0 branch runs, so no label is added.
							width++;
						}
						else {

							// A new type on the last day closes the open run, then a second pass
							// labels that day's own one-day run.
							int passes = (i == graphData.length()-1 && !before.equals(type)) ? 2 : 1;
							// Example with types 1,1,2: at the last entry the type changes, so
							// pass one labels the type-1 run of width 2 at left 0, and pass two
							// labels the new type-2 run of width 1 at left 2 * cellWidth. With
							// 1,1,1 one pass labels a run of width 3.
							for (int pass = 0; pass < passes; pass++) {
								// The last entry closes the open run and, of the same type, is counted
								// into that run's width.
								if (i == graphData.length()-1 && passes == 1)
								{
									width++;
								}

								TextView typeView = new TextView(View0043.this);

								// The label spans the whole run, 20 * sizeRate tall, and is sized
								// from before, the type of the run being closed.
								LinearLayout.LayoutParams typeViewParam = new LinearLayout.LayoutParams(cellWidth * width, (int) Math.floor(20 * sizeRate));
								typeView.setLayoutParams(typeViewParam);

								if (before.equals("1")) {
									typeView.setBackgroundResource(R.color.typelabel_background_type1);
									typeView.setText("リセット期");
								}
								else if (before.equals("2")) {
									typeView.setBackgroundResource(R.color.typelabel_background_type2);
									typeView.setText("アクティブ期");
								}
								else if (before.equals("3")) {
									typeView.setBackgroundResource(R.color.typelabel_background_type3);
									typeView.setText("デリケート期");
								}
								else if (before.equals("4")) {
									typeView.setBackgroundResource(R.color.typelabel_background_type4);
									typeView.setText("アンバランス期");
								}

								typeView.setTextColor(getResources().getColor(R.color.white));
								typeView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
								typeView.setLines  (1);
								typeView.setTextSize(TypedValue.COMPLEX_UNIT_PT  , 4.0f);
			        			typeView.setEllipsize(TextUtils.TruncateAt.END);

								layoutTypeLabel.addView(typeView);

								// グラフの背景
								ImageView imageView = new ImageView(View0043.this);

								// The run's background image has the same width as its label and
								// starts at the run's left edge.
								RelativeLayout.LayoutParams imageViewParam = new RelativeLayout.LayoutParams(typeViewParam.width, graphHeight);
								imageViewParam.leftMargin = left;
								imageView.setLayoutParams(imageViewParam);

								imageView.setScaleType(ImageView.ScaleType.FIT_XY);

								if (before.equals("1")) {
									imageView.setImageResource(R.drawable.hormon_balance_01_reset);
								}
								else if (before.equals("2")) {
									imageView.setImageResource(R.drawable.hormon_balance_02_active);
								}
								else if (before.equals("3")) {
									imageView.setImageResource(R.drawable.hormon_balance_03_delicate);
								}
								else if (before.equals("4")) {
									imageView.setImageResource(R.drawable.hormon_balance_04_unbalance);
								}

								layoutGraphBase.addView(imageView);

								// リセット期＝整理日
								if (before.equals("1")) {

									// 整理日ライン
									LinearLayout line = new LinearLayout(View0043.this);
									// A vertical line about one scaled pixel wide marks the first
									// day of a type-1 run, with a 34x12 mark image inset by 2 *
									// sizeRate.
									RelativeLayout.LayoutParams lineParam = new RelativeLayout.LayoutParams((int) sizeRate, graphHeight);
									lineParam.leftMargin = left;
									line.setLayoutParams(lineParam);
									line.setBackgroundColor(getResources().getColor(R.color.graph_reset_line));

									layoutGraphBase.addView(line);

									// 整理日テキスト
									ImageView imageView01 = new ImageView(View0043.this);
									RelativeLayout.LayoutParams imageViewParam01 = new RelativeLayout.LayoutParams((int) (34 * sizeRate), (int) (12 * sizeRate));
									imageViewParam01.topMargin = (int) (2 * sizeRate);
									imageViewParam01.leftMargin = (int) (left + 2 * sizeRate);
									imageView01.setLayoutParams(imageViewParam01);
									imageView01.setImageResource(R.drawable.mark_seiribi);

									layoutGraphBase.addView(imageView01);

								}
								// デリケート期＝排卵日
								else if (before.equals("3")) {

									// 排卵日ライン
									LinearLayout line = new LinearLayout(View0043.this);
									// Type-3 runs get the same line-and-mark treatment, using
									// their own color and mark image.
									RelativeLayout.LayoutParams lineParam = new RelativeLayout.LayoutParams((int) sizeRate, graphHeight);
									lineParam.leftMargin = left;
									line.setLayoutParams(lineParam);
									line.setBackgroundColor(getResources().getColor(R.color.graph_delicate_line));

									layoutGraphBase.addView(line);

									// 排卵日テキスト
									ImageView imageView02 = new ImageView(View0043.this);
									RelativeLayout.LayoutParams imageViewParam02 = new RelativeLayout.LayoutParams((int) (34 * sizeRate), (int) (12 * sizeRate));
									imageViewParam02.topMargin = (int) (2 * sizeRate);
									imageViewParam02.leftMargin = (int) (left + 2 * sizeRate);
									imageView02.setLayoutParams(imageViewParam02);
									imageView02.setImageResource(R.drawable.mark_hairanbi);

									layoutGraphBase.addView(imageView02);
								}

								// left moves past the closed run, and width and before are reset
								// so a second pass labels the new type as a one-day run.
								left += typeViewParam.width;
								width = 1;
								before = type;
							}
						}

						// Updated after the label logic because that logic compares the current
						// type with the previous day's type.
						before = type;

						if (selectedDate.equals(date))
						{
							// 選択されている年月日にスクロールさせる

							final int pos = i;

							scrollGraph.post(new Runnable() {
								@Override
								public void run() {
									// Inverse of getGraphItem: with cellWidth 28, screen width 720
									// and sizeRate 2, pos 19 gives 532 - 720 + 188 = 0, placing
									// entry 19 under the reference point. Posting defers the
									// scroll until after the views added in this pass.
									scrollGraph.scrollTo((int) (pos * cellWidth - Common.getScreenWidth() + 94 * sizeRate), 0);
								}
						    });

						}

						// アイコン表示
						int iconSize = (int) (20 * sizeRate);

						// Each memo flag equal to "1" adds a cellWidth-wide icon in column i.
						String memo01 = Common.getStringFromJson(item, "memo01");
						String memo02 = Common.getStringFromJson(item, "memo02");
						String memo03 = Common.getStringFromJson(item, "memo03");
						String memo09 = Common.getStringFromJson(item, "memo09");
						String memo10 = Common.getStringFromJson(item, "memo10");

						if (memo01.equals("1"))
						{
							ImageView imageView01 = new ImageView(View0043.this);

							RelativeLayout.LayoutParams imageViewParam = new RelativeLayout.LayoutParams(cellWidth, iconSize);
							imageViewParam.leftMargin = cellWidth * i;
							// Icons are stacked from the bottom in rows of 20 * sizeRate: memo01
							// at 80, memo02 at 60, memo03 at 40, memo09 at 20 and memo10 at 0, so
							// they never overlap.
							imageViewParam.bottomMargin = (int) (80 * sizeRate);
							imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

							imageView01.setLayoutParams(imageViewParam);

							imageView01.setImageResource(R.drawable.graph_mark_01);

							layoutGraphBase.addView(imageView01);
						}

						if (memo02.equals("1"))
						{
							ImageView imageView02 = new ImageView(View0043.this);

							RelativeLayout.LayoutParams imageViewParam = new RelativeLayout.LayoutParams(cellWidth, iconSize);
							imageViewParam.leftMargin = cellWidth * i;
							imageViewParam.bottomMargin = (int) (60 * sizeRate);
							imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

							imageView02.setLayoutParams(imageViewParam);

							imageView02.setImageResource(R.drawable.graph_mark_02);

							layoutGraphBase.addView(imageView02);
						}

						if (memo03.equals("1"))
						{
							ImageView imageView03 = new ImageView(View0043.this);

							RelativeLayout.LayoutParams imageViewParam = new RelativeLayout.LayoutParams(cellWidth, iconSize);
							imageViewParam.leftMargin = cellWidth * i;
							imageViewParam.bottomMargin = (int) (40 * sizeRate);
							imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

							imageView03.setLayoutParams(imageViewParam);

							imageView03.setImageResource(R.drawable.graph_mark_03);

							layoutGraphBase.addView(imageView03);

						}

						if (memo09.equals("1"))
						{
							ImageView imageView09 = new ImageView(View0043.this);

							RelativeLayout.LayoutParams imageViewParam = new RelativeLayout.LayoutParams(cellWidth, iconSize);
							imageViewParam.leftMargin = cellWidth * i;
							imageViewParam.bottomMargin = (int) (20 * sizeRate);
							imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

							imageView09.setLayoutParams(imageViewParam);

							imageView09.setImageResource(R.drawable.graph_mark_09);

							layoutGraphBase.addView(imageView09);

						}

						if (memo10.equals("1"))
						{
							ImageView imageView10 = new ImageView(View0043.this);

							RelativeLayout.LayoutParams imageViewParam = new RelativeLayout.LayoutParams(cellWidth, iconSize);
							imageViewParam.leftMargin = cellWidth * i;
							imageViewParam.bottomMargin = (int) (0 * sizeRate);
							imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

							imageView10.setLayoutParams(imageViewParam);

							imageView10.setImageResource(R.drawable.graph_mark_10);

							layoutGraphBase.addView(imageView10);

						}

					}

					// 今日の縦線
					LinearLayout view = new LinearLayout(View0043.this);
					// The today line is anchored to the overlay's right edge with an 80 * sizeRate
					// margin, not to a day column.
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(cellWidth, graphHeight);
					param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					param.rightMargin = (int) (TODAY_LINE_MARGIN_RIGHT * sizeRate);
					view.setLayoutParams(param);

					view.setBackgroundResource(R.color.graph_date_line);
					layoutGraphOverlay.addView(view);

					LinearLayout view01 = new LinearLayout(View0043.this);
					RelativeLayout.LayoutParams param01 = new RelativeLayout.LayoutParams(cellWidth, (int) (100 * sizeRate));
					param01.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					param01.rightMargin = (int) (TODAY_LINE_MARGIN_RIGHT * sizeRate);
					// A second segment of the same line continues below the chart area, starting
					// 20 * sizeRate below graphHeight.
					param01.topMargin = graphHeight + (int) (20 * sizeRate);
					view01.setLayoutParams(param01);

					view01.setBackgroundResource(R.color.graph_date_line);
					layoutGraphOverlay.addView(view01);

					// 36.70
					int y = (int) ((graphHeight - 20 * sizeRate) / 2.0 * 0.8f + (10 * sizeRate));

					// y places the 36.70 reference line. With graphHeight 400 and sizeRate 2, y =
					// 360 / 2 * 0.8 + 20 = 164 and topMargin = 159, near the 0.4 * 400 that
					// getTemperatureY yields for 36.7.
					LinearLayout view02 = new LinearLayout(View0043.this);
					RelativeLayout.LayoutParams param02 = new RelativeLayout.LayoutParams((int) Common.getScreenWidth(), (int) (sizeRate));

					param02.topMargin = (int) (y - 2.5 * sizeRate);
					view02.setLayoutParams(param02);

					view02.setBackgroundResource(R.color.graph_temperature_line);
					layoutGraphOverlay.addView(view02);

					int temperatureHeight = (int) (20 * sizeRate);

					TextView textView01 = new TextView(View0043.this);
					RelativeLayout.LayoutParams param0 = new RelativeLayout.LayoutParams((int) Common.getScreenWidth(), temperatureHeight);
					// The label's bottom edge sits on y, so the text appears just above the
					// reference line.
					param0.topMargin = y - temperatureHeight;
					param0.leftMargin = (int) (5 * sizeRate);
					textView01.setLayoutParams(param0);
					textView01.setTextColor(getResources().getColor(R.color.graph_temperature_line));
					textView01.setLines	 (1);
					textView01.setTextSize(TypedValue.COMPLEX_UNIT_PT  , 4.0f);
					textView01.setText("36.70");

					layoutGraphOverlay.addView(textView01);

					// 数字とマークの後にグラフを生成する
					graphView = new GraphView(View0043.this, cellWidth, graphHeight);
					// The drawing view spans every day column and is added last, so it is drawn
					// above the other children of layoutGraphBase.
					RelativeLayout.LayoutParams baseParam = new RelativeLayout.LayoutParams(cellWidth * graphData.length(), graphHeight);
					graphView.setLayoutParams(baseParam);

					layoutGraphBase.addView(graphView);

				}
				finally
				{

					// ローディングを閉じる
					if (progressDialog != null && progressDialog.isShowing())
					{
						// Any exception from dismiss is swallowed so the callback still returns
						// normally.
						try {
							progressDialog.dismiss();
						}
						catch (Exception e2) {

						}
					}

				}

			}

			@Override
			public void Error() {

				// ローディングを閉じる
				if (progressDialog != null && progressDialog.isShowing())
				{
					try {
						progressDialog.dismiss();
					}
					catch (Exception e2) {

					}
				}

			}

		});

	}

	/**
	 * Draws the weight, fat and temperature series over the day columns, reading graphData and the
	 * min/max fields from the enclosing activity.
	 */
	private class GraphView extends View
	{
		/**
		 * Copies of the activity's values taken at construction, used for x spacing and vertical
		 * scaling.
		 */
		private int cellWidth = 0;
		private int graphHeight = 0;

		// 重さと脂肪の最大値と最小値の値から、位置を割り出す
		public int getWeightY(float weight)
		{
			// Maps min_weight to the bottom (graphHeight) and max_weight to the top (0); with min
			// 40, max 60 and weight 50 the rate is 0.5, so y = graphHeight / 2.
			float rate = (weight - min_weight) / (max_weight - min_weight);
			rate = 1 - rate;

			return (int) (graphHeight * rate);
		}

		public int getFatY(float fat)
		{
			// Same scaling as weight, but between min_fat and max_fat.
			float rate = (fat - min_fat) / (max_fat - min_fat);
			rate = 1 - rate;

			return (int) (graphHeight * rate);
		}

		// 体温は35.5〜37.5の範囲で位置を割り出す
		public int getTemperatureY(float temperature)
		{
			// Fixed scale: 35.5 maps to graphHeight and 37.5 to 0, e.g. 36.5 gives rate 0.5 and y
			// = graphHeight / 2; values outside this range fall outside the view's height.
			float rate = (temperature - 35.5f) / 2f;
			rate = 1 - rate;

			return (int) (graphHeight * rate);
		}

		public GraphView(Context context, int cellWidth, int graphHeight) {

			super(context);

			this.cellWidth = cellWidth;
			this.graphHeight = graphHeight;
		}

		@Override
		protected void onDraw(Canvas canvas) {

			// 体重
			int before = -1;
			// before holds the previous point's x, and -1 means no point has been drawn yet, since
			// a real x is never negative.
			int beforeY = 0;
			boolean is_empty = false;

			for (int i=0; i<graphData.length(); i++) {

				JSONObject item = Common.getJsonObject(graphData, i);

				String weight = Common.getStringFromJson(item, "weight");

				// Missing or empty values draw nothing and set is_empty, so the next segment
				// across the gap is dashed.
				if (weight != null && !weight.equals("")) {

					// Points are centered in their day column: x = cellWidth * i + cellWidth / 2.
					int x = cellWidth * i + cellWidth / 2;
					int y = getWeightY(Float.parseFloat(weight));

					if (before != -1) {

						Paint paint = new Paint();

						if (is_empty)
						{
							// Dash and gap are each 2 * sizeRate long, marking segments that
							// bridge days without a value.
							paint.setPathEffect(new DashPathEffect(new float[] {(float) (2 * sizeRate), (float) (2 * sizeRate)}, 0));
						}

						paint.setStyle(Paint.Style.STROKE);
				    	paint.setColor(getResources().getColor(R.color.weight));
				    	paint.setStrokeWidth((float) (1 * sizeRate));

				        canvas.drawLine(before, beforeY, x, y, paint);

					}

					Paint paint2 = new Paint();
					paint2.setColor(getResources().getColor(R.color.weight));

			        // Each recorded value gets a filled dot of radius 5 * sizeRate, drawn after
			        // its connecting segment.
			        canvas.drawCircle(x, y, ((int) (5 * sizeRate)), paint2);

					before = x;
					beforeY = y;
					is_empty = false;
				}
				else
				{
					is_empty = true;
				}
			}

			// 脂肪
			before = -1;
			// Fat uses the same connect-and-dash logic as weight, with fresh state so the series
			// are not joined.
			beforeY = 0;
			is_empty = false;

			for (int i=0; i<graphData.length(); i++) {

				JSONObject item = Common.getJsonObject(graphData, i);

				String fat = Common.getStringFromJson(item, "fat");

				if (fat != null && !fat.equals("")) {

					int x = cellWidth * i + cellWidth / 2;
					int y = getFatY(Float.parseFloat(fat));

					if (before != -1) {

						Paint paint = new Paint();

						if (is_empty)
						{
							paint.setPathEffect(new DashPathEffect(new float[] {(float) (2 * sizeRate), (float) (2 * sizeRate)}, 0));
						}

						paint.setStyle(Paint.Style.STROKE);
				    	paint.setColor(getResources().getColor(R.color.fat));
				    	paint.setStrokeWidth((float) (1 * sizeRate));

				        canvas.drawLine(before, beforeY, x, y, paint);

					}

					Paint paint2 = new Paint();
					paint2.setColor(getResources().getColor(R.color.fat));

			        canvas.drawCircle(x, y, ((int) (5 * sizeRate)), paint2);

					before = x;
					beforeY = y;
					is_empty = false;
				}
				else
				{
					is_empty = true;
				}
			}

			// 体温
			before = -1;
			// Temperature repeats the same logic, scaled by getTemperatureY.
			beforeY = 0;
			is_empty = false;

			for (int i=0; i<graphData.length(); i++) {

				JSONObject item = Common.getJsonObject(graphData, i);

				String temperature = Common.getStringFromJson(item, "temperature");

				if (temperature != null && !temperature.equals("")) {

					int x = cellWidth * i + cellWidth / 2;
					int y = getTemperatureY(Float.parseFloat(temperature));

					if (before != -1) {

						Paint paint = new Paint();

						if (is_empty)
						{
							paint.setPathEffect(new DashPathEffect(new float[] {(float) (2 * sizeRate), (float) (2 * sizeRate)}, 0));
						}

						paint.setStyle(Paint.Style.STROKE);
				    	paint.setColor(getResources().getColor(R.color.temperature));
				    	paint.setStrokeWidth((float) (1 * sizeRate));

				        canvas.drawLine(before, beforeY, x, y, paint);

					}

					Paint paint2 = new Paint();
					paint2.setColor(getResources().getColor(R.color.temperature));

			        canvas.drawCircle(x, y, ((int) (5 * sizeRate)), paint2);

					before = x;
					beforeY = y;

					is_empty = false;
				}
				else
				{
					is_empty = true;
				}
			}

		}

	}

}

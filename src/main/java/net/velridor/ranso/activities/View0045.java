/*
 * Lists notices stored as JSON in the setting "SETTING_KEY_INFORMATION" and opens the detail
 * screen for a tapped entry. onCreate sets the header and tap handler, shows a wait dialog and
 * calls doExecApi. doExecApi runs synchronously with no network request: it parses the stored
 * text, takes its "information" array, binds it to the list and dismisses the dialog. The tap
 * handler reads the same array by position and passes the chosen object to
 * ScreenInstance.getView0046.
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
import android.widget.TextView;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.ExtendListView;
import net.velridor.ranso.classes.ScreenInstance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class View0045 extends BaseActivity {

	private ProgressDialog progressDialog = null;
	
	private int type = 0; 
	private ExtendListView listviewInformation = null;
	/**
	 * Set only by doExecApi. It stays null if parsing fails, in which case no adapter is attached.
	 */
	private JSONArray informationList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already in place while the base class
		// initialises.
		screenName = "お知らせ一覧";
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view0045);
		
		buttonHeaderBack.setVisibility(View.VISIBLE);
		imageHeaderLogo.setVisibility(View.GONE);
		textviewHeaderTitle.setVisibility(View.VISIBLE);
		textviewHeaderTitle.setText("お知らせ");
		
		listviewInformation = (ExtendListView) findViewById(R.id.listviewInformation);
		listviewInformation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Tapped position indexes the activity's array directly. A JSONException makes
					// the tap do nothing.
					JSONObject json = (JSONObject) informationList.get(position);
					Intent intent = ScreenInstance.getView0046(json);
					startActivity(intent);
				} catch (JSONException e) {
				}
			}
		});
		
        // In onCreate the field is still null, so the dialog is always shown here. doExecApi
        // dismisses it before this method returns.
        if( progressDialog == null ) {
        	progressDialog = showWaitDialog();
        }
        
		doExecApi();
	}	
	
	private void doExecApi() {
		try {
			String value = readStringSetting("SETTING_KEY_INFORMATION");
			
			// A malformed stored value throws JSONException. It is caught below, leaving the list
			// empty while the dialog is still dismissed.
			informationList = Common.getJsonArray(new JSONObject(value), "information");
		
			InformationItemAdapter informationAdapter = new InformationItemAdapter(View0045.this);
			informationAdapter.setInformationList(informationList);
			listviewInformation.setAdapter(informationAdapter);
			listviewInformation.setExpanded(true);
			
		} catch (JSONException e) {
		} finally {
			if ( progressDialog != null && progressDialog.isShowing() ) {
				try {
					progressDialog.dismiss();
				} catch ( Exception ex ) {
				}    					
			}
		}								
	}
	
	/**
	 * One row per notice. setInformationList must be called before the adapter is attached,
	 * because getCount reads the array with no null check.
	 */
	public class InformationItemAdapter extends BaseAdapter {

    	private JSONArray informationList;
    	
    	private LayoutInflater layoutInflater = null;
    	private Context context = null;

    	public InformationItemAdapter(Context context) {
    		super();
    		
    		this.context = context;
    		
    		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

		public void setInformationList(JSONArray informationList) {
    		this.informationList = informationList;
    	}

		@Override
		public int getCount() {
			return informationList.length();
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			try {
				o = informationList.get(position);
			} catch (JSONException e) {
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			// Row id is the entry's "id" value, or 0 if the entry cannot be read.
			long l = 0;
			try {
				l = Common.getIntFromJson((JSONObject) informationList.get(position), "id");
			} catch (JSONException e) {
			}
			return l;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;

			if (v == null) {
				// A recycled row is reused, and both text fields are overwritten below, so no old
				// content remains.
				v = layoutInflater.inflate(R.layout.view0045_01, parent, false);
			}
			
			JSONObject json = (JSONObject)getItem(position);
			
			// Shows date_from as stored, with no date reformatting.
			String date_from = Common.getStringFromJson(json, "date_from");
			String title = Common.getStringFromJson(json, "title");
			
			TextView textviewInformationDateView0045_01 = (TextView) v.findViewById(R.id.textviewInformationDateView0045_01);
			TextView textviewInformationTitleView0045_01 = (TextView) v.findViewById(R.id.textviewInformationTitleView0045_01);
			
			textviewInformationDateView0045_01.setText(date_from);
			textviewInformationTitleView0045_01.setText(title);
			
			return v;
		}

    }
}

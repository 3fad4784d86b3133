/*
 * Screen that lists purchasable programs in two lists and sells them through the Play in-app
 * billing service. onCreate binds that service, and its connection callback starts the server call
 * to "program/getList". That call fills both JSON arrays, gathers every "sku_android" value and
 * asks billing for their prices before attaching adapters, so each row shows a price. Tapping a
 * row opens a detail popup or starts a purchase directly. onActivityResult records a completed
 * purchase as a setting and a push tag.
 */
package net.velridor.ranso.activities;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.Communication;
import net.velridor.ranso.classes.Const;
import net.velridor.ranso.classes.ExtendListView;
import net.velridor.ranso.interfaces.IAjaxTask;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class View0031 extends BaseActivity
{
	private ProgressDialog progressDialog = null;
	private ExtendListView listviewProgram = null;
	private ExtendListView listviewOnayami = null;
	private JSONArray programList = null;
	private JSONArray onayamiList = null;
	/**
	 * SKUs sent to billing in one price query: all entries of onayamiList first, then all of
	 * programList.
	 */
	private ArrayList<String> request_id_list = null;
	/**
	 * JSON strings from the billing "DETAILS_LIST"; null until a price query succeeds, and
	 * getPrice treats null as "no prices".
	 */
	private ArrayList<String> response_list = null;
	private ArrayList<String> billing_list = null;
	private IInAppBillingService billingService = null;
	private ServiceConnection serviceConnection = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the value is already set while the base class's
		// onCreate runs.
		screenName = "プログラム追加";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view0031);

		buttonHeaderBack.setVisibility(View.VISIBLE);
		imageHeaderLogo.setVisibility(View.GONE);
		textviewHeaderTitle.setVisibility(View.VISIBLE);
		textviewHeaderTitle.setText("プログラム追加");



		listviewProgram = (ExtendListView) findViewById(R.id.listviewProgram);
		listviewProgram.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// Rows only exist once doExecApi has set an adapter, and programList is
					// assigned before that, so a tap never sees a null array here.
					JSONObject obj = Common.getJsonObject((JSONObject)programList.get(position), "Program");
					String sku = Common.getStringFromJson(obj, "sku_android");
					// Gives "" when no price details were received, and the popup is given that
					// empty string.
					String price = getPrice(sku);
					// known program skus open their detail popup, others go straight to purchase
					if(sku.equals("net.finessed.ranso.program.shokyu.a")) {
						View0031_02 popup = new View0031_02();
						popup.setSku(sku);
						popup.setPrice(price);
						popup.show(getSupportFragmentManager(), "");
					}
					else if(sku.equals("net.finessed.ranso.program.shokyu.b")) {
						View0031_03 popup = new View0031_03();
						popup.setSku(sku);
						popup.setPrice(price);
						popup.show(getSupportFragmentManager(), "");
					}
					else if(sku.equals("net.finessed.ranso.program.chukyu.a")) {
						View0031_04 popup = new View0031_04();
						popup.setSku(sku);
						popup.setPrice(price);
						popup.show(getSupportFragmentManager(), "");
					}
					else if(sku.equals("net.finessed.ranso.program.chukyu.b")) {
						View0031_05 popup = new View0031_05();
						popup.setSku(sku);
						popup.setPrice(price);
						popup.show(getSupportFragmentManager(), "");
					}
					else if(sku.equals("net.finessed.ranso.program.a")) {
						View0031_06 popup = new View0031_06();
						popup.setSku(sku);
						popup.setPrice(price);
						popup.show(getSupportFragmentManager(), "");
					}
					else if(sku.equals("net.finessed.ranso.program.b")) {
						View0031_07 popup = new View0031_07();
						popup.setSku(sku);
						popup.setPrice(price);
						popup.show(getSupportFragmentManager(), "");
					}
					else {
						// An SKU without a dedicated popup skips the detail screen and goes
						// straight to the billing purchase flow.
						purchaseSubscription(sku);
					}
				}
				catch(JSONException e)
				{

				}
			}
		});


		listviewOnayami = (ExtendListView) findViewById(R.id.listviewOnayami);
		listviewOnayami.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// Each element wraps its fields in a nested "Program" object; the popup gets
					// name and description from the server data here.
					JSONObject obj = Common.getJsonObject((JSONObject)onayamiList.get(position), "Program");
					String sku = Common.getStringFromJson(obj, "sku_android");
					String name = Common.getStringFromJson(obj, "name");
					String description = Common.getStringFromJson(obj, "description");
					String price = getPrice(sku);
					View0031_n02 popup = new View0031_n02();
					popup.setSku(sku);
					popup.setPrice(price);
					popup.setDescription(description);
					popup.setName(name);
					popup.show(getSupportFragmentManager(), "");

				}
				catch(JSONException e)
				{
				
				}
			}
		});
		
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // billingService must be set before doExecApi, because its success path calls
                // getPrices, which calls the service.
                billingService = IInAppBillingService.Stub.asInterface(service);

                // The dialog is created only when none exists, so a reconnect does not stack a
                // second wait dialog.
                if(progressDialog == null)
                	progressDialog = showWaitDialog();
                
        		doExecApi();
            }
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                billingService = null;
            }
        };
        
        // Android requires service binding intents to be explicit, so the package is set on the
        // action intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);		
	}



	@Override
	protected void onDestroy()
	{
		// Pairs with the bindService call in onCreate so the connection does not outlive the
		// activity.
		if(serviceConnection != null)
			unbindService(serviceConnection);
		
		super.onDestroy();
	}
	
	
	private void doExecApi()
	{
		readStringSetting("SETTING_KEY_LOGIN_USER_ID");
		List<NameValuePair> params = new ArrayList<>();

		// The request is sent with an empty parameter list.
		Communication.ajax(View0031.this, "program/getList", params, new IAjaxTask()
		{

			@Override
			public void Success(JSONObject json)
			{
				try
				{
					int status = Common.getIntFromJson(json, "status");
					// A status of 0 means success; any other status shows the server's "message"
					// in an alert instead.
					if(status == 0)
					{
						onayamiList = Common.getJsonArray(json, "onayami");

						programList = Common.getJsonArray(json, "program");

                        request_id_list = new ArrayList<>();
                        for(int i = 0; i < onayamiList.length(); i++) {
                            JSONObject obj = Common.getJsonObject(Common.getJsonObject(onayamiList, i), "Program");
                            String sku = Common.getStringFromJson(obj, "sku_android");
                            request_id_list.add(sku);
                        }
						for(int i = 0; i < programList.length(); i++) {
							JSONObject obj = Common.getJsonObject(Common.getJsonObject(programList, i), "Program");
							String sku = Common.getStringFromJson(obj, "sku_android");
							request_id_list.add(sku);
						}

						// Prices must be loaded before the adapters are set, because getView reads
						// them through getPrice for each row.
						getPrices();

                        // true selects the onayami layout and green styling; the program list
                        // below uses false.
                        ProgramItemAdapter adapter = new ProgramItemAdapter(View0031.this, true);
						adapter.setProgramList(onayamiList);
						listviewOnayami.setAdapter(adapter);

						listviewOnayami.setExpanded(true);

						ProgramItemAdapter adapter1 = new ProgramItemAdapter(View0031.this, false);
						adapter1.setProgramList(programList);
						listviewProgram.setAdapter(adapter1);

						listviewProgram.setExpanded(true);
					}
					else
					{
						String msg = Common.getStringFromJson(json, "message");
						showAlert(msg);
					}
				}
				finally
				{
					// Runs on both success and failure statuses so the wait dialog never stays up;
					// a failing dismiss is swallowed so it cannot escape the callback.
					if(progressDialog != null)
					{
						if(progressDialog.isShowing())
						{
							try
							{
								progressDialog.dismiss();
							}
							catch(Exception e){}
						}
					}
				}
			}

			@Override
			public void Error()
			{
				// A failed request only closes the dialog; the lists stay without adapters, so
				// nothing can be tapped.
				if(progressDialog != null)
				{
					if(progressDialog.isShowing())
					{
						try
						{
							progressDialog.dismiss();
						}
						catch(Exception e){}
					}
				}
			}
		});

	}

    private void getPrices()
    {
        Bundle result = null;
        Bundle query_bundle = new Bundle();
		query_bundle.putStringArrayList("ITEM_ID_LIST", request_id_list);
		try
		{
			 // Billing API version 3 query for "inapp" items; on any response code other than OK,
			 // response_list keeps its earlier value.
			 result = billingService.getSkuDetails(3, getPackageName(), "inapp", query_bundle);
			 int response = result.getInt("RESPONSE_CODE");
			 if (response == Const.BILLING_RESPONSE_RESULT_OK)
			 {
				 response_list = result.getStringArrayList("DETAILS_LIST");
			 }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    /**
     * Asks billing for a buy intent for one SKU as an "inapp" item and launches it; request code
     * 1001 is matched in onActivityResult. Remote and send failures are only printed.
     */
    public void purchaseSubscription(String sku)
    {
        try
        {
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, "inapp", "developerPayload");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == Const.BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0),Integer.valueOf(0), Integer.valueOf(0));
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (IntentSender.SendIntentException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results for the purchase flow started in purchaseSubscription are handled.
        if (requestCode == 1001)
        {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == RESULT_OK)
            {
                try
                {
                    JSONObject obj = new JSONObject(purchaseData);
                    String sku = obj.getString("productId");
                    // Marks the purchased product by storing "1" under its productId as the
                    // setting key.
                    writeStringSetting(sku, "1");
                    // Dots become underscores for the tag, e.g. "x.y.z" becomes "x_y_z".
                    Common.LogPush.setTag(sku.replace(".", "_"));
                    
                }
                catch (JSONException e) {}
            }
        }
    }

	/**
	 * Scans the billing detail strings in order and returns the "price" of the first whose
	 * "productId" equals sku, or "" if none matches or no details exist.
	 */
	private String getPrice(String sku) {
		String price = "";
		// no sku details were received from billing
		if(response_list == null) {
			return price;
		}
		for(int i = 0; i < response_list.size(); ++i) {
			String thisObject = response_list.get(i);
			try
			{
				JSONObject jo = new JSONObject(thisObject);
				String productId = jo.getString("productId");
				if(productId.equals(sku)) {
					price = jo.getString("price");
					break;
				}
			}
			catch (JSONException e)
			{
				// A malformed entry is skipped and the scan goes on with the next one.
				e.printStackTrace();
			}
		}

		return price;
	}


    /**
     * Inner class, so getView can call the activity's getPrice and getResources. One instance
     * serves each list, and isOnayami picks its layout and colours.
     */
    public class ProgramItemAdapter extends BaseAdapter
    {
        private LayoutInflater layoutInflater = null;
        private Context context = null;
        private JSONArray programList = null;
		private boolean isOnayami = false;

        public ProgramItemAdapter(Context context, boolean isOnayami)
        {
            this.context = context;
            this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.isOnayami = isOnayami;
        }
        
        public void setProgramList(JSONArray data)
        {
        	// Must be called before the adapter is attached: getCount reads this array with no
        	// null check.
        	this.programList = data;
        }
        
        @Override
        public int getCount()
        {
            return this.programList.length();
        }

        @Override
        public Object getItem(int position)
        {
            Object ret = null;
            try
            {
                // Returns null if the position cannot be read from the array.
                ret = this.programList.get(position);
            }
            catch (JSONException e) {}
            return ret;
        }

        @Override
        public long getItemId(int position)
        {
            int ret = 0;
    		try
    		{
                // Reads "id" from the outer element, not from its nested "Program" object; 0 if it
                // cannot be read.
                JSONObject obj = (JSONObject)this.programList.get(position);
                ret = Common.getIntFromJson(obj, "id");
    		}
    		catch(JSONException e)	{}

            return ret;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
			if(!this.isOnayami) {
				// A view is inflated only when none is recycled; a recycled view comes from this
				// same adapter, so it already has the matching layout.
				if(convertView == null) {
						int resId = R.layout.view0031_01;
						convertView = layoutInflater.inflate(resId, parent, false);
				}
			}
			else {
				if(convertView == null) {
					int resId = R.layout.view0031_n01;
					convertView = layoutInflater.inflate(resId, parent, false);
				}
			}

            JSONObject programObj = Common.getJsonObject((JSONObject)getItem(position), "Program");

            String sku = Common.getStringFromJson(programObj, "sku_android");
            String name = Common.getStringFromJson(programObj, "name");
            // Descriptions come from a fixed table keyed by SKU, not from the server data; any
            // other SKU gets an empty description.
            String description = "";
            if(sku.equals("net.finessed.ranso.program.shokyu.a")) description = "各周期の2つめの項目にあたいする4本セット";
            else if(sku.equals("net.finessed.ranso.program.shokyu.b")) description = "各周期の3つめの項目にあたいする4本セット";
            else if(sku.equals("net.finessed.ranso.program.chukyu.a")) description = "各周期の4つめの項目にあたいする4本セット";
            else if(sku.equals("net.finessed.ranso.program.chukyu.b")) description = "各周期の5つめの項目にあたいする4本＋1つの5本セット";
            else if(sku.equals("net.finessed.ranso.program.a")) description = "卵巣や代謝を高めるしっかりしたケアをしたい方にオススメの、お得な初級編8本セット";
            else if(sku.equals("net.finessed.ranso.program.b")) description = "中から美しく健康になるための中級編8本に、長い黄体期のケア1本がついたお得な9本セット";
            TextView texviewPriceView0031_01 = (TextView) convertView.findViewById(R.id.texviewPriceView0031_01);
            TextView texviewProgramNameView0031_01 = (TextView) convertView.findViewById(R.id.texviewProgramNameView0031_01);
            TextView texviewProgramDetailView0031_01 = (TextView) convertView.findViewById(R.id.texviewProgramDetailView0031_01);
			ImageView imageUnderline = (ImageView) convertView.findViewById(R.id.imageUnderline);
			if(isOnayami) {
				texviewPriceView0031_01.setTextColor(getResources().getColor(R.color.green));
				imageUnderline.setImageResource(R.drawable.line_gr);
			}
			else {
				texviewPriceView0031_01.setTextColor(getResources().getColor(R.color.lightpink));
				imageUnderline.setImageResource(R.drawable.line_rd);
			}
			String price = getPrice(sku);
 			texviewPriceView0031_01.setText(price);
			texviewProgramNameView0031_01.setText(name);
			// The detail TextView is looked up in whichever layout was inflated and may be missing
			// there, hence the null check.
			if(texviewProgramDetailView0031_01 != null) {
				texviewProgramDetailView0031_01.setText(description);
			}

            return convertView;
        }
    }	
	
}	// end class

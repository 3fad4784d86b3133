/*
 * Shows one notice whose JSON text arrives in the intent extra "json": its date, title, body and
 * optional image. All fields are read with Common.getStringFromJson and written straight into the
 * views. The image view is hidden when image_url is empty; otherwise Common.setBitmap loads the
 * URL into it.
 */
package net.velridor.ranso.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class View0046 extends BaseActivity {

	private TextView textviewInformationDateView0046 = null;
	private TextView textviewInformationTitleView0046 = null;
	private ImageView imageInformationImage = null;
	private TextView textviewInformationTextView0046 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		screenName = "お知らせ詳細";
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view0046);
		
		String jsonText = getIntent().getStringExtra("json");
		JSONObject json = null;
		// If the text does not parse, json stays null and is still passed to
		// Common.getStringFromJson for every field below.
		try {
			json = new JSONObject(jsonText);
		} catch (JSONException e) {
		}
		
		buttonHeaderBack.setVisibility(View.VISIBLE);
		imageHeaderLogo.setVisibility(View.GONE);
		textviewHeaderTitle.setVisibility(View.VISIBLE);
		textviewHeaderTitle.setText("お知らせ");
		
		textviewInformationDateView0046 = (TextView) findViewById(R.id.textviewInformationDateView0046);
		textviewInformationTitleView0046 = (TextView) findViewById(R.id.textviewInformationTitleView0046);
		imageInformationImage = (ImageView) findViewById(R.id.imageInformationImage);
		textviewInformationTextView0046 = (TextView) findViewById(R.id.textviewInformationTextView0046);
		
		String date_from = Common.getStringFromJson(json, "date_from");
		String title = Common.getStringFromJson(json, "title");
		String text = Common.getStringFromJson(json, "text");
		String image_url = Common.getStringFromJson(json, "image_url");
		
		textviewInformationDateView0046.setText(date_from);
		textviewInformationTitleView0046.setText(title);
		textviewInformationTextView0046.setText(text);
		
		// An empty URL sets the image to GONE, so it takes no layout space. Otherwise the view is
		// made visible before Common.setBitmap fills it from the URL.
		if ( image_url.equals("") ) {
			imageInformationImage.setVisibility(View.GONE);
		} else {
			imageInformationImage.setVisibility(View.VISIBLE);
			
			Common.setBitmap(View0046.this, imageInformationImage, image_url);
		}
	}	

}

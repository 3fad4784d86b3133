/*
 * Lock screen whose single button opens View0023 in password-check mode.
 */
package net.velridor.ranso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.ScreenInstance;

public class View0022 extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		screenName = "ロック画面";

		super.onCreate(savedInstanceState);
		setContentView(R.layout.view0022);

		Button buttonInputPassword = (Button)findViewById(R.id.buttonInputPassword);
		buttonInputPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the password screen as a new activity without finishing this one.
				Intent intent = ScreenInstance.getView0023(View0023.MODE_CHECK_PASSWORD);
				startActivity(intent);
			}
		});
	}
}

/*
 * Shows a title-less dialog with a transparent background from the view0050_01 layout. Its
 * buttonTop calls goTop on the host activity and then closes the dialog, so the host must be a
 * View0050 or the cast throws.
 */
package net.velridor.ranso.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;

import net.velridor.ranso.R;

/**
 * エクササイズ終了ダイアログ
 */
public class View0050_01 extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// The no-title feature has to be requested before setContentView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.view0050_01);

		// トップへ戻る
		dialog.findViewById(R.id.buttonTop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((View0050)getActivity()).goTop();
				dismiss();
			}
		});

		return dialog;
	}
}

/*
 * Lets the parent build the purchase dialog from the view0031_n02 layout and then fills two more
 * text views, so that layout needs textviewName and textviewDescription too.
 */
package net.velridor.ranso.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import net.velridor.ranso.R;

/**
 * お悩み別プログラムの購入ポップアップ。名称と説明も表示する。
 */
public class View0031_n02 extends View0031_02 {
	// 名称
	private String name = null;
	// 説明
	private String description = null;

	public void setName(String value) {
		this.name = value;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view0031_n02;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The parent call comes first because it sets the content view that these lookups search.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		((TextView)dialog.findViewById(R.id.textviewName)).setText(name);
		((TextView)dialog.findViewById(R.id.textviewDescription)).setText(description);

		return dialog;
	}
}

/*
 * Builds a title-less dialog with a transparent background from the layout that getLayoutId
 * returns. It shows the price, and its buy button passes sku to the host View0031 and closes the
 * dialog. Subclasses change only the layout, so each layout must contain textviewPrice, buttonBuy
 * and buttonClose, and the host must be a View0031.
 */
package net.velridor.ranso.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.velridor.ranso.R;

/**
 * プログラムパックの購入ポップアップ。View0031_03〜07はレイアウトだけが異なる。
 */
public class View0031_02 extends DialogFragment {
	// 商品ID
	protected String sku = null;
	// 価格
	protected String price = null;

	/**
	 * These fields are read when onCreateDialog runs, so set them before the dialog is shown.
	 */
	public void setSku(String value) {
		this.sku = value;
	}

	public void setPrice(String value) {
		this.price = value;
	}

	// レイアウト
	protected int getLayoutId() {
		return R.layout.view0031_02;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// The no-title feature has to be requested before setContentView, which follows.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(getLayoutId());

		// A null price leaves the text view empty.
		TextView textviewPrice = (TextView)dialog.findViewById(R.id.textviewPrice);
		textviewPrice.setText(price);

		// 購入ボタン
		dialog.findViewById(R.id.buttonBuy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((View0031)getActivity()).purchaseSubscription(sku);
				dismiss();
			}
		});

		// 閉じるボタン
		dialog.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return dialog;
	}
}

/*
 * Wraps the standard date picker dialog and also carries one EditText, set and read through a
 * setter and getter. The field starts null, and the dialog's own code does nothing with it.
 */
package net.velridor.ranso.classes;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.EditText;

/**
 * 入力先のテキストボックスを持つDatePickerDialog
 */
public class ExtendDatePickerDialog extends DatePickerDialog {
	// 入力先
	private EditText target = null;

	public ExtendDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(context, listener, year, monthOfYear, dayOfMonth);
	}

	public void setTarget(EditText target) {
		this.target = target;
	}

	public EditText getTarget() {
		return target;
	}
}

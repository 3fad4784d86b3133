/*
 * List view that, when expanded, swaps the parent's height limit for an AT_MOST bound so every row
 * gets measured. The shift keeps that bound inside the 30 bits a MeasureSpec leaves for size.
 * setExpanded does not request a new layout itself.
 */
package net.velridor.ranso.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ScrollViewの中で全行分の高さを取るListView
 */
public class ExtendListView extends ListView {
	private boolean expanded = false;

	public ExtendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// 上限を大きくして全行を測る
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

/*
 * Horizontal scroll view that forwards each scroll change to one optional listener. It passes the
 * view itself rather than the offsets, so the listener reads the position from the view. Setting a
 * listener replaces the old one, and null turns reporting off.
 */
package net.velridor.ranso.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * スクロールを通知するHorizontalScrollView
 */
public class ExtendHorizontalScrollView extends HorizontalScrollView {

	public interface ScrollChangedListener {
		void onScrollChanged(ExtendHorizontalScrollView scrollView);
	}

	private ScrollChangedListener listener = null;

	public ExtendHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExtendScrollChangedListener(ScrollChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScrollChanged(this);
		}
	}
}

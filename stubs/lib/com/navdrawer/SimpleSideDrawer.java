// Stand-in for SimpleSideDrawer (com.navdrawer, not on Maven Central): a left side menu in the
// activity's window, hidden until toggled; while it is open the screen moves aside beside it.
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer extends FrameLayout {

    private final Activity activity;
    private View screen;

    public SimpleSideDrawer(Activity activity) {
        super(activity);
        this.activity = activity;
        // taps on the open menu's empty parts must not reach the screen below
        setClickable(true);
        setVisibility(GONE);
    }

    /** Inflates the menu into the window's content, so activity.findViewById finds its views too. */
    public void setLeftBehindContentView(int layoutId) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        screen = content.getChildAt(0);
        addView(LayoutInflater.from(activity).inflate(layoutId, this, false));
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
        content.addView(this, new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    public void toggleLeftDrawer() {
        if (isClosed()) {
            setVisibility(VISIBLE);
            // the screen's menu button stays in reach to close it again
            screen.setTranslationX(getLayoutParams().width);
        } else {
            closeLeftSide();
        }
    }

    public void closeLeftSide() {
        setVisibility(GONE);
        screen.setTranslationX(0);
    }

    public boolean isClosed() {
        return getVisibility() != VISIBLE;
    }
}

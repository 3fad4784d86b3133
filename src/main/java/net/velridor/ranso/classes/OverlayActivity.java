/*
 * Shows a timed overlay: a semi-transparent black bitmap with two fully transparent cut-outs, a
 * circle at the top-right and a centred rectangle, with arrow and explanation images placed just
 * above the rectangle. The activity fades in, finishes itself after five seconds, and fades out on
 * pause unless doClose() closed it.
 */
package net.velridor.ranso.classes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import net.velridor.ranso.R;

public class OverlayActivity extends BaseActivity {

	/** Set by doClose, so that onPause leaves out the fade. */
	private boolean closeWithoutAnimation = false;
	
	public void doClose() {
		closeWithoutAnimation = true;
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		double scale = Common.getSizeRate();
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		setContentView(R.layout.view0020_01);

		Bitmap bitmap = Bitmap.createBitmap((int)Common.getScreenWidth(),
				(int)(Common.getScreenHeight() - Common.getStatusbarHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		// Alpha 0xB2 is 178 of 255, about 70%, which dims everything outside the cut-outs.
		canvas.drawColor(Color.argb(0xB2, 0x00, 0x00, 0x00));
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		// SRC writes the paint's pixels instead of blending them, so drawing a fully transparent
		// colour erases the dim layer. Normal blending would leave it unchanged.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		paint.setColor(Color.argb(0x00, 0x00, 0x00, 0x00));
		
		Path path = new Path();

		int r;
		
		r = (int)(44 * scale);		
		// A circle of diameter r against the right edge. With scale 1, r = 44 gives centre (width
		// - 22, 32) and radius 22.
		path.addCircle(
				outMetrics.widthPixels - (r / 2), 
				(20 + r) / 2, 
				(r / 2), 
				Path.Direction.CW);
		
		int cx = outMetrics.widthPixels / 2;
		int xw = (int)(311 * scale);
		int xh = (int)(70 * scale);
		// Example: with width 1080 px and scale 1, xy = 756 + 175 = 931, giving a 311x70 rectangle
		// from x 384 to 695 and y 931 to 1001.
		int xy = (int)(outMetrics.widthPixels * 0.7) + (int)(175 * scale);
		path.addRect(
				cx - (xw / 2), 
				xy, 
				cx + (xw / 2), 
				xy + xh, 
				Path.Direction.CW);
		
		canvas.drawPath(path, paint);
		
		ImageView imageArrow02 = (ImageView) findViewById(R.id.imageArrow02);
		LayoutParams layoutParamsImageArrow02 = (LayoutParams) imageArrow02.getLayoutParams();
		// The arrow sits 62 scaled px above the rectangle's top, and the explanation a further 20
		// above that.
		layoutParamsImageArrow02.topMargin = xy - (int)(62 * scale);
		
		ImageView imageExplanation02 = (ImageView) findViewById(R.id.imageExplanation02);
		LayoutParams layoutParamsImageExplanation02 = (LayoutParams) imageExplanation02.getLayoutParams();
		layoutParamsImageExplanation02.topMargin = xy - (int)(62 * scale) - (int)(20 * scale);
		
		ImageView imageTransparent01 = (ImageView)findViewById(R.id.imageTransparent01);
		imageTransparent01.setImageBitmap(bitmap);
		
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs after 5000 ms whether or not doClose already finished the activity.
				finish();
			}
		}, 5000L);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!closeWithoutAnimation) {
			overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		}
	}
}

/*
 * Base activity that the app's screens extend, giving them the shared header, footer, side drawer
 * and helpers. On creation it sends an analytics screen view and installs a crash-logging default
 * handler. After each content change it looks up the shared header and footer views and wires
 * their clicks; a side drawer is built only when the layout has a menu button, and its items start
 * other screens or web pages. It also offers dialog, toast and preference helpers backed by one
 * private preferences file, and handles the back key. Its onPause and onResume pair up with
 * application-wide state so the password screen is shown after returning from the background.
 */
package net.velridor.ranso.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.navdrawer.SimpleSideDrawer;

import net.velridor.ranso.AnalyticsTrackers;
import net.velridor.ranso.R;
import net.velridor.ranso.RansoApplication;
import net.velridor.ranso.activities.View0023;
import net.velridor.ranso.activities.View0030;
import net.velridor.ranso.activities.View0031;
import net.velridor.ranso.activities.View0040;
import net.velridor.ranso.activities.View0041;
import net.velridor.ranso.activities.View0042;
import net.velridor.ranso.activities.View0043;
import net.velridor.ranso.activities.View0045;

/**
 * Each subclass inherits the wiring done in onContentChanged, so a layout only needs to use the
 * matching view ids for the header, footer and drawer behaviour to appear.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Tags the request to the password screen so onActivityResult refreshes the drawer toggle only
	 * for that result.
	 */
	private static final int REQUEST_CODE_PASSWORD = 1;

	protected ImageView imageHeaderLogo = null;
	protected ImageButton buttonHeaderMenu = null;
	protected ImageButton buttonHeaderBack = null;
	protected ImageButton buttonHeaderRest = null;
	protected ImageButton buttonHeaderGraph = null;

	protected TextView textviewHeaderTitle = null;

	protected LinearLayout adView = null;

	private ToggleButton buttonMenuPassword = null;

	/**
	 * Stays null unless the layout has a header menu button; every drawer listener and
	 * updatePasswordButton rely on it being set.
	 */
	private SimpleSideDrawer slidingMenu = null;

	private ImageButton buttonFooterHome = null;
	private ImageButton buttonFooterExercise = null;
	private ImageButton buttonFooterGraph = null;
	private ImageButton buttonFooterAddProgram = null;

	/**
	 * Filled only on the focus change that first finds Common's stored status bar height at 0, and
	 * then copied into Common.
	 */
	private double screenHeight = 0;
	private double screenWidth = 0;
	private double sizeRate = 0;

	/**
	 * onCreate reads this before calling super.onCreate, so a subclass must assign it in a field
	 * initializer or before calling super.onCreate; a later assignment reaches the tracker too
	 * late and the hit goes out with an empty screen name.
	 */
	public String screenName = "";

	/** The default handler in place before this class set its own; crashes are handed on to it. */
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracker is set up and the hit sent before the framework's onCreate runs, so no view
        // from the layout is available yet.
        AnalyticsTrackers.initialize(this);
        Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

        tracker.setAppName("卵巣美人");

        tracker.setScreenName(this.screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onCreate(savedInstanceState);

	    // This replaces the process-wide default handler each time any derived activity is
	    // created. It records only the throwable's toString, without the stack trace, then hands
	    // the crash on to the system's handler (a plain JVM may have none).
	    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	    	// defaultHandler was captured when the class was loaded, before any activity replaced
	    	// it, so creating many activities never chains one wrapper inside another.
	    	public void uncaughtException(Thread thread, Throwable throwable) {
	    		Crashlytics.log(throwable.toString());
	    		if (defaultHandler != null) {
	    			defaultHandler.uncaughtException(thread, throwable);
	    		}
	    	}
	    });
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        Log.d("卵巣美人", "onWindowFocusChanged");

        // A new ad request is made on every focus change, including when focus is lost, in any
        // layout holding the adView id.
        AdView ad_View = (AdView)findViewById(R.id.adView);
        if (ad_View != null) {
            // 広告の読み込み
            AdRequest adRequest = new AdRequest.Builder().build();
            ad_View.loadAd(adRequest);
            Log.d("", "loadAd");
        }
        super.onWindowFocusChanged(hasFocus);

        // A status bar height of 0 works as the "not yet measured" marker, so a screen whose
        // visible frame starts at the very top is measured again on every focus change.
        if (Common.getStatusbarHeight() == 0) {
            Rect rect = new Rect();
            Window window = BaseActivity.this.getWindow();

            // 表示領域サイズ取得
            window.getDecorView().getWindowVisibleDisplayFrame(rect);

            // Application全体サイズ取得(?)
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The right and bottom edges of the visible frame are stored as width and height. For
            // a frame of (0, 75, 1080, 1920), the status bar height is 75, the width is 1080 and
            // the height is 1920, so the height includes the strip above the frame.
            screenWidth = rect.right;
            screenHeight = rect.bottom;
            // This is the display density scale, which is dpi divided by 160, for example 2.0 on a
            // 320 dpi screen.
            sizeRate = metrics.density;

            // インスタンスに保存
            Common.setStatusbarHeight(rect.top);
            Common.setSizeRate(sizeRate);
            Common.setScreenWidth(screenWidth);
            Common.setScreenHeight(screenHeight);
        }

    }

	@Override
	public void onContentChanged() {
	    // This runs after every setContentView. A field stays null when the current layout lacks
	    // that id, which is why each listener below is set only behind a null check.
	    super.onContentChanged();

	    imageHeaderLogo = (ImageView)findViewById(R.id.imageHeaderLogo);
	    buttonHeaderMenu = (ImageButton)findViewById(R.id.buttonHeaderMenu);
	    buttonHeaderBack = (ImageButton)findViewById(R.id.buttonHeaderBack);
	    buttonHeaderRest = (ImageButton)findViewById(R.id.buttonHeaderRest);
	    buttonHeaderGraph = (ImageButton)findViewById(R.id.buttonHeaderGraph);

	    textviewHeaderTitle = (TextView)findViewById(R.id.textviewHeaderTitle);

	    buttonFooterHome = (ImageButton)findViewById(R.id.buttonFooterHome);
	    buttonFooterExercise = (ImageButton)findViewById(R.id.buttonFooterExercise);
	    buttonFooterGraph = (ImageButton)findViewById(R.id.buttonFooterGraph);
	    buttonFooterAddProgram = (ImageButton)findViewById(R.id.buttonFooterAddProgram);

	    if (buttonHeaderMenu != null) {

            // This listener reads slidingMenu when it is clicked, not when it is set, so assigning
            // the drawer on the next lines is early enough.
            buttonHeaderMenu.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    slidingMenu.toggleLeftDrawer();
                }
            });
    		// create the side menu
    		slidingMenu = new SimpleSideDrawer(this);
    		// The drawer's own view0021 layout supplies the menu items that the
    		// slidingMenu.findViewById calls below look up.
    		slidingMenu.setLeftBehindContentView(R.layout.view0021);

    		// menuTop
    		LinearLayout layoutMenuTop = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuTop);
    		layoutMenuTop.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Each drawer item acts only while the drawer is open, so a stray click on a
    				// hidden item does nothing.
    				if (!slidingMenu.isClosed()) {
    					slidingMenu.closeLeftSide();

    					// The top item always starts the top screen and finishes the current one,
    					// even when the current activity is already that screen.
    					Intent intent = ScreenInstance.getView0020();
    					startActivity(intent);
    					finish();
    				}
    			}
    		});

    		// menuMenstruation
    		LinearLayout layoutMenuMenstruation = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuMenstruation);
    		layoutMenuMenstruation.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!slidingMenu.isClosed()) {
    					slidingMenu.closeLeftSide();

    					// The instanceof checks keep an item from relaunching the screen already
    					// shown. Items that call finish replace the current screen, while the
    					// others leave it on the back stack.
    					if (!(BaseActivity.this instanceof View0040)) {
	    					Intent intent = ScreenInstance.getView0040();
	    					startActivity(intent);
	    					finish();
    					}
    				}
    			}
    		});

    		// menuCondition
    		LinearLayout layoutMenuCondition = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuCondition);
    		layoutMenuCondition.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!slidingMenu.isClosed()) {
    					slidingMenu.closeLeftSide();

    					if (!(BaseActivity.this instanceof View0041)) {
	    					Intent intent = ScreenInstance.getView0041("");
	    					startActivity(intent);
    					}
    				}
    			}
    		});

    		// menuCalendar
    		LinearLayout layoutMenuCalendar = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuCalendar);
    		layoutMenuCalendar.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!slidingMenu.isClosed()) {
    					slidingMenu.closeLeftSide();

    					if (!(BaseActivity.this instanceof View0042)) {
	    					Intent intent = ScreenInstance.getView0042("");
	    					startActivity(intent);
	    					finish();
    					}
    				}
    			}
    		});

    		// menuAboutApp
    		LinearLayout layoutMenuAboutApp = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuAboutApp);
    		layoutMenuAboutApp.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!slidingMenu.isClosed()) {
    					slidingMenu.closeLeftSide();

    					// Web pages open on top of the current screen, which stays behind them.
    					Intent intent = ScreenInstance.getWebView("http://app.example/appinfo.v2.html", "アプリ説明");
    					startActivity(intent);
    				}
    			}
    		});

    		// menuAddProgram
    		LinearLayout layoutMenuAddProgram = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuAddProgram);
    		layoutMenuAddProgram.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!slidingMenu.isClosed()) {
    					slidingMenu.closeLeftSide();

    					if (!(BaseActivity.this instanceof View0031)) {
	    					Intent intent = ScreenInstance.getView0031();
	    					startActivity(intent);
    					}
    				}
    			}
    		});

    		// menuInformation
    		LinearLayout layoutMenuInformation = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuInformation);
    		layoutMenuInformation.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!slidingMenu.isClosed()) {
    					slidingMenu.closeLeftSide();

    					if (!(BaseActivity.this instanceof View0045)) {
	    					Intent intent = ScreenInstance.getView0045();
	    					startActivity(intent);
    					}
    				}
    			}
    		});

    		// menuTaoZen
    		LinearLayout layoutMenuTaoZen = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuTaoZen);
    		layoutMenuTaoZen.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!slidingMenu.isClosed()) {
    					slidingMenu.closeLeftSide();

    					Intent intent = ScreenInstance.getWebView("http://app.example/taozen.html", "監修 山田太郎について");
    					startActivity(intent);
    				}
    			}
    		});

    		// menuTerms
    		LinearLayout layoutMenuTerms = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuTerms);
    		layoutMenuTerms.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!slidingMenu.isClosed()) {
    					slidingMenu.closeLeftSide();

    					Intent intent = ScreenInstance.getWebView("http://app.example/terms.html", "利用規約");
    					startActivity(intent);
    				}
    			}
    		});

    		// menuPolicy
    		LinearLayout layoutMenuPolicy = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuPolicy);
    		layoutMenuPolicy.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!slidingMenu.isClosed()) {
    					slidingMenu.closeLeftSide();

    					Intent intent = ScreenInstance.getWebView("http://app.example/privacy.html", "プライバシーポリシー");
    					startActivity(intent);
    				}
    			}
    		});

    		TextView textviewVersion = (TextView)findViewById(R.id.textviewVersion);
    		// The version label is filled each time the drawer is built, using whatever
    		// Common.getVersion returns for this context.
    		textviewVersion.setText("バージョン：" + Common.getVersion(this));
    		// menuPassword
    		LinearLayout layoutMenuPassword = (LinearLayout)slidingMenu.findViewById(R.id.layoutMenuPassword);
    		layoutMenuPassword.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
                    // A null value means no password is stored, which selects set mode; any stored
                    // value, even an empty one, selects remove mode.
                    String password = readStringSetting("SETTING_KEY_PASSWORD");

                    Intent intent;
                    if (password == null) {
                        // パスワードを新規登録
                        intent = ScreenInstance.getView0023(View0023.MODE_SET_PASSWORD);
                    } else {
                        // パスワードが設定されていればパス入力画面へ
                        intent = ScreenInstance.getView0023(View0023.MODE_REMOVE_PASSWORD);
                    }
                    // The screen opened here reports back through onActivityResult, which re-reads
                    // the setting and updates the toggle.
                    startActivityForResult(intent, REQUEST_CODE_PASSWORD);
    			}
    		});

    		// This toggle shows whether a password is stored; it is set right after it is found
    		// and again when a password result comes back.
    		buttonMenuPassword = (ToggleButton)slidingMenu.findViewById(R.id.buttonMenuPassword);

    		this.updatePasswordButton();
	    }

        if (buttonHeaderBack != null) {
            buttonHeaderBack.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The header back button finishes the activity directly, without going through
                    // the key handling below.
                    finish();
                }
            });
        }

		if (buttonFooterHome != null) {
			buttonFooterHome.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Home always starts a new top screen and finishes the current one.
					Intent intent = ScreenInstance.getView0020();
					startActivity(intent);
					finish();
				}
			});
		}

		if (buttonFooterExercise != null) {
			buttonFooterExercise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!(BaseActivity.this instanceof View0030)) {
                        // The exercise screen is opened with 0 and the current screen is kept,
                        // unless the current activity is already that screen.
                        Intent intent = ScreenInstance.getView0030(0);
						startActivity(intent);
					}
				}
			});
		}

		if (buttonFooterGraph != null) {
			buttonFooterGraph.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The graph screen replaces the current one, unless the current activity
					// already is it.
					if (!(BaseActivity.this instanceof View0043)) {
						Intent intent = ScreenInstance.getView0043("");
						startActivity(intent);
						finish();
					}
				}
			});
		}

		if (buttonFooterAddProgram != null) {
			buttonFooterAddProgram.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!(BaseActivity.this instanceof View0031)) {
						Intent intent = ScreenInstance.getView0031();
						startActivity(intent);
					}
				}
			});
		}
	}

    public void showAlert(String message) {
        this.showAlert(message, null);
    }

    /**
     * Every alert vibrates first, even when it is then skipped because the activity is finishing.
     * It can only be closed with OK, and a null listener simply dismisses it. Skipping it while
     * finishing avoids showing a window for an activity that is going away.
     */
    public void showAlert(String message, DialogInterface.OnClickListener listener) {
        this.vibrate();
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("卵巣美人")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", listener);
        if (! this.isFinishing()) {
            alert.show();
        }
    }

    /**
     * The toast is returned even when it is not shown, so a caller can always call cancel on it.
     */
    public Toast showToast(String message, int duration) {
        Toast toast = Toast.makeText(this, message, duration);
        if (! this.isFinishing()) {
            toast.show();
        }
        return toast;
    }

    public ProgressDialog showWaitDialog() {
        return this.showWaitDialog("お待ちください...");
    }

    /**
     * The dialog cannot be cancelled by the user, so the caller must dismiss the dialog it gets
     * back.
     */
    public ProgressDialog showWaitDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        if (! this.isFinishing()) {
            if (! dialog.isShowing()) {
                dialog.show();
            }
        }
        Thread.yield();
        return dialog;
    }

    private void vibrate() {
        this.vibrate(200);
    }

    private void vibrate(long milliseconds) {
        // This uses the system vibrator service, which needs the VIBRATE permission in the
        // manifest.
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key press is consumed for every subclass, so it never reaches the default
        // handling that would finish the activity; the key release and all other keys pass
        // through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void writeStringSetting(String name, String value) {
        // All setting helpers share this one private preferences file. apply writes to disk
        // asynchronously, but a read made right after the write already sees the new value.
        SharedPreferences settings = this.getSharedPreferences("net.velridor.ranso", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.apply();
    }

    public void writeNumberSetting(String name, long value) {
        SharedPreferences settings = this.getSharedPreferences("net.velridor.ranso", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    public String readStringSetting(String name) {
        // The default is null, so callers can tell a missing key from a stored value, as the
        // password checks do.
        return this.readStringSetting(name, null);
    }

    public String readStringSetting(String name, String defaultValue) {
        SharedPreferences settings = this.getSharedPreferences("net.velridor.ranso", MODE_PRIVATE);
        return settings.getString(name, defaultValue);
    }

    public long readNumberSetting(String name) {
        return this.readNumberSetting(name, 0);
    }

    public long readNumberSetting(String name, long defaultValue) {
        SharedPreferences settings = this.getSharedPreferences("net.velridor.ranso", MODE_PRIVATE);
        long result;
        // getLong throws ClassCastException when the key holds an Integer, so that case is read
        // with getInt and widened. For example, a stored int 5 comes back as 5L. The default is
        // cast to int on that path, so a default outside the int range would be truncated.
        try {
            result = settings.getLong(name, defaultValue);
        } catch (ClassCastException e) {
            result = settings.getInt(name, (int)defaultValue);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        Log.d("卵巣美人" + this.getLocalClassName(), "onDestroy");
        // The views are cleared before the framework tears the activity down, while the window and
        // its views can still be reached.
        BaseActivity.cleanupView(this);
        super.onDestroy();
    }

    public static final void cleanupView(BaseActivity activity) {
        // Only layouts whose root view has the rootItem id are cleaned; other layouts are left as
        // they are.
        View root = activity.getWindow().getDecorView().findViewById(R.id.rootItem);
        if (root != null) {
            cleanupView(root);
        }
    }

    /**
     * This walks the tree depth first and clears image and background drawables, so the views no
     * longer hold references to them. A ViewGroup is cleared itself before its children.
     */
    private static final void cleanupView(View view) {
        Log.d("卵巣美人cleanupView", view.toString());

        // Unbind view resources
        if (view instanceof ImageButton) {
            ImageButton ib = (ImageButton)view;
            ib.setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ImageView iv = (ImageView)view;
            iv.setImageDrawable(null);
        }

        view.setBackgroundDrawable(null);

        // Recursively
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            final int size = vg.getChildCount();
            for (int i = 0; i < size; i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    /**
     * Restarts this screen with its original intent and no transition animation. The finish comes
     * before the new start, and the transition is suppressed at both steps.
     */
    public void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

	/**
	 * Set by the first back press and cleared 2000 ms later; a second press while it is set sends
	 * the task to the background.
	 */
	private boolean finishFlag;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    // Every touch that reaches the activity itself is reported as handled, so nothing falls
	    // through to the default handling.
	    return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
		// On back, the first press shows a toast and arms finishFlag, and a second press within 2
		// seconds moves the whole task to the background instead of finishing. Back returns false,
		// and other keys return the superclass result.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// 前画面を表示させずに終了
				if (finishFlag) {
					moveTaskToBack(true);
				} else {
					showToast("もう一度押すと終了します", Toast.LENGTH_SHORT);
					finishFlag = true;
					// Made on the UI thread, this Handler posts the reset to the main looper, so
					// the flag is only touched from that thread.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finishFlag = false;
						}
					}, 2000);
				}
				break;

			default:
                result = super.onKeyDown(keyCode, event);
                break;
		}
		return result;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the password screen refreshes the toggle; a cancelled screen
        // leaves it as it was.
        if (requestCode == REQUEST_CODE_PASSWORD
            && resultCode == Activity.RESULT_OK) {
            this.updatePasswordButton();
        }
    }

    /**
     * This needs buttonMenuPassword to be set, which holds on both call paths: the drawer setup,
     * and results from the password request, which only the drawer can start.
     */
    private void updatePasswordButton() {
        String password = this.readStringSetting("SETTING_KEY_PASSWORD");
        if (password == null) {
            this.buttonMenuPassword.setChecked(false);
        } else {
            this.buttonMenuPassword.setChecked(true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        RansoApplication myApp = (RansoApplication)this.getApplication();
        // パスワード確認
        if (myApp.wasInBackground) {
            // Returning from background: show the password screen when a user and password are stored
            String user_id = readStringSetting("SETTING_KEY_LOGIN_USER_ID");
            String password = readStringSetting("SETTING_KEY_PASSWORD");

            // The password screen is shown only when both a login user id and a password are
            // stored.
            if (user_id != null && password != null) {
                Intent intent = ScreenInstance.getView0022();
                startActivity(intent);
                Log.d("BaseActivity", "startActivity");
            }
        }
        myApp.stopActivityTransitionTimer();
    }

    //Detect if went background
    @Override
    public void onPause() {
        super.onPause();
        RansoApplication myApp = (RansoApplication)this.getApplication();
        // Every subclass pause starts the application's transition timer, and the next onResume of
        // any subclass stops it.
        myApp.startActivityTransitionTimer();
    }

}

/*
 * Runs a four-digit password entry screen from a numeric keypad. Digit keys append to the current
 * entry buffer, the delete key trims it, and both then call showPasswordImage, which redraws four
 * indicator images and, once four digits are in, acts on the launch mode. In set mode the password
 * is typed twice and saved under SETTING_KEY_PASSWORD only when both entries match. In remove mode
 * a match with the stored value clears it, and in check mode a match starts another screen. The
 * shared field inputCount selects which buffer, password or password2, all three methods read and
 * write, and every follow-up step runs 300 ms later through a Handler.
 */
package net.velridor.ranso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.ScreenInstance;

/**
 * The launch mode comes from the int extra "mode". A value other than the three MODE constants
 * leaves the title unset, and showPasswordImage then takes no action after four digits.
 */
public class View0023 extends BaseActivity {

    /** パスワード設定  */
    public static final int MODE_SET_PASSWORD = 1;

    /** パスワード解除  */
    public static final int MODE_REMOVE_PASSWORD = 2;

    /** パスワードチェック  */
    public static final int MODE_CHECK_PASSWORD = 3;

    /** パスワード用ラベル  */
    private TextView labelPassword = null;

    /** パスワード補足用ラベル  */
    private TextView labelPasswordNotice = null;

    /** １キー  */
    private Button button01 = null;

    /** ２キー  */
    private Button button02 = null;

    /** ３キー  */
    private Button button03 = null;

    /** ４キー  */
    private Button button04 = null;

    /** ５キー  */
    private Button button05 = null;

    /** ６キー  */
    private Button button06 = null;

    /** ７キー  */
    private Button button07 = null;

    /** ８キー  */
    private Button button08 = null;

    /** ９キー  */
    private Button button09 = null;

    /** ０キー  */
    private Button button00 = null;

    /** 削除キー  */
    private ImageButton buttonDelete = null;

    /** パスワード  */
    private String password = "";

    /** パスワード再入力用  */
    private String password2 = "";

    /** 入力済み桁数を示す画像  */
    private ImageView imagePassword1 = null;
    private ImageView imagePassword2 = null;
    private ImageView imagePassword3 = null;
    private ImageView imagePassword4 = null;

    /** 設定１回目（０）か２回目（１）か  */
    private int inputCount = 0;

    /** 画面の起動モード  */
    private int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenName = "パスワード入力";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view0023);
        // Entry always starts on the first buffer. The second buffer is only used after a first
        // complete entry in set mode.
        inputCount = 0;

        // ヘッダーの表示を設定
        buttonHeaderBack.setVisibility(View.VISIBLE);
        imageHeaderLogo.setVisibility(View.INVISIBLE);
        textviewHeaderTitle.setVisibility(View.VISIBLE);

        // ViewのGUI識別処理
        labelPassword = (TextView) findViewById(R.id.labelPassword);
        labelPasswordNotice = (TextView) findViewById(R.id.labelPasswordNotice);
        button01 = (Button) findViewById(R.id.button01);
        button02 = (Button) findViewById(R.id.button02);
        button03 = (Button) findViewById(R.id.button03);
        button04 = (Button) findViewById(R.id.button04);
        button05 = (Button) findViewById(R.id.button05);
        button06 = (Button) findViewById(R.id.button06);
        button07 = (Button) findViewById(R.id.button07);
        button08 = (Button) findViewById(R.id.button08);
        button09 = (Button) findViewById(R.id.button09);
        button00 = (Button) findViewById(R.id.button00);
        buttonDelete = (ImageButton) findViewById(R.id.buttonDelete);
        imagePassword1 = (ImageView) findViewById(R.id.imagePassword1);
        imagePassword2 = (ImageView) findViewById(R.id.imagePassword2);
        imagePassword3 = (ImageView) findViewById(R.id.imagePassword3);
        imagePassword4 = (ImageView) findViewById(R.id.imagePassword4);

        // リスナーセット
        button01.setOnClickListener(onKeyTouch);
        button02.setOnClickListener(onKeyTouch);
        button03.setOnClickListener(onKeyTouch);
        button04.setOnClickListener(onKeyTouch);
        button05.setOnClickListener(onKeyTouch);
        button06.setOnClickListener(onKeyTouch);
        button07.setOnClickListener(onKeyTouch);
        button08.setOnClickListener(onKeyTouch);
        button09.setOnClickListener(onKeyTouch);
        button00.setOnClickListener(onKeyTouch);
        // Removes the last digit of the buffer selected by inputCount, then redraws the
        // indicators. For example, an entry of "123" becomes "12", and the first two indicators
        // stay lit.
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int length = 0;

                // パスワード１または２の文字長を取得
                if (inputCount == 0) {
                    length = password.length();
                } else if (inputCount == 1) {
                    length = password2.length();
                }

                // もし文字長が０または４の場合は処理しない
                if (length == 0 || length == 4) return ;

                // パスワードの入力ステータスに合わせて一文字削除する
                if (inputCount == 0) {
                    password = password.substring(0, length - 1);
                } else if (inputCount == 1) {
                    password2 = password2.substring(0, length - 1);
                }
                showPasswordImage();
            }
        });

        // 引数から起動モードを取得
        mode = getIntent().getIntExtra("mode", MODE_SET_PASSWORD);
        if (mode == MODE_SET_PASSWORD) {
            textviewHeaderTitle.setText("パスワード設定");
            labelPassword.setText("パスワードを入力してください");
            labelPasswordNotice.setVisibility(View.VISIBLE);
        } else if (mode == MODE_REMOVE_PASSWORD) {
            textviewHeaderTitle.setText("パスワード解除");
            labelPassword.setText("パスワードを入力してください");
            labelPasswordNotice.setVisibility(View.INVISIBLE);
        } else if (mode == MODE_CHECK_PASSWORD) {
            textviewHeaderTitle.setText("パスワード入力");
            labelPassword.setText("パスワードを入力してください");
            labelPasswordNotice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * パスワード入力ボタンのタッチリスナー
     */
    private View.OnClickListener onKeyTouch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Appends the pressed key's digit to the active buffer. It relies on showPasswordImage
            // to notice when the fourth digit arrives.
            int length = 0;

            // パスワード１または２の文字長を取得
            if (inputCount == 0) {
                length = password.length();
            } else if (inputCount == 1) {
                length = password2.length();
            }

            // もし文字長が４の場合は処理しない
            if (length == 4) return ;

            // 押されたボタンの文字列を取得
            String value = ((Button)v).getText().toString();

            // パスワードワークに文字を追加
            if (inputCount == 0) {
                password += value;
            } else if (inputCount == 1) {
                password2 += value;
            }

            // 画像の表示制御
            showPasswordImage();
        }
    };

    /**
     * パスワード入力数で画像を表示する
     */
    private void showPasswordImage() {
        int length = 0;

        // パスワード１または２の文字長を取得
        if (inputCount == 0) {
            length = password.length();
        } else if (inputCount == 1) {
            length = password2.length();
        }

        // Lengths above 4 never arrive here, because both handlers stop at four characters.
        if (length == 0) {
            imagePassword1.setImageResource(R.drawable.password_off);
            imagePassword2.setImageResource(R.drawable.password_off);
            imagePassword3.setImageResource(R.drawable.password_off);
            imagePassword4.setImageResource(R.drawable.password_off);
        } else if (length == 1) {
            imagePassword1.setImageResource(R.drawable.password_on);
            imagePassword2.setImageResource(R.drawable.password_off);
            imagePassword3.setImageResource(R.drawable.password_off);
            imagePassword4.setImageResource(R.drawable.password_off);
        } else if (length == 2) {
            imagePassword1.setImageResource(R.drawable.password_on);
            imagePassword2.setImageResource(R.drawable.password_on);
            imagePassword3.setImageResource(R.drawable.password_off);
            imagePassword4.setImageResource(R.drawable.password_off);
        } else if (length == 3) {
            imagePassword1.setImageResource(R.drawable.password_on);
            imagePassword2.setImageResource(R.drawable.password_on);
            imagePassword3.setImageResource(R.drawable.password_on);
            imagePassword4.setImageResource(R.drawable.password_off);
        } else if (length == 4) {
            imagePassword1.setImageResource(R.drawable.password_on);
            imagePassword2.setImageResource(R.drawable.password_on);
            imagePassword3.setImageResource(R.drawable.password_on);
            imagePassword4.setImageResource(R.drawable.password_on);
        }

        // もし４文字入力し終わったら、次の処理へ
        if (length == 4) {
            if (mode == MODE_SET_PASSWORD) {
                if (inputCount == 0) {
                    // 少し間を開けて、次の処理へ
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Switching to the second buffer and redrawing turns all four
                            // indicators off, because password2 is still empty. The first entry
                            // stays in password for the comparison that follows.
                            inputCount = 1;
                            labelPassword.setText("もう一度パスワードを入力してください");
                            showPasswordImage();
                        }
                    }, 300);
                } else if (inputCount == 1) {
                    // 少し間を開けて、次の処理へ
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Both passes must match exactly. For example, "1234" then "1234"
                            // saves the password, while "1234" then "1243" starts over.
                            if (password.equals(password2)) {
                                showToast("パスワードを設定しました。", Toast.LENGTH_SHORT);
                                // The setting is saved before the screen closes, so the caller
                                // receiving RESULT_OK can read the new value.
                                writeStringSetting("SETTING_KEY_PASSWORD", password);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // On a mismatch both buffers and the pass counter are reset, so
                                // the user must type the password twice again from the beginning.
                                inputCount = 0;
                                password = "";
                                password2 = "";
                                labelPassword.setText("パスワードを入力してください");
                                showPasswordImage();
                                showToast("パスワードが一致しません。", Toast.LENGTH_SHORT);
                            }
                        }
                    }, 300);
                }
            } else if (mode == MODE_REMOVE_PASSWORD) {
                // The comparison runs at once, and only its outcome is delayed. If
                // readStringSetting returns null, equals returns false and the entry is treated as
                // a mismatch.
                String value = readStringSetting("SETTING_KEY_PASSWORD");
                if (password.equals(value)) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Null is written under the same key used when setting the password,
                            // and then the screen reports success to its caller.
                            writeStringSetting("SETTING_KEY_PASSWORD", null);
                            showToast("パスワードを解除しました。", Toast.LENGTH_SHORT);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, 300);
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Remove mode only ever uses the first buffer because inputCount stays
                            // 0, so clearing password alone lets the user type again.
                            password = "";
                            showPasswordImage();
                            showToast("パスワードが一致しません。", Toast.LENGTH_SHORT);
                        }
                    }, 300);
                }
            } else if (mode == MODE_CHECK_PASSWORD) {
                // Check mode uses the same stored value and comparison as remove mode, but a match
                // does not change the stored setting.
                String value = readStringSetting("SETTING_KEY_PASSWORD");
                if (password.equals(value)) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            showToast("パスワードが一致しました。", Toast.LENGTH_SHORT);
                            // Unlike the other success paths, this one neither sets a result nor
                            // finishes this screen, so it clears the entry for a return here.
                            Intent intent = ScreenInstance.getView0020();
                            startActivity(intent);
                            password = "";
                            showPasswordImage();
                        }
                    }, 300);
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // On a wrong entry the buffer is cleared and the indicators go dark
                            // before the toast appears, so the user can retry straight away.
                            password = "";
                            showPasswordImage();
                            showToast("パスワードが一致しません。", Toast.LENGTH_SHORT);
                        }
                    }, 300);
                }
            }
        }
    }

}

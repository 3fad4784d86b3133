/*
 * Plays one exercise video, downloading it first into the app-private "movies" directory when no
 * cached copy exists, with play, pause, skip, five-second seek, seek-bar and mute controls.
 * onCreate reads the program and movie from the intent's JSON and builds the controls. It sizes
 * the surface to a 500:570 ratio, then calls either loadMovie (download, then doReady) or doReady
 * directly. doReady binds the file to the shared MediaPlayer, starts a 500 ms position poll and
 * prepares asynchronously. The player is released when the window loses focus and rebuilt when
 * focus returns, resuming from the saved position. When playback completes, the server is told the
 * exercise finished and a result dialog follows on success.
 */
package net.velridor.ranso.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.AsyncFileLoader;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.Communication;
import net.velridor.ranso.classes.ScreenInstance;
import net.velridor.ranso.interfaces.IAjaxTask;
import net.velridor.ranso.interfaces.ITask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class View0050 extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Recreated on focus gain or after a download and set to null on release, so handlers must
     * read this field at the time they run rather than keep a reference.
     */
    private MediaPlayer mediaPlayer = null;
    private SurfaceView surfaceView = null;
    private ImageButton buttonVolume = null;
    private ImageButton buttonPlay = null;
    private TextView textviewCurrentTime = null;
    private TextView textviewDuration = null;
    private SeekBar seekBarView0050 = null;
    private AsyncFileLoader _fileLoader = null;
    private ProgressDialog progressDialog = null;
    /**
     * Set only after isInsideDirectory accepts the path; deleted by the reload button and when
     * preparation throws.
     */
    private File movieFile = null;
    /**
     * Created with the activity on the main thread, so the posted position poll runs there and may
     * touch views.
     */
    private Handler handler = new Handler();
    private Runnable updatePositionRunnable = null;

    /**
     * The toggle only ever assigns 0 (muted) or 1 (full gain), and the same value is passed as
     * both channel gains to setVolume.
     */
    private long volume = 1;
    /**
     * Milliseconds saved when the window loses focus and applied by seekTo in onPrepared; starts
     * at 0, so the first preparation begins at the start.
     */
    private int currentPosition = 0;
    private String movieUrl = "";

    private String programName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenName = "エクササイズ";
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view0050);

        // データ受け取り
        Intent i = getIntent();
        String jsonString = i.getStringExtra("json");
        JSONObject jsonRoot = null;
        try {
            // A parse failure is swallowed and leaves jsonRoot null, which is then handed to the
            // Common helpers as is.
            jsonRoot = new JSONObject(jsonString);
        }
        catch(JSONException e) {}

        JSONObject jsonProgramItem = Common.getJsonObject(jsonRoot, "ProgramItem");
        JSONObject jsonMovie = Common.getJsonObject(jsonRoot, "Movie");

        // The converted file name serves both as the last URL segment for the download and as the
        // cache file name.
        String fileName = Common.getStringFromJson(jsonMovie, "filename_converted");
        programName = Common.getStringFromJson(jsonProgramItem, "name");

        // ヘッダ設定
        buttonHeaderBack.setVisibility(View.VISIBLE);
        imageHeaderLogo.setVisibility(View.GONE);
        textviewHeaderTitle.setVisibility(View.VISIBLE);
        textviewHeaderTitle.setText(programName);

        // An instance exists from the start so the control handlers have a player; its data source
        // is set later in doReady.
        mediaPlayer = new MediaPlayer();

        surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().addCallback(this);

        // 音量ボタン
        buttonVolume = (ImageButton)findViewById(R.id.buttonVolume);
        // Flips between 0 and 1, applies the gain at once and persists it, so the next opening
        // restores the same state.
        buttonVolume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // 音量切り替え
                if (volume == 0) {
                    buttonVolume.setImageResource(R.drawable.volume_on);
                    volume = 1;
                }
                else {
                    buttonVolume.setImageResource(R.drawable.volume_off);
                    volume = 0;
                }

                mediaPlayer.setVolume(volume, volume);
                writeNumberSetting("SETTING_KEY_VOLUME", volume);
            }
        });

        // 初期音量
        volume = readNumberSetting("SETTING_KEY_VOLUME");
        if (volume == 0) {
            buttonVolume.setImageResource(R.drawable.volume_off);
        }
        else {
            buttonVolume.setImageResource(R.drawable.volume_on);
        }

        // 再生ボタン
        buttonPlay = (ImageButton)findViewById(R.id.buttonPlay);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mediaPlayer != null) {
                    mediaPlayer.start();

                    // After start, isPlaying is true, so setButton hides the play button.
                    setButton();
                }
            }
        });

        // 戻るボタン
        ImageButton buttonPrev = (ImageButton)findViewById(R.id.buttonPrev);
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(0);
                    // The seek bar is moved immediately rather than waiting up to 500 ms for the
                    // poll.
                    seekBarView0050.setProgress(0);
                }
            }
        });

        // 巻き戻しボタン
        ImageButton buttonRew = (ImageButton)findViewById(R.id.buttonRew);
        buttonRew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mediaPlayer != null) {

                    // Remembered before pausing so the finally block resumes only if playback was
                    // running.
                    boolean isPlaying = mediaPlayer.isPlaying();

                    try {
                        // 一時停止
                        while (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }

                        // Example: at 3200 ms, 3200 - 5000 = -1800, which is clamped to 0.
                        int position = mediaPlayer.getCurrentPosition();
                        position -= 5000;   // 5秒巻き戻し
                        if (position < 0) {
                            position = 0;
                        }

                        mediaPlayer.seekTo(position);
                    }
                    finally {
                        // ポーズを解除
                        if (isPlaying) {
                            mediaPlayer.start();
                        }
                    }
                }
            }
        });

        // ポーズボタン
        ImageButton buttonPause = (ImageButton)findViewById(R.id.buttonPause);
        buttonPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();

                    setButton();
                }
            }
        });

        // 早送りボタン
        ImageButton buttonFf = (ImageButton)findViewById(R.id.buttonFf);
        buttonFf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mediaPlayer != null) {
                    boolean isPlaying = mediaPlayer.isPlaying();

                    try {
                        // Example: at 58000 ms in a 60000 ms video, 58000 + 5000 = 63000, which is
                        // clamped to 60000.
                        int position = mediaPlayer.getCurrentPosition();
                        int duration = mediaPlayer.getDuration();

                        // 一時停止
                        while (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }

                        position += 5000;   // 5秒早送り
                        if (position > duration) {
                            position = duration;
                        }

                        mediaPlayer.seekTo(position);
                    }
                    finally {
                        // ポーズを解除
                        if (isPlaying) {
                            mediaPlayer.start();
                        }
                    }
                }
            }
        });

        // 次ボタン
        ImageButton buttonNext = (ImageButton)findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    // The seek bar max is the duration (set in onPrepared), so this puts the thumb
                    // at its right end.
                    mediaPlayer.seekTo(mediaPlayer.getDuration());
                    seekBarView0050.setProgress(mediaPlayer.getDuration());
                }
            }
        });

        // リロードボタン
        ImageButton buttonReload = (ImageButton)findViewById(R.id.buttonReload);
        buttonReload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Removing the cached copy means any later onCreate finds it missing and downloads
                // it again.
                movieFile.delete();

                reload();
            }
        });

        // テキストビュー
        textviewCurrentTime = (TextView)findViewById(R.id.textviewCurrentTime);
        textviewDuration = (TextView)findViewById(R.id.textviewDuration);

        // シークバー
        seekBarView0050 = (SeekBar)findViewById(R.id.seekBarView0050);
        seekBarView0050.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {}

            // ツマミの位置が変わった時に呼ばれる
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The poll's setProgress calls arrive with fromUser false, so only drags by the
                // user seek the player.
                if (fromUser) {
                    // 指定位置へ移動する
                    mediaPlayer.seekTo(progress);
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // スクリーンサイズを取得
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // ムービーのサイズ500：570に合わせる
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        params.width = metrics.widthPixels;
        // Height keeps the 500:570 ratio to screen width; e.g. 1080 px wide gives 1080 / 500 * 570
        // = 1231.2, truncated to 1231.
        params.height = (int)((metrics.widthPixels / 500f) * 570f);
        surfaceView.setLayoutParams(params);

        // URL
        movieUrl = "http://app-server.example/movie/" + fileName;

        // getDir returns the app-private directory of that name, creating it if needed.
        File file = getDir("movies", Context.MODE_PRIVATE);
        File targetFile = new File(file, fileName); // 保存先フォルダと保存ファイル名
        // A file name that resolves outside the movies directory, for example via "..", ends the
        // activity before anything is read or written.
        if (!isInsideDirectory(file, targetFile)) {
            finish();
            return;
        }
        movieFile = targetFile;

        // An existing cached file is used without checking it; preparation failure in doReady is
        // what triggers a fresh download.
        if (!movieFile.exists()) {
            loadMovie();
        }
        else {
            doReady();
        }
    }

    protected void onDestroy() {
        Log.d("卵巣美人", "onDestroy");
        // Nulling the field also stops the position poll, which reposts itself only while a player
        // exists.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onDestroy();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Saves the position before release so that the rebuilt player can resume there.
        if (!hasFocus && mediaPlayer != null) {
            Log.d("卵巣美人", "MediaPlayer解放");
            this.currentPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.release();
            mediaPlayer = null;

        }
        else if (hasFocus && mediaPlayer == null) {
            Log.d("卵巣美人", "MediaPlayer初期化");
            mediaPlayer = new MediaPlayer();
            doReady();
        }
    }

    private void doReady() {
        try {
            // An IOException here is only printed; execution continues to register listeners and
            // prepare.
            mediaPlayer.setDataSource(movieFile.getPath());
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                Log.d("卵巣美人", "setOnPreparedListener");

                try {
                    // Attached here too because the surface may already exist when preparation
                    // finishes, in which case no surface callback would follow.
                    mediaPlayer.setDisplay(surfaceView.getHolder());
                    mediaPlayer.seekTo(currentPosition);

                    int duration = mediaPlayer.getDuration();
                    // Example: 125000 ms gives 125 s, so minute 2, second 5, shown as "02:05".
                    int minute = (duration / 1000) / 60;
                    int second = (duration / 1000) - (60 * minute);

                    // Max is in milliseconds so seek-bar progress, getCurrentPosition and seekTo
                    // share one unit.
                    seekBarView0050.setMax(duration);
                    textviewDuration.setText(String.format("%02d:%02d", minute, second));
                    // The play button appears only once preparation has succeeded.
                    buttonPlay.setVisibility(View.VISIBLE);
                    mediaPlayer.setVolume(volume, volume);
                }
                catch (Exception ex) {}
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mp) {
                Log.d("卵巣美人", "setOnCompletionListener");
                mediaPlayer.pause();
                setButton();

                // Reuses a wait dialog that is already showing instead of stacking a second one.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = showWaitDialog();
                }

                doExecuteFinishExercise();
            }
        });

        // Each doReady builds and posts a new poll; it reschedules itself every 500 ms while
        // mediaPlayer is non-null.
        updatePositionRunnable = new Runnable() {
            public void run() {

                if (mediaPlayer != null) {
                    int current = mediaPlayer.getCurrentPosition();
                    int minute = (current / 1000) / 60;
                    int second = (current / 1000) - (60 * minute);

                    textviewCurrentTime.setText(String.format("%02d:%02d", minute, second));
                    seekBarView0050.setProgress(current);

                    handler.postDelayed(updatePositionRunnable, 500);
                }

            }
        };

        handler.postDelayed(updatePositionRunnable, 500);

        try {
            // If prepareAsync throws, the cached file is treated as unusable: it is deleted and
            // downloaded again, which ends in another doReady.
            mediaPlayer.prepareAsync();
        }
        catch (Exception e) {
            mediaPlayer.stop();
            movieFile.delete();
            loadMovie();
        }
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling such as "movies2" does not
     * count as inside "movies"; any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File target) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        }
        catch (IOException e) {
            return false;
        }
    }

    private void setButton() {
        // Keeps the play button visible exactly when the player is not playing.
        if (mediaPlayer.isPlaying()) {
            buttonPlay.setVisibility(View.GONE);
        }
        else {
            buttonPlay.setVisibility(View.VISIBLE);
        }
    }

    private void doExecuteFinishExercise() {

        // The stored login user id is the only parameter sent.
        String userId = readStringSetting("SETTING_KEY_LOGIN_USER_ID");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id", userId));

        Communication.ajax(this, "user/finishExercise", params, new IAjaxTask() {
            public void Success(JSONObject json) {
                try {
                    int status = Common.getIntFromJson(json, "status");
                    // A non-zero status shows the server's message; zero stores the flag, shows
                    // the View0050_01 dialog and sets push tags.
                    if (status != 0) {
                        String message = Common.getStringFromJson(json, "message");
                        showAlert(message);
                    }
                    else {
                        writeStringSetting("SETTING_KEY_ADD_BALL", "1");

                        View0050_01 dialog = new View0050_01();
                        dialog.show(getSupportFragmentManager(), "");

                        // TAGをセット
                        Common.LogPush.setTag("finish_exercise_date", new Date());
                        Common.LogPush.setTag("finish_exercise", programName);
                    }
                }
                finally {
                    // Dismissal sits in finally so the wait dialog closes on either branch.
                    if(progressDialog != null && progressDialog.isShowing()) {
                        try {progressDialog.dismiss();}catch(Exception ex){}
                    }
                }
            }
            public void Error() {
                if(progressDialog != null && progressDialog.isShowing()) {
                    try {progressDialog.dismiss();}catch(Exception ex){}
                }
            }
        });
    }

    public void goTop() {
        Intent i = ScreenInstance.getView0020();
        startActivity(i);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }

        Log.d("卵巣美人", "surfaceCreated");
    }

    /**
     * Reattaches the display whenever the surface changes, as long as a player exists.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
        Log.d("卵巣美人", "surfaceChanged");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("卵巣美人", "surfaceDestroyed");
    }

    private void loadMovie() {
        // The dialog stays up until one of the loader callbacks dismisses it.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = showWaitDialog();
        }

        new Thread(new Runnable() {
            public void run() {
                _fileLoader = new AsyncFileLoader(movieUrl, movieFile, new ITask() {
                    public void Error() {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            try {progressDialog.dismiss();}catch(Exception ex){}
                        }
                    }
                    public void Success() {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            try {progressDialog.dismiss();}catch(Exception ex){}
                        }

                        // The player may have been released by a focus loss during the download,
                        // so a fresh one is made before doReady.
                        if(mediaPlayer == null) {
                            mediaPlayer = new MediaPlayer();
                        }

                        doReady();
                    }
                });

                _fileLoader.execute();
            }
        }).start();
    }

}

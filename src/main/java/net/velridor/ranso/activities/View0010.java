/*
 * Startup screen that waits for two things, a stored user id and the first window focus, and opens
 * the home screen once both hold. With no stored id it registers through Communication and saves
 * the id the server returns. Each of the two events calls showHome, which acts only when the other
 * has already happened.
 */
package net.velridor.ranso.activities;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.Communication;
import net.velridor.ranso.classes.ScreenInstance;
import net.velridor.ranso.interfaces.IAjaxTask;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 起動画面。ユーザーIDが無ければ登録し、ホーム画面を開く。
 */
public class View0010 extends BaseActivity {
	// ユーザーIDが決まった
	private boolean hasUserId = false;
	// ウィンドウにフォーカスがあった(画面サイズ取得済み)
	private boolean hadFocus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		screenName = "起動";
		super.onCreate(savedInstanceState);

		// プッシュ通知から起動された場合の処理
		Common.LogPush.onNewIntent(getIntent());

		// With an id already stored, registration is skipped and the home screen opens on the
		// first focus.
		if (readStringSetting("SETTING_KEY_LOGIN_USER_ID") == null) {
			doExecuteRegist();
		} else {
			hasUserId = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 先に画面サイズをCommonに保存させる
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			hadFocus = true;
			showHome();
		}
	}

	// ユーザー登録
	private void doExecuteRegist() {
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

		Communication.ajax(this, "user/regist", requestParams, new IAjaxTask() {
			@Override
			public void Success(JSONObject json) {
				int status = Common.getIntFromJson(json, "status");
				// A nonzero status stops here with the server's message and saves no id, so the
				// user stays on this screen. A missing status reads as 0 and counts as success.
				if (status != 0) {
					showAlert(Common.getStringFromJson(json, "message"));
					return;
				}

				writeStringSetting("SETTING_KEY_LOGIN_USER_ID", Common.getStringFromJson(json, "user_id"));
				hasUserId = true;
				showHome();
			}

			@Override
			public void Error() {
				showAlert("通信エラーが発生しました。");
			}
		});
	}

	// ユーザーIDと画面サイズが揃ったらホーム画面へ
	private void showHome() {
		// Because isFinishing is checked, a focus change after the home screen has been started
		// does not start it a second time.
		if (hasUserId && hadFocus && !isFinishing()) {
			Intent intent = ScreenInstance.getView0020();
			startActivity(intent);
			finish();
		}
	}
}

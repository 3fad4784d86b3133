/*
 * Each call starts a new thread that form-encodes the pairs, POSTs them to Const.SERVER_URL plus
 * the path and parses a 200 reply as JSON. The result, or null for any failure, is posted back to
 * the main looper. There it chooses between the two IAjaxTask callbacks, so both run where views
 * may be changed.
 */
package net.velridor.ranso.classes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import net.velridor.ranso.interfaces.IAjaxTask;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * APIサーバーとの通信。結果はメインスレッドでtaskに返す。
 */
public class Communication {

	/**
	 * パラメーターをPOSTし、応答のJSONをtask.Successに渡す。通信失敗、200以外、JSONでない応答はtask.Error。
	 */
	public static void ajax(Context context, final String path, final List<NameValuePair> params, final IAjaxTask task) {
		// The Handler is created on the calling thread but bound to the main looper, so ajax can
		// be called from any thread.
		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					// パラメーターをフォーム形式にする
					StringBuilder body = new StringBuilder();
					for (NameValuePair param : params) {
						if (body.length() > 0) {
							body.append('&');
						}
						body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
						// A null value is sent as an empty field, as "name=" with nothing after
						// the equals sign.
						if (param.getValue() != null) {
							body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
						}
					}

					HttpURLConnection connection = (HttpURLConnection)new URL(Const.SERVER_URL + path).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					// Connecting and reading may each wait up to 30 s before a timeout exception
					// leads to Error.
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();

					// Any other status leaves json null, so the body is not read and Error is
					// reported.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// 応答を読み込む
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						byte[] buff = new byte[4096];
						int len;
						while ((len = in.read(buff)) != -1) {
							buffer.write(buff, 0, len);
						}
						in.close();
						json = new JSONObject(buffer.toString("UTF-8"));
					}
					connection.disconnect();
				} catch (Exception e) {
					Log.d("Communication", path + ": " + e.toString());
					json = null;
				}

				// メインスレッドで結果を返す
				final JSONObject result = json;
				// json is first copied into a final local because the posted Runnable can capture
				// only final variables.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							task.Success(result);
						} else {
							task.Error();
						}
					}
				});
			}
		}).start();
	}
}

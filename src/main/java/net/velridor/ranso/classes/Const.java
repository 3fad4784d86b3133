package net.velridor.ranso.classes;

/**
 * アプリ全体で使う定数
 */
public class Const {
	// 課金APIの応答コード(成功)
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	// APIサーバーのURL
	public static final String SERVER_URL = "http://app-server.example/";

	// プッシュ通知ライブラリのアプリID
	public static final String LOGPUSH_APPLICATION_ID = "ranso";
}

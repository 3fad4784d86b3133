/*
 * Shows a web page whose URL and header title come from the intent, in a WebView with JavaScript,
 * saved form data and plugins enabled. The client remembers the last finished page whose URL
 * contains the server prefix. On a load error it shows a bundled error page together with a dialog
 * that either retries the failing URL or closes the screen. Navigation to the server prefix
 * proceeds normally, and any other URL is loaded explicitly into the same view.
 */
package net.velridor.ranso.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BaseActivity;

public class WebView extends BaseActivity {

    /**
     * Starts as the intent's URL and is replaced by each finished page whose URL contains the
     * server prefix.
     */
    private String baseUrl = null;
    private TextView titleLabelWebView = null;
    /**
     * Held as a field so the error dialog's callbacks can reach the view.
     */
    private android.webkit.WebView webview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // データを受け取る
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // The title feeds screenName before super.onCreate runs and the header text after
        // setContentView.
        screenName = "Web - " + title;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        // ヘッダ設定
        buttonHeaderMenu.setVisibility(View.GONE);
        imageHeaderLogo.setVisibility(View.GONE);
        buttonHeaderBack.setVisibility(View.VISIBLE);
        textviewHeaderTitle.setVisibility(View.VISIBLE);
        textviewHeaderTitle.setText(title);

        android.webkit.WebView webView = (android.webkit.WebView)findViewById(R.id.webView);
        webview = webView;
        WebSettings objWebSetting = webView.getSettings();
        objWebSetting.setJavaScriptEnabled(true);   // JavaScript有効化
        objWebSetting.setSaveFormData(true);        // フォームデータを保存
        objWebSetting.setSavePassword(true);        // パスワードを保存
        objWebSetting.setPluginState(WebSettings.PluginState.ON);        // プラグインを有効
        webView.setScrollBarStyle(android.webkit.WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);

        // WebChromeClientを有効化
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // WebViewClientを有効化
         webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);

                // サーバのURLなら保持する
                if (url.indexOf("http://app-server.example/") >= 0) {
                    baseUrl = url;
                }
            }

            // The bundled error page replaces the failed content at once, while the dialog stays
            // open until the user chooses.
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(WebView.this);
                dialog.setTitle("卵巣美人");
                dialog.setMessage("通信エラーが発生しました。");
                dialog.setPositiveButton("再試行", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 再読み込み
                        webview.loadUrl(failingUrl);
                    }
                });
                dialog.setNegativeButton("中止", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 一つ前の画面に戻す
                        finish();
                    }
                });
                // Not cancelable, so the dialog closes only through retry or abort.
                dialog.setCancelable(false);
                dialog.create().show();

                webview.loadUrl("file:///android_asset/internet_connection_error.html");
            }

            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                boolean overrideFlag = false;

                // 同じドメイン
                if (url.startsWith("http://app-server.example/")) {
                    // Returning false lets the WebView load server URLs itself.
                    overrideFlag = false;
                }
                // 外部ドメイン
                else {
                    // Other URLs are loaded explicitly and true is returned, so they still open in
                    // this same view.
                    overrideFlag = true;
                    view.loadUrl(url);
                }
                return overrideFlag;
            }

         });

        // URL読み込み
        baseUrl = intent.getStringExtra("url");
        webView.loadUrl(baseUrl);
    }
}

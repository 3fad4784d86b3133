/*
 * Shows two lists of programs for one of four categories (type 1 to 4), loaded from the server
 * call "user/getPattern" with the logged-in user id. onCreate wires the click handlers, reads the
 * starting type from the launching intent, shows a wait dialog and calls doExecApi. The success
 * callback replaces type with the server's value, sets the header title and arrow images, and
 * builds one ProgramItemAdapter per list. The adapter and both click handlers share isLicensed,
 * which checks each row's sku_android entries against stored settings. Unlicensed rows are drawn
 * greyed out, and tapping one offers the purchase screen instead of opening the program.
 */
package net.velridor.ranso.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.velridor.ranso.R;
import net.velridor.ranso.classes.BaseActivity;
import net.velridor.ranso.classes.Common;
import net.velridor.ranso.classes.Communication;
import net.velridor.ranso.classes.ExtendListView;
import net.velridor.ranso.classes.ScreenInstance;
import net.velridor.ranso.interfaces.IAjaxTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class View0030 extends BaseActivity {
    private ProgressDialog progressDialog = null;
    /**
     * Current category. It starts from the intent extra and is overwritten by the server response,
     * so once data has loaded the arrows step from the server's value.
     */
    private int type = 0;

    private ExtendListView listviewProgram = null;
    private ExtendListView listviewOnayami = null;
    /**
     * Kept as fields because the click handlers index them by the clicked position, so each must
     * be the same array its adapter was given.
     */
    private JSONArray programList = null;
    private JSONArray onayamiList = null;

    private ImageButton buttonPrevType = null;
    private ImageButton buttonNextType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already set while the base class runs its setup.
        screenName = "プログラム一覧";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view0030);

        buttonHeaderBack.setVisibility(View.VISIBLE);
        imageHeaderLogo.setVisibility(View.GONE);
        textviewHeaderTitle.setVisibility(View.VISIBLE);
        // Left blank until the response supplies the type, whose name then fills the title.
        textviewHeaderTitle.setText("");

        // 選択イベント
        listviewProgram = (ExtendListView) findViewById(R.id.listviewProgram);
        listviewProgram.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ProgramItemAdapter adapter = (ProgramItemAdapter) parent.getAdapter();
                    // Licensed rows open the detail screen with the row's own JSON object. Other
                    // rows raise the purchase prompt, since isEnabled keeps every row clickable.
                    if (adapter.isLicensed(position)) {
                        JSONObject json = (JSONObject) programList.get(position);
                        Intent intent = ScreenInstance.getView0050(json);
                        startActivity(intent);
                    } else {
                        showPurchaseDialog();
                    }
                } catch (JSONException e) {
                    // dummy
                }
            }
        });
        // 選択イベント
        listviewOnayami = (ExtendListView) findViewById(R.id.listviewOnayami);
        listviewOnayami.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ProgramItemAdapter adapter = (ProgramItemAdapter) parent.getAdapter();
                    if (adapter.isLicensed(position)) {
                        JSONObject json = (JSONObject) onayamiList.get(position);
                        Intent intent = ScreenInstance.getView0050(json);
                        startActivity(intent);
                    } else {
                        showPurchaseDialog();
                    }
                } catch (JSONException e) {
                    // dummy
                }
            }
        });

        // 表示する種別
        type = getIntent().getIntExtra("type", 0);

        // 前の種別へ
        buttonPrevType = (ImageButton) findViewById(R.id.buttonPrevType);
        // Steps backward around the cycle, wrapping from 1 to 4. A type outside 1 to 4 makes the
        // button do nothing. Each tap starts a new instance of this screen rather than reloading
        // this one.
        buttonPrevType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1) {
                    Intent intent = ScreenInstance.getView0030(4);
                    startActivity(intent);
                } else if (type == 2) {
                    Intent intent = ScreenInstance.getView0030(1);
                    startActivity(intent);
                } else if (type == 3) {
                    Intent intent = ScreenInstance.getView0030(2);
                    startActivity(intent);
                } else if (type == 4) {
                    Intent intent = ScreenInstance.getView0030(3);
                    startActivity(intent);
                }
            }
        });

        // 次の種別へ
        buttonNextType = (ImageButton) findViewById(R.id.buttonNextType);
        // Steps forward around the cycle, wrapping from 4 to 1. For example, type 3 opens type 4
        // and type 4 opens type 1.
        buttonNextType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1) {
                    Intent intent = ScreenInstance.getView0030(2);
                    startActivity(intent);
                } else if (type == 2) {
                    Intent intent = ScreenInstance.getView0030(3);
                    startActivity(intent);
                } else if (type == 3) {
                    Intent intent = ScreenInstance.getView0030(4);
                    startActivity(intent);
                } else if (type == 4) {
                    Intent intent = ScreenInstance.getView0030(1);
                    startActivity(intent);
                }
            }
        });

        // 待機メッセージ
        if (progressDialog == null) {
            // Created only once. It is dismissed in both the Success and Error callbacks.
            progressDialog = showWaitDialog();
        }

        doExecApi();
    }

    private void doExecApi() {
        // 保存済みのログインユーザーID
        String user_id = readStringSetting("SETTING_KEY_LOGIN_USER_ID");

        // 非同期で通信処理を行う。コールバックで結果を受け取る。
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        // パラメーターのセット
        requestParams.add(new BasicNameValuePair("user_id", user_id));
        // The type sent is the one read from the intent. The response may return a different type,
        // which then replaces it.
        requestParams.add(new BasicNameValuePair("type", Integer.toString(type)));
        Communication.ajax(this, "user/getPattern", requestParams, new IAjaxTask() {
            @Override
            public void Success(JSONObject result) {
                try {
                    // JSON取得
                    int status = Common.getIntFromJson(result, "status");
                    // A non-zero status shows the server's message and stops without filling the
                    // lists. The finally block below still dismisses the wait dialog on this path.
                    if (status != 0) {
                        String message = Common.getStringFromJson(result, "message");
                        showAlert(message);
                        return;
                    }
                    // 画面に設定
                    type = Common.getIntFromJson(result, "type");
                    // type now holds the server's value, which drives the title, the arrow images
                    // and later arrow taps.
                    textviewHeaderTitle.setText(Common.getTypeName(type));
                    // For a type outside 1 to 4, the arrows keep whatever images the layout gave
                    // them.
                    if (type == 1) {
                        buttonPrevType.setImageResource(R.drawable.btn_prev_unbalance);
                        buttonNextType.setImageResource(R.drawable.btn_next_active);
                    } else if (type == 2) {
                        buttonPrevType.setImageResource(R.drawable.btn_prev_reset);
                        buttonNextType.setImageResource(R.drawable.btn_next_delicate);
                    } else if (type == 3) {
                        buttonPrevType.setImageResource(R.drawable.btn_prev_active);
                        buttonNextType.setImageResource(R.drawable.btn_next_unbalance);
                    } else if (type == 4) {
                        buttonPrevType.setImageResource(R.drawable.btn_prev_delicate);
                        buttonNextType.setImageResource(R.drawable.btn_next_reset);
                    }
                    // 選択肢の設定
                    programList = Common.getJsonArray(result, "program");
                    onayamiList = Common.getJsonArray(result, "onayami");

                    // プログラム
                    ProgramItemAdapter programAdapter = new ProgramItemAdapter(View0030.this);
                    // The array must be set before setAdapter, because getCount and getView read
                    // it as soon as the list asks for rows.
                    programAdapter.setProgramList(programList);
                    View0030.this.listviewProgram.setAdapter(programAdapter);
                    View0030.this.listviewProgram.setExpanded(true);

                    // 悩み
                    ProgramItemAdapter onayamiAdapter = new ProgramItemAdapter(View0030.this);
                    onayamiAdapter.setProgramList(onayamiList);
                    View0030.this.listviewOnayami.setAdapter(onayamiAdapter);
                    View0030.this.listviewOnayami.setExpanded(true);
                } finally {
                    // 待機メッセージ解除
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e2) {
                            // dummy
                        }
                    }
                }
            }

            @Override
            public void Error() {
                // 待機メッセージ解除
                if (progressDialog != null && progressDialog.isShowing()) {
                    // On failure only the dialog is cleared. The lists stay empty and the title
                    // stays blank.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // dummy
                    }
                }
            }
        });
    }

    private void showPurchaseDialog() {
        // Not cancelable, so Back or an outside tap cannot close it. Only the two buttons below
        // can.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("卵巣美人")
                .setMessage("追加購入画面へ移動しますか？")
                .setCancelable(false);
        // NG
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // OK
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The prompt is closed first and then the purchase screen is started. This screen
                // stays underneath it.
                dialog.dismiss();
                Intent intent = ScreenInstance.getView0031();
                startActivity(intent);
            }
        });

        // 表示
        builder.show();
    }

    /**
     * Wraps one JSONArray of program entries for a list. Each entry is expected to hold a
     * "ProgramItem" object with name and description, and a "sku_android" array used for the
     * licence check and the mark.
     */
    public class ProgramItemAdapter extends BaseAdapter {
        private Context context = null;
        private LayoutInflater layoutInflater = null;
        private JSONArray programList = null;

        public ProgramItemAdapter(Context context) {
            this.context = context;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setProgramList(JSONArray programList) {
            this.programList = programList;
        }

        @Override
        public int getCount() {
            // Reads the array directly, so setProgramList must have been called before the list
            // queries the adapter.
            return programList.length();
        }

        @Override
        public Object getItem(int position) {
            Object result = null;
            // Returns null when the position cannot be read. getView and isLicensed cast that
            // result and use it without a check.
            try {
                result = programList.get(position);
            } catch (JSONException e) {
                // dummy
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            long result = 0;
            try {
                // The row id comes from the entry's "id" field. It falls back to 0 if the element
                // cannot be read.
                result = Common.getIntFromJson((JSONObject) programList.get(position), "id");
            } catch (JSONException e) {
                // dummy
            }
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so every view property set conditionally below must
            // also be reset in the other branch.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.view0030_01, parent, false);
            }
            JSONObject json = (JSONObject) getItem(position);
            JSONObject programItem = Common.getJsonObject(json, "ProgramItem");
            String name = Common.getStringFromJson(programItem, "name");
            String description = Common.getStringFromJson(programItem, "description");

            // 画面にセット
            TextView texviewNoView0030_01 = (TextView) convertView.findViewById(R.id.texviewNoView0030_01);
            TextView texviewProgramNameView0030_01 = (TextView) convertView.findViewById(R.id.texviewProgramNameView0030_01);
            TextView texviewProgramDetailView0030_01 = (TextView) convertView.findViewById(R.id.texviewProgramDetailView0030_01);
            // Shows a one-based number padded to two digits. Position 0 shows "01", position 9
            // shows "10", and position 99 shows "100".
            texviewNoView0030_01.setText(String.format("%02d", position + 1));
            texviewProgramNameView0030_01.setText(name);
            texviewProgramDetailView0030_01.setText(description);

            // 選択可能な場合とそうでない場合で描画を変える
            if (isLicensed(position)) {
                // Both branches set the same four properties, so a recycled row never keeps the
                // colours of its previous item.
                texviewNoView0030_01.setBackgroundResource(R.drawable.border_circle_has_license);
                texviewNoView0030_01.setTextColor(ContextCompat.getColor(context, R.color.white));
                texviewProgramNameView0030_01.setTextColor(ContextCompat.getColor(context, R.color.text));
                texviewProgramDetailView0030_01.setTextColor(ContextCompat.getColor(context, R.color.text));
            } else {
                texviewNoView0030_01.setBackgroundResource(R.drawable.border_circle_no_license);
                texviewNoView0030_01.setTextColor(ContextCompat.getColor(context, R.color.disabledtext));
                texviewProgramNameView0030_01.setTextColor(ContextCompat.getColor(context, R.color.disabledtext));
                texviewProgramDetailView0030_01.setTextColor(ContextCompat.getColor(context, R.color.disabledtext));
            }

            // マーク
            JSONArray sku = Common.getJsonArray(json, "sku_android");
            ImageView imageMark = (ImageView) convertView.findViewById(R.id.imageMark);
            // Hidden first because the row may be recycled. It stays hidden unless one of the sku
            // entries below matches.
            imageMark.setVisibility(View.INVISIBLE);
            // Every entry is checked and none breaks the loop, so the last matching entry decides
            // which mark is shown. The substring checks are tried in the order listed for each
            // entry.
            for (int i = 0; i < sku.length(); i++) {
                String item = Common.getStringFromJson(sku, i);
                if (item.indexOf("shokyu.a") >= 0) {
                    imageMark.setImageResource(R.drawable.mark_beginner_a);
                    imageMark.setVisibility(View.VISIBLE);
                } else if (item.indexOf("shokyu.b") >= 0) {
                    imageMark.setImageResource(R.drawable.mark_beginner_b);
                    imageMark.setVisibility(View.VISIBLE);
                } else if (item.indexOf("chukyu.a") >= 0) {
                    imageMark.setImageResource(R.drawable.mark_elementary_a);
                    imageMark.setVisibility(View.VISIBLE);
                } else if (item.indexOf("chukyu.b") >= 0) {
                    imageMark.setImageResource(R.drawable.mark_elementary_b);
                    imageMark.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row stays clickable, even an unlicensed one, so a tap still reaches the item
            // click handler that shows the purchase prompt.
            return true;
        }

        /**
         * Returns true as soon as one sku entry is empty or has its stored setting equal to "1".
         * An entry with an empty sku_android array is never licensed.
         */
        public boolean isLicensed(int position) {
            boolean result = false;

            JSONObject json = (JSONObject) getItem(position);
            Common.getJsonObject(json, "Program");
            JSONArray sku = Common.getJsonArray(json, "sku_android");
            for (int i = 0; i < sku.length(); i++) {
                String sku_android = "";
                try {
                    // If reading the element throws JSONException, the value stays "", and the
                    // check below then counts the row as licensed.
                    sku_android = (String) sku.get(i);
                } catch (JSONException e) {
                    // dummy
                }
                // An empty sku string unlocks the row without any stored setting being checked.
                if (sku_android.equals("")) {
                    result = true;
                    break;
                }
                // Each sku string is used as a settings key. A key that was never stored falls
                // back to "0" and does not unlock the row.
                String licensed = readStringSetting(sku_android, "0");
                if (licensed.equals("1")) {
                    result = true;
                    break;
                }
            }

            return result;
        }

    }
}

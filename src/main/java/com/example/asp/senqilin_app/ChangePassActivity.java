/*
 * Lets a signed-in user set a new login password, and also carries a bottom tab bar that opens
 * five other screens. onCreate binds the password fields, the submit button and the tabs, and
 * reads the session token once from the application object. A submit click shows a progress dialog
 * and checks that the first field is non-empty and that both fields match. Only then does it call
 * asyncHttpClientPost, which posts the password and token as JSON. The response callbacks cancel
 * the shared dialog and, on an "OK" result, open the login screen.
 */
package com.example.asp.senqilin_app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Copied from the application object in onCreate and sent with every change request; it is not
     * read again afterwards.
     */
    private String token;
    /**
     * Shared between onClick and the response callbacks, which cancel it; each submit click
     * replaces it with a new dialog.
     */
    private ProgressDialog pd;
    private Button btsubmit;// 提交
    private EditText etpass,etpass2;
    private TextView tabStock,tabRebate,tabMine,tabLipei,tabCustomer;//底部标签栏按钮
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        etpass = (EditText) findViewById(R.id.etpass);
        etpass2 = (EditText) findViewById(R.id.etpass2);

        btsubmit = (Button) findViewById(R.id.cp_btsubmit);

        // The cast works only because the app's application class is Data.
        Data data = ((Data)getApplication());
        token = data.getToken();

        btsubmit.setOnClickListener(this);

        //底部标签栏
        bindView();
        // Depends on bindView having run first, since bindView assigns tabCustomer; this marks the
        // customers tab as the active one on this screen.
        tabCustomer.setSelected(true);
    }


    /**
     * 获取组件
     */
    private void bindView() {
        tabStock =(TextView)findViewById(R.id.txt_stockt);
        tabRebate =(TextView)findViewById(R.id.txt_rebate);
        tabMine =(TextView)findViewById(R.id.txt_mine);
        tabLipei =(TextView)findViewById(R.id.txt_lipei);
        tabCustomer =(TextView)findViewById(R.id.txt_customers);

        // All five tabs and the submit button share this activity as their listener, so onClick
        // tells them apart by view id.
        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Each tab case highlights the tapped tab and starts its activity without finishing this
        // one, so this screen stays on the back stack.
        switch (v.getId()){
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(this, MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(this, RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;
            case R.id.cp_btsubmit:
                // The dialog is shown before the input is checked, so every branch below, and
                // every response callback, must cancel it. This call opens it as non-cancelable;
                // the next line then lets the user dismiss it.
                pd = ProgressDialog.show(this, "正在提交...", "请等待...", true, false);
                pd.setCancelable(true);
                pd.show();

                String lss_pwd_str = etpass.getText().toString();
                final String lss_pwd_str2 = etpass2.getText().toString();

                // The empty check runs first. For example, "" and "" shows the empty-password
                // toast, while "abc" and "abd" shows the mismatch toast.
                if (lss_pwd_str.equals("")) {
                    Toast.makeText(getApplication(), "请填写您要修改的密码",
                            Toast.LENGTH_LONG).show();
                    pd.cancel();
                }else if(!lss_pwd_str.equals(lss_pwd_str2)){
                    Toast.makeText(getApplication(), "两次输入的密码不一致",
                            Toast.LENGTH_LONG).show();
                    pd.cancel();
                } else {
                    // On this path the dialog stays open until one of the response callbacks
                    // cancels it.
                    asyncHttpClientPost();
                }
                break;

        }

    }

    /**
     * 点提交按钮，提交网络请求
     */
    public void asyncHttpClientPost() {
        String baseUrl = getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        // The path is appended with no separator, so app_url must already end with a slash.
        String url = baseUrl + "api/Lss/ChangeLoginPassword";

        JSONObject jsonObject = new JSONObject();
        try {
            // Reads the first field again instead of taking the value checked in onClick; both
            // fields matched when that check ran.
            String lss_pwd_str= etpass.getText().toString();

            jsonObject.put("lss_pwd_str",lss_pwd_str);//密码
            jsonObject.put("token",token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ByteArrayEntity entity = null;
        try {
            // Every Java platform must support UTF-8, so the catch below is not expected to run.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes(
                    "UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type",
                    "application/json"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // The JSON handler parses the response body and routes an object body to the JSONObject
        // callbacks below.
        client.post(ChangePassActivity.this, url, entity, "application/json",
                new JsonHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            Log.d("result", response.toString());

                            // getString throws JSONException if either key is missing, and the
                            // catch below then shows a generic error toast and cancels the dialog.
                            String result = response.getString("result");//密码是否修改成功
                            String message = response.getString("message");

                            // 判断提交是否成功
                            if (result.equals("OK")) {
                                pd.cancel();
                                Toast.makeText(getApplication(), message,
                                        Toast.LENGTH_LONG).show();

                                // This activity is not finished, so pressing Back on the login
                                // screen returns here.
                                Intent intentLogin = new Intent();
                                intentLogin.setClass(ChangePassActivity.this,
                                        LoginActivity.class);// 跳转到登录界面
                                startActivity(intentLogin);
                            } else {
                                Toast.makeText(getApplication(), message,
                                        Toast.LENGTH_LONG).show();

                                pd.cancel();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplication(), "出现错误",
                                    Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            pd.cancel();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        Toast.makeText(getApplication(), "请求失败，请检查网络",
                                Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Sends non-JSON error bodies to the JSONObject overload, so they get the
                        // same network toast and dialog cancel. The cast picks that overload over
                        // the JSONArray one that the handler also declares.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
    }

}

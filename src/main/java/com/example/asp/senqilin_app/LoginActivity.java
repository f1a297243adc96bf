/*
 * Signs a user in by posting the phone number and password as JSON to the UserLogin endpoint under
 * the base URL held in resources. A submit click runs the inner loginListener, which shows a
 * progress dialog, rejects blank fields and otherwise calls loginByAsyncHttpClientPost. The token
 * is stored on the application object and MenuActivity is opened only when result is OK, value
 * equals one fixed status string, and the token is neither empty nor the text "null". The other
 * screens read the token from there. The register link opens RegActivity with a "type" extra of
 * "reg".
 */
package com.example.asp.senqilin_app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private Button btsubmit;
    private EditText txtphone, txtpass;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        txtphone = (EditText) findViewById(R.id.phone);
        txtpass = (EditText) findViewById(R.id.password);
        btsubmit = (Button) findViewById(R.id.submit);
        btsubmit.setOnClickListener(new loginListener());
        findViewById(R.id.reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("type", "reg");
                intent.setClass(LoginActivity.this, RegActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * An inner class, so it can reach the activity's input fields and its pd field; one instance
     * is attached to the submit button.
     */
    class loginListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String phone = txtphone.getText().toString();
            String pass = txtpass.getText().toString();
            // The dialog is shown before the blank check, so the blank branch has to cancel it
            // again.
            pd = ProgressDialog.show(LoginActivity.this, "正在登录...", "请等待...", true, false);
            pd.setCancelable(true);
            pd.show();
            //登录逻辑 判断输入是否为空  空则显示输入错误 否则执行登录调用接口
            if (TextUtils.isEmpty(phone.trim()) || TextUtils.isEmpty(pass.trim())) {
                pd.cancel();
                Toast.makeText(getApplication(), "请输入您的手机号和密码", Toast.LENGTH_LONG).show();
            } else {

                loginByAsyncHttpClientPost(phone, pass);
            }
        }

        private void showMsg(String msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    LoginActivity.this);
            builder.setTitle("确认");
            builder.setMessage(msg);
            builder.setPositiveButton("是", null);
            builder.show();
        }

        /**
         * Builds {"lsstel": phone, "lss_pwd_str": password} from the current text of the two
         * fields and posts it as a UTF-8 JSON body. The call returns at once, and the handler
         * below runs when the server answers.
         */
        public void loginByAsyncHttpClientPost(String userName, String userPass) {
            String url_head = getResources().getString(R.string.app_url);//从xml读取固定地址
            AsyncHttpClient client = new AsyncHttpClient();
            String url = url_head + "api/Lss/UserLogin";

            String phonetext = txtphone.getText().toString();
            String passtext = txtpass.getText().toString();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("lsstel", phonetext);
                jsonObject.put("lss_pwd_str", passtext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ByteArrayEntity entity = null;
            try {
                entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                        "application/json"));
            } catch (UnsupportedEncodingException e1) {

                e1.printStackTrace();
            }
            // The timeout is in milliseconds: 100 * 1000 gives 100 seconds.
            client.setTimeout(100*1000);
            client.post(LoginActivity.this, url, entity, "application/json",
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {

                                String result = response.getString("result");
                                String message=response.getString("message");
                                // Three checks decide the outcome. result must be OK, otherwise
                                // message is shown. value must equal the fixed status string,
                                // otherwise value itself is shown. The token must be neither empty
                                // nor "null", the text getString returns for a JSON null.
                                if(result.equals("OK")) {
                                    String value = response.getString("value");
                                    if(value.equals("审核成功")){
                                    String token = response.getString("token");

                                    if (!token.equals("") && !token.equals("null")) {
                                        // The other activities read the token from here in
                                        // onCreate; LoginActivity is not finished, so Back returns
                                        // to this screen.
                                        Data data=(Data)getApplication();
                                        data.setToken(token);
                                        Intent intent = new Intent();
                                        intent.setClass(LoginActivity.this, MenuActivity.class);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(getApplication(), "登录出现错误", Toast.LENGTH_LONG).show();
                                    }}
                                    else{
                                        Toast.makeText(getApplication(), value, Toast.LENGTH_LONG).show();
                                    }
                                    // Closes the dialog on every OK path, including the
                                    // status-mismatch and empty-token toasts.
                                    pd.cancel();
                                }else {
                                    Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
                                    pd.cancel();
                                }

                            } catch (JSONException e) {
                                // Reached when any key the taken path reads (result, message,
                                // value or token) is missing.
                                Toast.makeText(getApplication(), "出现错误", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                pd.cancel();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Toast.makeText(getApplication(), "请求失败，请检查网络", Toast.LENGTH_LONG).show();
                            pd.cancel();
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Plain-text failures reuse the JSON overload with a null body, so the
                            // toast and the dialog dismissal stay in one place.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
        }
    }
}

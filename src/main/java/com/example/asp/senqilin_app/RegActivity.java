/*
 * Drives an SMS-code step shared by two flows, chosen by the "type" extra: "reg" and "pass".
 * Tapping the code button checks the phone number and posts it as JSON to a flow-specific
 * endpoint. An "OK" reply stores the returned message as the expected code, remembers the phone it
 * was sent for, and starts a 60-second TimeCount that locks the button. Tapping submit compares
 * the typed code and phone against those stored values and, on a match, opens ToRegActivity with
 * the phone or ChangePassActivity with the token.
 */
package com.example.asp.senqilin_app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnGetCode;
    private Button btnSubmit;
    private EditText etPhone;
    private EditText etCode;
    /**
     * Read from the launching intent and only passed on unchanged to ChangePassActivity in the
     * "pass" flow.
     */
    private String token;
    /**
     * Expected verification code, set only from the "message" field of an "OK" reply, so submit
     * cannot succeed until a code request has succeeded.
     */
    private String getcode;
    /**
     * Phone number the stored code was sent to, so the code is rejected once the phone field is
     * edited to another number.
     */
    private String codetel;
    /**
     * Flow selector from the launching intent; only "reg" and "pass" lead to a request or a next
     * screen, any other value makes both buttons stop after validation.
     */
    private String type;
    private TimeCount time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        // Total of 60 000 ms ticking every 1 000 ms; created once here and restarted by each
        // successful code request, and onDestroy cancels it.
        time=new TimeCount(60000,1000);

        btnGetCode = (Button) findViewById(R.id.btnGetCode);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etCode = (EditText) findViewById(R.id.etCode);

        btnGetCode.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        type = getIntent().getStringExtra("type");
        token = getIntent().getStringExtra("token");
    }

    @Override
    public void onClick(View v) {

        // Read before the switch but used only by the code-button branch; the submit branch reads
        // the field again.
        String lsstel = etPhone.getText().toString();
        switch (v.getId()) {
            case R.id.btnGetCode:
                // Blank or whitespace-only input shows a prompt and sends no request.
                if (TextUtils.isEmpty(lsstel.trim())) {
                    Toast.makeText(getApplication(),"请输入您的手机号",Toast.LENGTH_LONG).show();

                } else {
                    if (!isMobile(lsstel.trim())) {
                        Toast.makeText(getApplication(),"请输入正确的手机号",Toast.LENGTH_LONG).show();

                    } else{

                        // Endpoint path is picked per flow; the phone is sent untrimmed even
                        // though it was validated in trimmed form.
                        if(type.equals("reg")){
                            //异步请求，发送短信
                            asyncHttpClientPost(lsstel,"api/Lss/UserPhoneReg");
                        }else if(type.equals("pass")){
                            asyncHttpClientPost(lsstel,"api/Lss/UserPhoneSms");
                        }
                    }
                }
                break;
            case R.id.btnSubmit:

                String code = etCode.getText().toString();
                String tel = etPhone.getText().toString();
                // Both fields are checked after trimming, but the match below uses the untrimmed
                // text, so input with surrounding spaces passes here yet does not match.
                if(TextUtils.isEmpty(code.trim())||TextUtils.isEmpty(tel.trim())){
                    Toast.makeText(getApplication(),"请输入您的手机号和验证码",Toast.LENGTH_LONG).show();

                }else{
                    if (!isMobile(tel.trim())) {
                        Toast.makeText(getApplication(),"请输入正确的手机号",Toast.LENGTH_LONG).show();

                    }else{
                        // 未获取验证码时 getcode 为 null；验证码只对获取它的手机号有效
                        if(code.equals(getcode)&&tel.equals(codetel)){

                            if(type.equals("reg")){
                                //获取注册账号
                                Intent intent=new Intent();
                                intent.putExtra("lsstel", tel);
                                intent.setClass(RegActivity.this,ToRegActivity.class);
                                startActivity(intent);

                            }else if(type.equals("pass")){
                                Intent intentPass=new Intent();
                                intentPass.putExtra("token",token);
                                intentPass.setClass(RegActivity.this,ChangePassActivity.class);
                                startActivity(intentPass);
                            }

                        }else{
                            Toast.makeText(getApplication(),"验证码错误",Toast.LENGTH_LONG).show();

                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks from touching the button after the activity is destroyed.
        time.cancel();
        super.onDestroy();
    }

    /**
     * 验证手机格式
     */
    private boolean isMobile(String mobile) {
        // 第一位为1，第二位为1-9，后面9位为0-9
        String num = "[1][1-9][0-9]{9}";
        // Pattern.matches must match the whole string, so exactly 11 digits: "13800000000" passes,
        // while a 10-digit string or one whose second digit is 0 fails.
        return Pattern.matches(num, mobile);
    }

    /**
     * Posts {"lsstel": phone} as a UTF-8 JSON body to the app_url string resource plus apiurl; the
     * reply arrives later on the handler, so getcode and codetel change only when it succeeds.
     */
    public void asyncHttpClientPost(String lsstel,String apiurl){
        String baseUrl=getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl+apiurl;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lsstel", lsstel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("result",response.toString());
                    String message = response.getString("message");
                    String result = response.getString("result");
                    // Any result other than "OK" shows the server's message instead of starting
                    // the countdown.
                    if(result.equals("OK")){

                        // Starting the timer disables the button from the first tick until
                        // onFinish, allowing one request per minute.
                        time.start();
                        // On success the message field carries the code itself, which submit later
                        // compares against the typed code.
                        getcode=message;
                        codetel=lsstel;
                    }else {
                        Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplication(),"出现错误",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(getApplication(),"请求失败，请检查网络",Toast.LENGTH_LONG).show();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes the plain-text failure variant into the JSON one so both show the same
                // network toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
    /**
     * Countdown bound to btnGetCode: each tick disables and greys the button and shows the seconds
     * left; finishing restores its label, colour and clickability.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔

        }
        @Override
        public void onFinish() {//计时完毕时触发
            btnGetCode.setText("获取验证码");
            btnGetCode.setBackgroundColor(Color.parseColor("#0850a3"));
            btnGetCode.setClickable(true);
        }
        @Override
        public void onTick(long millisUntilFinished){//计时过程显示
            btnGetCode.setClickable(false);
            btnGetCode.setBackgroundColor(Color.parseColor("#a8aaaa"));
            // Integer division drops the fraction, e.g. 45 700 ms left shows as 45.
            btnGetCode.setText("获取验证码(" + millisUntilFinished / 1000+")");
        }
    }
}

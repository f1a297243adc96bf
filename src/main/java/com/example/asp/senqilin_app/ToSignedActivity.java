/*
 * Collects a signing application (name, phone, sales, message, card holder name and card number),
 * checks it, and posts it as JSON to the server's ToApplySigned endpoint. The activity is the
 * single click listener for the submit button and five bottom tabs, and onClick dispatches by view
 * id. A submit click shows a progress dialog and then calls asyncHttpClientPost. There, each
 * rejected field, each server reply and each network failure cancels that dialog and shows a
 * toast. A reply with result "OK" opens RewardActivity.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ToSignedActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read once in onCreate from the application object and sent as the "token" field of every
     * submission, so a later change in Data is not seen until this screen is recreated.
     */
    private String token;
    /**
     * Created anew on each submit click; every validation branch and every response callback
     * cancels it.
     */
    private ProgressDialog pd;
    private EditText etname,ettel,etsales,etmessage,etcardname,etcard;
    private Button btn_submit;
    /**
     * Bound in bindView; each one opens another screen when clicked.
     */
    private TextView tabStock,tabRebate,tabMine,tabLipei,tabCustomer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_signed);

        // The cast assumes the manifest registers Data as the application class; otherwise it
        // throws ClassCastException at startup.
        Data data = (Data)getApplication();
        token = data.getToken();
        etname = (EditText)findViewById(R.id.etname);
        ettel = (EditText)findViewById(R.id.ettel);
        etsales = (EditText)findViewById(R.id.etsales);
        etmessage = (EditText)findViewById(R.id.etmessage);
        etcardname = (EditText)findViewById(R.id.etcardname);
        etcard = (EditText)findViewById(R.id.etcard);

        btn_submit = (Button)findViewById(R.id.btn_submit);
        // The activity handles clicks for the button and all tabs, telling them apart by id in
        // onClick.
        btn_submit.setOnClickListener( this);

        //调用绑定视图
        bindView();
        //设置返利标签为选中
        tabRebate.setSelected(true);
    }


    /**
     * 绑定视图
     */
    private void bindView() {
        // bindView must run before tabRebate.setSelected in onCreate, because the tab fields stay
        // null until they are assigned here.
        tabStock=(TextView) findViewById(R.id.txt_stockt);
        tabRebate=(TextView) findViewById(R.id.txt_rebate);
        tabMine=(TextView) findViewById(R.id.txt_mine);
        tabLipei=(TextView) findViewById(R.id.txt_lipei);
        tabCustomer=(TextView) findViewById(R.id.txt_customers);

        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each tab case marks its tab selected and then starts the target screen without finishing
        // this one, so this activity stays on the back stack.
        switch (v.getId()) {
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(ToSignedActivity.this, MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(ToSignedActivity.this, RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(ToSignedActivity.this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(ToSignedActivity.this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(ToSignedActivity.this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;
            case R.id.btn_submit://提交报名
                // Validation runs inside asyncHttpClientPost, so the dialog appears even for input
                // that will be rejected. The cancelable flag false passed here is then overridden
                // to true, so the back key can dismiss it.
                pd = ProgressDialog.show(this, "正在查询...", "请等待...", true, false);
                pd.setCancelable(true);//允许用户取消
                pd.show();//启动对话框
                asyncHttpClientPost();//提交申请
                break;
            default:
                break;
        }
    }

    /*
   * 利用正则表达式验证手机号码格式
   * 11位数字：第一位必然是1，第二位为1-9，其余9位为0-9
   */
    private boolean isMobile(String mobile) {
        // Eleven digits, starting with 1 and a second digit from 1 to 9. For example, 13812345678
        // matches, while 10812345678 (second digit 0) and 1381234567 (ten digits) fail.
        String regex = "^[1][1-9][0-9]{9}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(mobile);
        return m.matches();
    }



    //提交签约申请
    public void asyncHttpClientPost() {
        String baseUrl=getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl+"api/Lss/ToApplySigned";
        String uName = etname.getText().toString();
        String uTel = ettel.getText().toString();
        String uSales = etsales.getText().toString();
        String uMessage = etmessage.getText().toString();
        String cName = etcardname.getText().toString();
        String uCard = etcard.getText().toString();

        // Checks run in order, and only the first failing one shows its toast. uSales and uMessage
        // are never checked, so they may be sent empty.
        if(uName.equals("")){
            Toast.makeText(getApplication(),"姓名不能为空",Toast.LENGTH_LONG).show();
            pd.cancel();
        }
        else if (uTel.equals("")) {
            Toast.makeText(getApplication(),"联系方式不能为空",Toast.LENGTH_LONG).show();
            pd.cancel();
        }
        else if(!isMobile(uTel)){
            Toast.makeText(getApplication(),"手机号码格式错误",Toast.LENGTH_LONG).show();
            pd.cancel();
        }
        else if(cName.equals("")){
            Toast.makeText(getApplication(),"银行卡姓名不能为空",Toast.LENGTH_LONG).show();
            pd.cancel();
        }
        else if (uCard.equals("")) {
            Toast.makeText(getApplication(),"银行卡号不能为空",Toast.LENGTH_LONG).show();
            pd.cancel();
        }
        else if (uCard.length()!=19&&uCard.length()!=16) {
            Toast.makeText(getApplication(),"银行卡号格式错误",Toast.LENGTH_LONG).show();
            pd.cancel();
        }
        else if(!uCard.startsWith("62284")&&!uCard.startsWith("95599")){
            Toast.makeText(getApplication(),"银行卡号格式错误",Toast.LENGTH_LONG).show();
            pd.cancel();
        }

        else {
            // These key names form the request body the server reads, so renaming any of them
            // changes the API contract.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("token", token);
                jsonObject.put("uName", uName);
                jsonObject.put("uTel", uTel);
                jsonObject.put("uSales", uSales);
                jsonObject.put("cName", cName);
                jsonObject.put("uCard", uCard);
                jsonObject.put("uMessage", uMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ByteArrayEntity entity = null;
            try {
                // Encoding as UTF-8 keeps Chinese names intact in the body, which is sent with an
                // application/json content type.
                entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            client.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
                // 请求执行成功
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.d("response",response.toString());
                        // Both "message" and "result" must be present. A missing key throws
                        // JSONException, which the catch below turns into a generic error toast.
                        String message = response.getString("message");
                        // Only the exact string "OK" counts as success. Success shows the server
                        // message and opens RewardActivity; any other result shows the message and
                        // stays on this screen.
                        if (response.getString("result").equals("OK")) {
                            pd.cancel();
                            Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                            Intent intentReward = new Intent();
                            intentReward.setClass(ToSignedActivity.this, RewardActivity.class);
                            startActivity(intentReward);
                        } else {
                            pd.cancel();
                            Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        pd.cancel();
                        Toast.makeText(getApplication(),"出现错误",Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                //请求执行失败
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    // This branch covers network errors and non-2xx replies that carry a JSON
                    // body; the dialog is closed so the form can be resubmitted.
                    Toast.makeText(getApplication(),"请求失败，请检查网络",Toast.LENGTH_LONG).show();
                    pd.cancel();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure whose body is not JSON is forwarded with a null errorResponse, so
                    // both failure kinds show the same toast and close the dialog. The cast
                    // selects the JSONObject overload.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

            });
        }

    }
}

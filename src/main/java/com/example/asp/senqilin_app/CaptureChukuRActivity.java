/*
 * Posts a scanned barcode to the server's outbound endpoint and shows the outcome. onCreate shows
 * a progress dialog and calls asyncHttpClientPost, which sends the session token and the Intent's
 * "result" extra as a JSON body to api/Lss/OutStore under the app_url resource. The response
 * callbacks write the outcome to tvResult and close the dialog. The scan button starts the ZXing
 * CaptureActivity with request code 1, and onActivityResult stores the returned code in this
 * activity's Intent before posting again, so the next post reads the newest scan.
 */
package com.example.asp.senqilin_app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureChukuRActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btn_submit;
    //延迟等待的进度条
    private ProgressDialog pd;
    private String token;
    /**
     * Last barcode read from the Intent, kept so the success text can name it; each post
     * overwrites it.
     */
    private String barcode="";
    //底部标签
    private TextView tabStock, tabRebate, tabMine, tabLipei, tabCustomer;

    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_result);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        //获取token
        Data data = (Data) getApplication();//获取应用程序全局变量
        //把保存成功的token保存下来
        token = data.getToken();

        //视图绑定
        bindView();
        tabStock.setSelected(true);

        btn_submit.setOnClickListener(this);

        //弹出延迟等待的进度条
        pd = ProgressDialog.show(this, "正在操作...", "请等待...", true, false);
        // show was called with cancelable false, so this turns back-button dismissal on; the later
        // show call targets a dialog that is already visible.
        pd.setCancelable(true);
        pd.show();

        // The first submission uses whatever barcode the launching screen put in the "result"
        // extra.
        asyncHttpClientPost();
    }

    //异步获取服务器数据
    public void asyncHttpClientPost() {

        //获取app_url,并把数据存储到appURL变量里面里面
        String appURL = getResources().getString(R.string.app_url);
        //声明AsyncHttpClient
        AsyncHttpClient client = new AsyncHttpClient();
        //拼接路径
        String url = appURL + "api/Lss/OutStore";
        //以键值对的形式保存在json对象中
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null token or barcode is
            // simply absent from the request body.
            jsonObject.put("token", token);
            // Read at send time rather than in onCreate so that a resubmission picks up the extra
            // replaced in onActivityResult.
            barcode=getIntent().getStringExtra("result");
            //扫描到的条码号
            jsonObject.put("uCode", barcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //将传递的数据都放在entity里面传递给服务器
        ByteArrayEntity entity = null;
        try {
            // Encoding as UTF-8 keeps non-ASCII text intact, and the entity is labelled
            // application/json to match the type passed to post.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        //请求方法
        client.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
            //请求数据成功后的操作
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // getString throws JSONException when result or message is absent, which sends
                // control to the catch and its generic error toast.
                try {
                    //打印结果
                    Log.d("result", response.toString());
                    //json对象取值
                    String result = response.getString("result");
                    String message = response.getString("message");

                    //等待关闭
                    TextView tvResult = (TextView) findViewById(R.id.tvResult);
                    tvResult.setText("");
                    // Only the exact string OK counts as success; any other value puts the
                    // server's message in tvResult and repeats it in a toast.
                    if (result.equals("OK")) {
                        tvResult.setText("条码："+barcode+"出库成功");
                        pd.cancel();
                    } else {
                        tvResult.setText(message);
                        Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplication(), "出现错误", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    pd.cancel();
                }
            }

            //请求数据失败后的操作
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Runs for connection errors and error statuses whose body parsed as JSON or was
                // empty; it toasts a network hint and closes the dialog.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(getApplication(), "请求失败，请检查网络", Toast.LENGTH_LONG).show();
                pd.cancel();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure whose body is not JSON is forwarded to the JSON overload with a null
                // body, so both kinds show the same toast and cancel the dialog.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    //扫码页面返回后重新提交
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a returned Intent under request code 1, the code the scan button uses, triggers a
        // new submission.
        if (data != null) {
            if (requestCode == 1) {

                //弹出延迟等待的进度条
                pd = ProgressDialog.show(this, "正在操作...", "请等待...", true, false);
                pd.setCancelable(true);
                pd.show();
                // Writing the scanned code into this activity's own Intent is how it reaches
                // asyncHttpClientPost, which reads the "result" extra.
                getIntent().putExtra("result",data.getStringExtra("result"));
                asyncHttpClientPost();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 视图绑定.
     */
    private void bindView() {

        //获取标签
        tabStock = (TextView) findViewById(R.id.txt_stockt);
        tabRebate = (TextView) findViewById(R.id.txt_rebate);
        tabMine = (TextView) findViewById(R.id.txt_mine);
        tabLipei = (TextView) findViewById(R.id.txt_lipei);
        tabCustomer = (TextView) findViewById(R.id.txt_customers);
        //标签添加点击
        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The scan button and the five tabs share this listener; tab cases start their screen and
        // leave this one on the back stack.
        switch (v.getId()) {
            //库存
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(this, MenuActivity.class);
                startActivity(intentStock);
                break;
            //积分
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(this, RewardActivity.class);
                startActivity(intentReward);
                break;
            //我的
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            //理赔
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            //我的店铺
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;
            //扫一扫按钮
            case R.id.btn_submit:
                Intent intentCapture = new Intent();
                intentCapture.setClass(this, CaptureActivity.class);

                // Request code 1 is what onActivityResult checks before posting the new scan.
                startActivityForResult(intentCapture, 1);
                break;

        }
    }
}

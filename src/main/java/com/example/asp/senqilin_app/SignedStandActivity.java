/*
 * Shows a list of images whose addresses come from the contract-terms endpoint. onCreate reads the
 * token from the Data application object, opens a progress dialog and posts the token as JSON. On
 * success one ImageView per returned item is appended to layPic, and each picture is downloaded on
 * its own background thread and then set on its view from the UI thread. The progress dialog
 * closes once the views are added, before the pictures arrive. The bottom tab bar opens other
 * screens.
 */
package com.example.asp.senqilin_app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignedStandActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tabStock, tabRebate, tabMine, tabLipei, tabCustomer;
    private String token;
    /**
     * Receives the image views in the order the server lists them, whatever order the downloads
     * finish in.
     */
    private LinearLayout layPic;
    private ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signed_stand);

        layPic = (LinearLayout) findViewById(R.id.layPic);


        Data data = ((Data)getApplication());
        token = data.getToken();

        pd = ProgressDialog.show(this, "正在查询...", "请等待...", true, false);
        pd.setCancelable(true);
        pd.show();
        // Only starts the request; the handler runs later, after bindView has assigned the tab
        // fields.
        asyncHttpClientPost();
        bindView();
        // Depends on bindView having assigned tabRebate.
        tabRebate.setSelected(true);
    }

    /**
     * Blocking download and decode of one image; it does network I/O on the calling thread, so
     * within this class it is called only from a worker thread. Any exception, including a timeout
     * or a bad URL, is caught and yields null.
     */
    public static Bitmap getHttpBitmap(String url){
        Bitmap bitmap=null;
        try {
            URL myFileURL= new URL(url);
            //获得连接
            HttpURLConnection conn=(HttpURLConnection)myFileURL.openConnection();
            //设置超时时间为6000毫秒
            conn.setConnectTimeout(6000);
            //连接设置获得数据流
            conn.setDoInput(true);
            //不使用缓存
            conn.setUseCaches(false);
            //得到数据流
            InputStream is = conn.getInputStream();
            //解析得到图片
            bitmap = BitmapFactory.decodeStream(is);
            //关闭数据流
            is.close();

        } catch (Exception e) {

            e.printStackTrace();

        }

        // null here means the download or the decode failed; the caller passes it straight to
        // setImageBitmap, so that view shows no image.
        return bitmap;

    }

    private void bindView() {
        tabStock = (TextView) findViewById(R.id.txt_stockt);
        tabRebate = (TextView) findViewById(R.id.txt_rebate);
        tabMine = (TextView) findViewById(R.id.txt_mine);
        tabLipei = (TextView) findViewById(R.id.txt_lipei) ;
        tabCustomer = (TextView) findViewById(R.id.txt_customers);

        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
    }


    /**
     * Marks the tapped tab selected and starts the matching screen, keeping this activity on the
     * back stack.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
        }
    }

    /**
     * Posts only the token to the contract-terms endpoint; value in the reply is a JSON string
     * holding an array whose items each carry a "pic" address.
     */
    public void asyncHttpClientPost(){
        String baseUrl = SignedStandActivity.this.getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        // The path is appended directly, so the app_url resource must end with a slash.
        String url = baseUrl + "api/Lss/GetContractTerms";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token",token);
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

        client.post(SignedStandActivity.this, url, entity, "application/json",new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("result",response.toString());
                    String message = response.getString("message");
                    String result = response.getString("result");
                    // Any result other than "OK" shows the server's message instead of images.
                    if (result.equals("OK")){
                        String value = response.getString("value");
                        JSONArray arrPic = new JSONArray(value);
                        for (int i = 0; i < arrPic.length(); i++){
                            // Declared final so the anonymous Runnables below can capture jsonPic,
                            // picUrl and iv.
                            final JSONObject jsonPic = arrPic.getJSONObject(i);
                            final String picUrl = jsonPic.getString("pic");
                            final ImageView iv = new ImageView(SignedStandActivity.this);
                            // One thread per image keeps the blocking download off the UI thread;
                            // view changes must happen on the UI thread, hence the post back
                            // through iv.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final Bitmap bm = getHttpBitmap(picUrl);
                                        // iv.post queues the Runnable on the UI thread's message
                                        // queue, so setImageBitmap runs there.
                                        iv.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                iv.setImageBitmap(bm);
                                            }
                                        });
                                    }catch (Exception e){

                                    }

                                }
                            }).start();
                            // Added right away, before its picture arrives, which fixes the
                            // display order to the array order.
                            layPic.addView(iv);
                        }
                        // Closes the dialog once the views exist; the images keep filling in
                        // afterwards.
                        pd.cancel();
                    }else{
                        Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing key stops the loop; views already added stay,
                    // and their downloads still run.
                    Toast.makeText(getApplication(),"出现错误",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    pd.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(getApplication(),"请求失败，请检查网络",Toast.LENGTH_LONG).show();
                pd.cancel();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes plain-text failure bodies to the JSON overload so both kinds of failure
                // show the same toast and close the dialog.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

}

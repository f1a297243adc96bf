/*
 * Shows the signed-in store's profile screen. onCreate reads the session token from the
 * application object, shows a progress dialog and posts the token to the UserFullGet endpoint,
 * then wires the tab bar and menu rows to onClick. When the reply says OK, the success callback
 * does three things: it stores the store fields, fills the name, phone and store-name views, and
 * starts a background thread. That thread downloads the store picture through getHttpBitmap and
 * hands it back to the image view on the UI thread. onClick forwards the stored fields and the
 * token to the edit screen, so the basic-info row carries real values only after the reply has
 * arrived.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single listener serves both the tab bar and the menu rows, and onClick tells them apart by
 * view id.
 */
public class MyStoreActivity extends AppCompatActivity implements View.OnClickListener {
    //标签栏
    private TextView tabStock,tabRebate,tabMine,tabLipei,tabCustomer;
    //门店信息
    private TextView tvName,tvShouji,tvStoreName;
    //布局
    private LinearLayout layNotice,laybasicinfo,layfeed,laypass,layabout,laylogout;
    /**
     * Session token copied from the application object in onCreate; it is sent in the profile
     * request and passed as an extra to the screens that take it.
     */
    private String token;
    //网络请求用的加载条
    private ProgressDialog pd;
    //门店信息
    private String lssren,lssname,lsstel,cityId,lssdz,lss_content_sales,lss_content_content,lss_img_one,lss_img_two="";
    //门店图片
    private Bitmap btMendian;
    /**
     * Target of the store picture: the worker thread writes the downloaded bitmap to btMendian,
     * and a Runnable posted to this view reads it back on the UI thread.
     */
    private ImageView bi_ivhead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_store);
        tvStoreName=(TextView)findViewById(R.id.tvStoreName);
        tvName=(TextView)findViewById(R.id.tvName);
        tvShouji=(TextView)findViewById(R.id.tvShouji);
        layNotice=(LinearLayout)findViewById(R.id.laynotice);
        laybasicinfo=(LinearLayout)findViewById(R.id.laybasicinfo);
        layfeed=(LinearLayout)findViewById(R.id.layfeed);
        laypass=(LinearLayout)findViewById(R.id.laypass);
        layabout=(LinearLayout)findViewById(R.id.layabout);
        laylogout=(LinearLayout)findViewById(R.id.laylogout);
        bi_ivhead=(ImageView)findViewById(R.id.bi_ivHead);

        layNotice.setOnClickListener(this);
        laybasicinfo.setOnClickListener(this);
        layfeed.setOnClickListener(this);
        laypass.setOnClickListener(this);
        layabout.setOnClickListener(this);
        laylogout.setOnClickListener(this);


        // The cast throws ClassCastException unless the application object is the Data class; it
        // is used here only to read the token.
        Data data=(Data)getApplication();
        token=data.getToken();

        // Shown before the request starts and cancelled by every success, error and failure branch
        // of the response handler; setCancelable(true) also lets the user dismiss it with back.
        pd = ProgressDialog.show(this, "正在获取...", "请等待...",true,false);
        pd.setCancelable(true);
        pd.show();

        // The request is asynchronous, and its callbacks touch only the views already looked up
        // above, not the tab views, so starting it before bindView is harmless.
        asyncHttpClientPost();
        bindView();
        // Marks the store tab as current; this must follow bindView, because tabCustomer is null
        // until bindView looks it up.
        tabCustomer.setSelected(true);
    }
    /**
     * Looks up the five tab views and registers this activity as their listener, so tab taps reach
     * the tab cases in onClick.
     */
    private void bindView(){
        tabStock = (TextView)findViewById(R.id.txt_stockt);
        tabRebate=(TextView)findViewById(R.id.txt_rebate);
        tabMine=(TextView)findViewById(R.id.txt_mine);
        tabLipei=(TextView)findViewById(R.id.txt_lipei);
        tabCustomer=(TextView)findViewById(R.id.txt_customers);
        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
    }

    //加载网络图片
    public static Bitmap getHttpBitmap(String url) {
        URL myFileURL;
        Bitmap bitmap=null;
        try{
            myFileURL = new URL(url);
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
        }catch(Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Tab cases mark the tapped tab selected and open that section's activity; the customers tab
     * opens another MyStoreActivity on top of this one. Row cases open the matching screen and add
     * the token where that screen takes it as an extra.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock=new Intent();
                intentStock.setClass(this,MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward=new Intent();
                intentReward.setClass(this,RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine=new Intent();
                intentMine.setClass(this,ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim=new Intent();
                intentClaim.setClass(this,ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom=new Intent();
                intentCustom.setClass(this,MyStoreActivity.class);
                startActivity(intentCustom);
                break;
            // Passes the token and all nine store fields as extras. If tapped before the profile
            // reply arrives, these extras are null, or empty for lss_img_two.
            case R.id.laybasicinfo:
                Intent intentInfo=new Intent();
                intentInfo.putExtra("token",token);
                intentInfo.putExtra("lssren",lssren);
                intentInfo.putExtra("lssname",lssname);
                intentInfo.putExtra("lsstel",lsstel);
                intentInfo.putExtra("cityId",cityId);
                intentInfo.putExtra("lssdz",lssdz);
                intentInfo.putExtra("lss_content_sales",lss_content_sales);
                intentInfo.putExtra("lss_content_content",lss_content_content);
                intentInfo.putExtra("lss_img_one",lss_img_one);
                intentInfo.putExtra("lss_img_two",lss_img_two);
                intentInfo.setClass(this,BasicInfoActivity.class);
                startActivity(intentInfo);
                break;
            // No token extra here, because NoticeActivity reads the token from the application
            // object itself.
            case R.id.laynotice:
                Intent intentNotice=new Intent();
                intentNotice.setClass(this,NoticeActivity.class);
                startActivity(intentNotice);
                break;
            case R.id.layfeed:
                Intent intentFeed=new Intent();
                intentFeed.putExtra("token",token);
                intentFeed.setClass(this,FeedbackActivity.class);
                startActivity(intentFeed);
                break;
            case R.id.laypass:
                Intent intentPass=new Intent();
                intentPass.putExtra("token",token);
                intentPass.putExtra("type","pass");//表示的是修改密码
                intentPass.setClass(this,RegActivity.class);
                startActivity(intentPass);
                break;
            case R.id.layabout:
                Intent intentAbout=new Intent();
                intentAbout.putExtra("token",token);
                intentAbout.setClass(this,AboutActivity.class);
                startActivity(intentAbout);
                break;
            case R.id.laylogout:
                Intent intentLogout=new Intent();
                intentLogout.setClass(this,LoginActivity.class);
                startActivity(intentLogout);
                break;
        }
    }

    /**
     * Builds the body {"token": token}, encodes it as UTF-8 and posts it as application/json to
     * the app_url string resource followed by api/Lss/UserFullGet. app_url has to end with a slash
     * for the path to join into a valid URL.
     */
    public void asyncHttpClientPost() {
        String baseUrl=getResources().getString(R.string.app_url);
        // 创建AsyncHttpClient对象
        AsyncHttpClient client = new AsyncHttpClient();
        String url =baseUrl+ "api/Lss/UserFullGet";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ByteArrayEntity entity = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Passing this activity as the context ties the request to it in the client. The handler
        // delivers its callbacks on the UI thread that created it, so they can set views directly.
        client.post(this, url, entity, "application/json",
                new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            Log.d("result",response.toString());
                            // getString throws JSONException when result or message is missing;
                            // the catch below then shows a generic toast and closes the dialog.
                            String result=response.getString("result");
                            String message=response.getString("message");
                            // Only the exact string OK counts as success; any other result shows
                            // the server's message as a toast.
                            if (result.equals("OK")) {
                                String value = response.getString("value");
                                // value is itself a JSON string, so it is parsed a second time
                                // into an object. If any of the nine keys is missing, getString
                                // throws and the remaining fields keep their old values while
                                // earlier ones are already overwritten.
                                JSONObject jValue =  new JSONObject(value);
                                lssren=jValue.getString("lssren");
                                lssname=jValue.getString("lssname");
                                lsstel=jValue.getString("lsstel");
                                cityId=jValue.getString("cityId");
                                lssdz=jValue.getString("lssdz");
                                lss_content_sales=jValue.getString("lss_content_sales");
                                lss_content_content=jValue.getString("lss_content_content");
                                lss_img_one=jValue.getString("lss_img_one");
                                lss_img_two=jValue.getString("lss_img_two");//图片
                                tvName.setText(lssren);
                                tvShouji.setText(lsstel);
                                tvStoreName.setText(lssname);
                                //门店图片
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btMendian=getHttpBitmap(lss_img_two);
                                        bi_ivhead.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                bi_ivhead.setImageBitmap(btMendian);
                                            }
                                        });
                                    }
                                }).start();
                                // Closes the dialog without waiting for the picture, which appears
                                // later when the posted Runnable runs.
                                pd.cancel();
                            }
                            else{
                                Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                                pd.cancel();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplication(),"出现错误",Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            pd.cancel();
                        }
                    }

                    // Handles HTTP errors and connection failures whose body parsed as a JSON
                    // object or was absent, showing a network-error toast and closing the dialog.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Toast.makeText(getApplication(),"请求失败，请检查网络",Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }
                    // Reached when the error body is not JSON. It reuses the JSON-object overload
                    // with a null response, and the cast selects that overload over the JSONArray
                    // one.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
    }
}

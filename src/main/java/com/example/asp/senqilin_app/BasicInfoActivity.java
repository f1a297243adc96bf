/*
 * Displays a store's details handed over as Intent string extras and loads two remote images for
 * it. onCreate reads the text extras, turns the literal text "null" into an empty string, and
 * fills the text views. It then starts a worker thread that downloads both images through
 * getHttpBitmap and posts the results back to the image views on the UI thread. The worker and
 * those UI runnables share the btMendian and btZhizhao fields. The bottom tab bar is bound last,
 * with the store tab highlighted, and tab clicks navigate to the other screens.
 */
package com.example.asp.senqilin_app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BasicInfoActivity extends AppCompatActivity implements View.OnClickListener{

    private String token;
    //延迟等待的进度条
    private ProgressDialog pd;
    /*底部标签*/
    private TextView tabStock, tabRebate, tabMine, tabLipei, tabCustomer;
    private long mExitTime;
    //获取用户信息
    private TextView bi_tvStoreName, bi_tvName, bi_tvShouji, bi_tvCity, bi_tvAddress,bi_tvSales,bi_tvDescription;
    private ImageView bi_ivmendian,bi_ivzhizhao,bi_ivhead;
    /**
     * Written by the download thread and read by the runnables it posts; each stays null when its
     * download or decode fails.
     */
    private Bitmap btMendian,btZhizhao;


    /**
     * Values come from the launching screen's Intent extras; only the image URLs keep their raw
     * value.
     */
    private String lssren,lssname,lsstel,lssdz,lss_img_one,lss_img_two,cityId; //基本信息
    private String lss_content_sales, lss_content_content;//店铺描述

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_basic_info);

        //加载Token
        Data data = (Data) getApplication();//获取应用程序全局变量
        //把获得的token保存下来
        token = data.getToken();

        // Each text extra must be present: equals is called on the returned string, so a missing
        // extra (null) would throw NullPointerException before the screen is filled.
        lssren=getIntent().getStringExtra("lssren");
        if (lssren.equals("null")){
            lssren="";
        }
        lssname=getIntent().getStringExtra("lssname");
        if (lssname.equals("null")){
            lssname="";
        }
        lsstel=getIntent().getStringExtra("lsstel");
        if (lsstel.equals("null")){
            lsstel="";
        }
        cityId=getIntent().getStringExtra("cityId");
        if (cityId.equals("null")){
            cityId="";
        }
        lssdz=getIntent().getStringExtra("lssdz");
        if (lssdz.equals("null")){
            lssdz="";
        }
        lss_content_sales=getIntent().getStringExtra("lss_content_sales");
        if (lss_content_sales.equals("null")){
            lss_content_sales="";
        }
        lss_content_content=getIntent().getStringExtra("lss_content_content");
        if (lss_content_content.equals("null")){
            lss_content_content="";
        }
        // An image URL that is missing or not a valid URL makes new URL throw inside
        // getHttpBitmap, which returns null, and the matching view is then cleared.
        lss_img_one=getIntent().getStringExtra("lss_img_one");
        lss_img_two=getIntent().getStringExtra("lss_img_two");
        //基本信息
        bi_tvStoreName = (TextView) findViewById(R.id.bi_tvStoreName);
        bi_tvName = (TextView) findViewById(R.id.bi_tvName);
        bi_tvShouji = (TextView) findViewById(R.id.bi_tvShouji);
        bi_tvCity = (TextView) findViewById(R.id.bi_tvCity);
        bi_tvAddress = (TextView) findViewById(R.id.bi_tvAddress);
        bi_ivmendian = (ImageView) findViewById(R.id.bi_ivmendian);
        bi_ivzhizhao = (ImageView) findViewById(R.id.bi_ivzhizhao);
        bi_ivhead = (ImageView) findViewById(R.id.bi_ivHead);
        //店铺描述
        bi_tvSales = (TextView) findViewById(R.id.bi_tvSales);
        bi_tvDescription = (TextView) findViewById(R.id.bi_tvDescription);

        //数据赋值
        bi_tvStoreName.setText(lssname);
        bi_tvName.setText(lssren);
        bi_tvShouji.setText(lsstel);
        bi_tvCity.setText(cityId);
        bi_tvAddress.setText(lssdz);
        bi_tvSales.setText(lss_content_sales);
        bi_tvDescription.setText(lss_content_content);

        // Downloads run off the main thread, which Android does not allow to do network I/O; the
        // two images load one after the other, so the second starts only after the first finishes
        // or hits the 6-second connect limit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                btMendian=getHttpBitmap(lss_img_two);
                btZhizhao=getHttpBitmap(lss_img_one);


                // Both posts are queued after both downloads complete, and View.post runs them on
                // the UI thread, the only thread allowed to change the views.
                bi_ivmendian.post(new Runnable() {
                    @Override
                    public void run() {
                        bi_ivmendian.setImageBitmap(btMendian);
                        // The header view reuses the bitmap from lss_img_two rather than a
                        // download of its own.
                        bi_ivhead.setImageBitmap(btMendian);

                    }
                });
                bi_ivzhizhao.post(new Runnable() {
                    @Override
                    public void run() {
                        bi_ivzhizhao.setImageBitmap(btZhizhao);

                    }
                });

            }
        }).start();






        //视图绑定
        bindView();
        //设置基本信息选中
        tabCustomer.setSelected(true);

    }
    /**
     * Blocking download-and-decode of the image at url; call it off the main thread. It returns
     * null when any exception occurs (null or malformed URL, connection failure, I/O error) and
     * when BitmapFactory cannot decode the received bytes.
     */
    public static Bitmap getHttpBitmap(String url) {
        URL myFileURL;
        Bitmap bitmap = null;
        try {
            myFileURL = new URL(url);
            //获得连接
            HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
            //连接超时为6秒
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            //不缓存
            conn.setUseCaches(false);
            // getInputStream sends the request; an HTTP error status of 400 or above throws here,
            // and the catch turns it into a null result.
            InputStream is = conn.getInputStream();
            //得到数据
            bitmap = BitmapFactory.decodeStream(is);

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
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

        // The tab ids map one to one to target screens; every case starts a new activity and
        // leaves this one on the back stack.
        switch (v.getId()) {
            //库存标签按钮
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(BasicInfoActivity.this, MenuActivity.class);
                startActivity(intentStock);
                break;
            //积分标签按钮
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(BasicInfoActivity.this, RewardActivity.class);
                startActivity(intentReward);
                break;
            //我的标签
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(BasicInfoActivity.this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            //理赔标签
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(BasicInfoActivity.this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            //我的店铺标签
            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(BasicInfoActivity.this, MyStoreActivity.class);
                startActivity(intentCustom);
        }
    }
}

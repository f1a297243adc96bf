/*
 * Main stock menu shown after login. Four entries start stock-in scanning, stock-out scanning, the
 * stock list and the history query, and five bottom tabs open the other screens. The two scan
 * entries start the zxing CaptureActivity for a result with request codes 1 and 2.
 * onActivityResult uses that code to forward the returned result string to CaptureResultActivity
 * or CaptureChukuRActivity. The token is read once in onCreate from the application object and
 * passed as an extra to the stock and history screens.
 */
package com.example.asp.senqilin_app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

public class MenuActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tabStock,tabRebate, tabMine, tabLipei, tabCustomer;
    private FrameLayout ly_content;
    private LinearLayout laRuku,laChuku,laKucun,laLishi;
    private String token;
    private static final int REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        getWindow().setTitle("进销存");

        Data data = (Data) getApplication();
        token=data.getToken();

        bindView();
        // The stock tab is this screen's own tab, so it starts highlighted.
        tabStock.setSelected(true);
    }

    private void bindView() {
        tabStock = (TextView) findViewById(R.id.txt_stockt);
        tabRebate = (TextView) findViewById(R.id.txt_rebate);
        tabMine = (TextView) findViewById(R.id.txt_mine);
        tabLipei = (TextView) findViewById(R.id.txt_lipei);
        tabCustomer = (TextView) findViewById(R.id.txt_customers);
        laRuku=(LinearLayout)findViewById(R.id.ruku);
        laChuku=(LinearLayout)findViewById(R.id.chuku);
        laKucun=(LinearLayout)findViewById(R.id.kucun);
        laLishi=(LinearLayout)findViewById(R.id.lishi);

        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
        laRuku.setOnClickListener(this);
        laChuku.setOnClickListener(this);
        laKucun.setOnClickListener(this);
        laLishi.setOnClickListener(this);
    }

    /**
     * Clears the selected state on all five tabs; the tab cases call it first so only the tapped
     * tab then shows as selected.
     */
    public void selected(){
        tabStock.setSelected(false);
        tabRebate.setSelected(false);
        tabMine.setSelected(false);
        tabLipei.setSelected(false);
        tabCustomer.setSelected(false);
    }

    private void showMsg(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
        builder.setTitle("确认");
        builder.setMessage(msg);
        builder.setPositiveButton("是", null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-null returned intent is handled; getStringExtra gives null if it has no
        // "result" extra, and that null is forwarded as is.
        if (data != null) {
            String result=data.getStringExtra("result");
            // Request code 1 comes from the stock-in entry and 2 from the stock-out entry; any
            // other code reaches only the superclass call.
            if(requestCode==1) {
                Intent intent = new Intent();
                intent.putExtra("result",result);
                intent.setClass(MenuActivity.this, CaptureResultActivity.class);
                startActivity(intent);
            }
            if(requestCode==2){
                Intent intent=new Intent();
                intent.putExtra("result",result);
                intent.setClass(MenuActivity.this,CaptureChukuRActivity.class);
                startActivity(intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The stock tab starts this same activity again, pushing a new MenuActivity onto the
            // back stack, and does not call selected first.
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock=new Intent();
                intentStock.setClass(this, MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                selected();
                tabRebate.setSelected(true);
                Intent intentReward=new Intent();
                intentReward.setClass(this,RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                selected();
                tabMine.setSelected(true);
                Intent intentMine=new Intent();
                intentMine.setClass(this,ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                selected();
                tabLipei.setSelected(true);
                Intent intentClaim=new Intent();
                intentClaim.setClass(this,ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            case R.id.txt_customers:
                selected();
                tabCustomer.setSelected(true);
                Intent intentCustom=new Intent();
                intentCustom.setClass(this,MyStoreActivity.class);
                startActivity(intentCustom);
                break;
            case R.id.ruku:
                //入库
                Intent intentCapture=new Intent();
                intentCapture.setClass(this, CaptureActivity.class);
                // Request code 1 is what onActivityResult uses to pick the stock-in result screen.
                startActivityForResult(intentCapture, 1);
                break;
            case R.id.chuku:
                //出库
                Intent intentChuku=new Intent();
                intentChuku.setClass(this,CaptureActivity.class);
                // Request code 2 routes the scanned result to the stock-out result screen.
                startActivityForResult(intentChuku,2);
                break;
            case R.id.kucun:
                //库存
                Intent intentKucun=new Intent();
                // StoreActivity receives the token as an extra taken from the value read in
                // onCreate.
                intentKucun.putExtra("token",token);
                intentKucun.setClass(this,StoreActivity.class);
                startActivity(intentKucun);
                break;
            case R.id.lishi:
                Intent intentlishi=new Intent();
                intentlishi.putExtra("token",token);
                intentlishi.setClass(this,HistoryActivity.class);
                startActivity(intentlishi);
                break;
        }
    }

}

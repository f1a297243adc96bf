/*
 * Shows the about screen with the five-tab bottom bar used across the app: onCreate sets the
 * layout, binds and wires the tabs, copies the session token from the application object and
 * highlights the store tab, and each tab click then opens its own screen.
 */
package com.example.asp.senqilin_app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Acts as its own click listener, so every tab routes through the single onClick switch.
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    /*底部标签*/
    private TextView tabStock, tabRebate, tabMine, tabLipei, tabCustomer;

    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be inflated before bindView runs, otherwise each findViewById call
        // returns null and the listener setup fails.
        setContentView(R.layout.activity_about);

        //视图绑定
        bindView();
        //加载Token
        Data data = (Data) getApplication();//获取应用程序全局变量
        //把获得的token保存下来
        token = data.getToken();
        //设置我的店铺选中
        tabCustomer.setSelected(true);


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

        // Each case marks its tab selected and starts the target activity with an explicit Intent;
        // finish is never called, so this screen stays on the back stack beneath the new one.
        switch (v.getId()) {
            //库存
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(AboutActivity.this, MenuActivity.class);
                startActivity(intentStock);
                break;
            //积分
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(AboutActivity.this, RewardActivity.class);
                startActivity(intentReward);
                break;
            //我的
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(AboutActivity.this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            //理赔
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(AboutActivity.this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;
            //我的店铺
            case R.id.txt_customers:
                // Tapping the already highlighted store tab still starts MyStoreActivity instead
                // of staying here.
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(AboutActivity.this, MyStoreActivity.class);
                startActivity(intentCustom);
        }

    }
}

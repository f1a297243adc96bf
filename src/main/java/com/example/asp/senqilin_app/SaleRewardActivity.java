/*
 * Shows a sales reward report for a date range. onCreate builds the fixed header rows, takes the
 * session token from the application object and the dates from the launching intent, shows a
 * progress dialog and posts a JSON request. The response handler parses two arrays out of a nested
 * JSON payload: it adds one single-row table per reward entry and per standard entry, and sums
 * counts and rewards into a totals row. The bottom tab views each start another activity, and the
 * handler cancels the dialog on its success, server-error, JSON-error and network-failure paths.
 */
package com.example.asp.senqilin_app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleRewardActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to the rk_short_date of the last reward row in the response.
     */
    private TextView tvdate;
    private TableLayout headList;
    private TableLayout footList;
    private LinearLayout salerewardList;
    private LinearLayout standlist;
    private TableLayout standhead;
    /**
     * Sent together with sDate and eDate as the body of the single report request.
     */
    private String token;
    private String sDate;
    private String eDate;
    /**
     * Created in onCreate and cancelled by the response handler, so it must exist before
     * asyncHttpClientPost returns its callback.
     */
    private ProgressDialog pd;
    private TextView tabCustomer;
    private TextView tabLipei;
    private TextView tabMine;
    private TextView tabRebate;
    private TextView tabStock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_reward);

        // These lookups must come before bindHead and bindStandHead, which append rows to headList
        // and standhead and would hit null fields otherwise.
        headList = (TableLayout) SaleRewardActivity.this.findViewById(R.id.headList);
        footList = (TableLayout) SaleRewardActivity.this.findViewById(R.id.footList);
        standhead = (TableLayout) SaleRewardActivity.this.findViewById(R.id.standhead);
        standlist = (LinearLayout) SaleRewardActivity.this.findViewById(R.id.standlist);
        salerewardList = (LinearLayout) SaleRewardActivity.this.findViewById(R.id.salerewardList);
        tvdate = (TextView) SaleRewardActivity.this.findViewById(R.id.tvdate);


        // The header rows are added once per onCreate, before any data arrives, so they stay above
        // the rows the response adds.
        bindHead("尺寸", "销量", "单条奖金", "小计");
        bindStandHead("尺寸", "奖励金额(元/条)");

        // The cast throws ClassCastException unless the application class is Data.
        Data data =(Data) getApplication();
        token = data.getToken();
        // getStringExtra returns null for a missing extra, and JSONObject.put with a null value
        // leaves that key out of the request body.
        sDate = getIntent().getStringExtra("sDate");
        eDate = getIntent().getStringExtra("eDate");

        // The dialog is created non-cancelable and then made cancelable, so the back key can
        // dismiss it while the request is pending.
        pd =  ProgressDialog.show(SaleRewardActivity.this, "正在查询...", "请等待...", true, false);
        pd.setCancelable(true);
        pd.show();

        // The post is asynchronous and returns at once, so bindView below runs before any response
        // is handled.
        asyncHttpClientPost();

        // bindView must run before setSelected, because tabRebate stays null until bindView
        // assigns it.
        bindView();
        tabRebate.setSelected(true);
    }
    /**
     * Looks up the five tab views and routes their clicks to onClick.
     */
    private void bindView() {
        tabStock = (TextView) findViewById(R.id.txt_stockt);
        tabRebate = (TextView) findViewById(R.id.txt_rebate);
        tabMine = (TextView) findViewById(R.id.txt_mine);
        tabLipei = (TextView) findViewById(R.id.txt_lipei);
        tabCustomer = (TextView) findViewById(R.id.txt_customers);

        tabStock.setOnClickListener(this);
        tabRebate.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabLipei.setOnClickListener(this);
        tabCustomer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each tab marks itself selected and starts its target activity without finishing this
        // one; selection on the other tabs is never cleared. The rebate tab opens RewardActivity.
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
     * Adds one white, bold title row to standhead; both cells share one LayoutParams with weight
     * 1, so they split the row width equally.
     */
    private void bindStandHead( String size, String reward) {

        TableRow.LayoutParams lp=new TableRow.LayoutParams();//设置标题行的行高
        lp.height=60;
        lp.weight = 1;

        TableRow tr=new TableRow(this);
        TextView tvsize = new TextView(this);
        tvsize.setText(size);
        tvsize.setSingleLine(false);
        tvsize.setTextColor(Color.parseColor("#ffffff"));
        tvsize.setGravity(Gravity.CENTER);
        tvsize.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//设置字体样式
        tr.addView(tvsize,lp);
        TextView tvreward = new TextView(this);
        tvreward.setText(reward);
        tvreward.setSingleLine(false);
        tvreward.setTextColor(Color.parseColor("#ffffff"));
        tvreward.setGravity(Gravity.CENTER);
        tvreward.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//设置字体样式
        tr.addView(tvreward,lp);
        standhead.addView(tr);
    }

    /**
     * Each call wraps a single row in a new white TableLayout and appends it to standlist with
     * 1-pixel margins, so the rows stack as separate tables; for example size "32" and reward "50"
     * show as "32寸" and "¥50.00", because ".00" is appended to the text as received.
     */
    private void bindStandList( String size, String reward) {

        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams();
        tlp.setMargins(1, 1, 1, 1);//布局中控件之间的边距
        TableLayout tl = new TableLayout(this);
        tl.setBackgroundColor(Color.parseColor("#ffffff"));
        tl.setMinimumHeight(80);
        TableRow.LayoutParams lp = new TableRow.LayoutParams();//设置数据行的行高
        lp.height = 80;
        lp.weight = 1;
        TableRow tr = new TableRow(this);
        TextView tvsize = new TextView(this);
        tvsize.setText(size + "寸");
        tvsize.setSingleLine(false);
        tvsize.setHeight(80);
        tvsize.setGravity(Gravity.CENTER);
        tvsize.setBackgroundColor(Color.parseColor("#ffffff"));
        tr.addView(tvsize, lp);
        TextView tvreward = new TextView(this);
        tvreward.setText("¥" + reward + ".00");
        tvreward.setSingleLine(false);
        tvreward.setBackgroundColor(Color.parseColor("#ffffff"));
        tvreward.setHeight(80);
        tvreward.setGravity(Gravity.CENTER);
        tr.addView(tvreward, lp);

        tl.addView(tr);
        standlist.addView(tl, tlp);
    }

    /**
     * Builds the totals row in the same style as bindHead but with 5-pixel cell margins and adds
     * it to footList; the handler calls it once per successful response.
     */
    private void bindFoot(String size, String salecount, String sales, String subtotal) {

        TableRow.LayoutParams lp=new TableRow.LayoutParams();//设置合计行的行高
        lp.height=60;
        lp.weight = 1;
        lp.setMargins(5, 5, 5, 5);

        TableRow tr=new TableRow(this);
        TextView tvsize = new TextView(this);
        tvsize.setText(size);
        tvsize.setSingleLine(false);
        tvsize.setTextColor(Color.parseColor("#ffffff"));
        tvsize.setGravity(Gravity.CENTER);
        tvsize.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//设置字体样式
        tr.addView(tvsize,lp);
        TextView tvsalecount = new TextView(this);
        tvsalecount.setText(salecount);
        tvsalecount.setSingleLine(false);
        tvsalecount.setTextColor(Color.parseColor("#ffffff"));
        tvsalecount.setGravity(Gravity.CENTER);
        tvsalecount.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//设置字体样式
        tr.addView(tvsalecount,lp);
        TextView tvsales = new TextView(this);
        tvsales.setText(sales);
        tvsales.setSingleLine(false);
        tvsales.setTextColor(Color.parseColor("#ffffff"));
        tvsales.setGravity(Gravity.CENTER);
        tvsales.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//设置字体样式
        tr.addView(tvsales,lp);
        TextView tvsubtotal = new TextView(this);
        tvsubtotal.setText(subtotal);
        tvsubtotal.setSingleLine(false);
        tvsubtotal.setTextColor(Color.parseColor("#ffffff"));
        tvsubtotal.setGravity(Gravity.CENTER);
        tvsubtotal.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//设置字体样式
        tr.addView(tvsubtotal,lp);
        footList.addView(tr);
    }

    /**
     * Appends one reward row, with four equal-weight cells each given width 80, as its own
     * TableLayout in salerewardList; for example ("40", "3", "20", "60") shows "40寸", "3条",
     * "¥20.00" and "¥60.00".
     */
    private void bindSalerewardList(String size, String salecount, String sales, String subtotal) {

        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams();
        tlp.setMargins(1, 1, 1, 1);//布局中控件之间的边距
        TableLayout tl = new TableLayout(this);
        tl.setBackgroundColor(Color.parseColor("#ffffff"));
        tl.setMinimumHeight(80);
        TableRow.LayoutParams lp=new TableRow.LayoutParams();//设置数据行的行高
        lp.height=80;
        lp.weight = 1;


        TableRow tr=new TableRow(this);
        TextView tvsize = new TextView(this);
        tvsize.setText(size + "寸");
        tvsize.setWidth(80);
        tvsize.setSingleLine(false);
        tvsize.setGravity(Gravity.CENTER);
        tr.addView(tvsize,lp);
        TextView tvsalecount = new TextView(this);
        tvsalecount.setText(salecount + "条");
        tvsalecount.setSingleLine(false);
        tvsalecount.setWidth(80);
        tvsalecount.setGravity(Gravity.CENTER);
        tr.addView(tvsalecount,lp);

        TextView tvsales = new TextView(this);
        tvsales.setText("¥" + sales + ".00");
        tvsales.setSingleLine(false);
        tvsales.setWidth(80);
        tvsales.setGravity(Gravity.CENTER);
        tr.addView(tvsales,lp);

        TextView tvsubtotal = new TextView(this);
        tvsubtotal.setText("¥" + subtotal + ".00");
        tvsubtotal.setSingleLine(false);
        tvsubtotal.setWidth(80);
        tvsubtotal.setGravity(Gravity.CENTER);
        tr.addView(tvsubtotal,lp);
        tl.addView(tr);
        salerewardList.addView(tl, tlp);
    }

    /**
     * Adds the white, bold four-column title row to headList; onCreate passes the column labels.
     */
    private void bindHead(String size, String salecount, String sales, String subtotal) {

        TableRow.LayoutParams lp=new TableRow.LayoutParams();//设置标题行的行高
        lp.height=60;
        lp.weight = 1;

        TableRow tr=new TableRow(this);
        TextView tvsize = new TextView(this);
        tvsize.setText(size);
        tvsize.setSingleLine(false);
        tvsize.setTextColor(Color.parseColor("#ffffff"));
        tvsize.setGravity(Gravity.CENTER);
        tvsize.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//设置字体样式
        tr.addView(tvsize,lp);
        TextView tvsalecount = new TextView(this);
        tvsalecount.setText(salecount);
        tvsalecount.setSingleLine(false);
        tvsalecount.setTextColor(Color.parseColor("#ffffff"));
        tvsalecount.setGravity(Gravity.CENTER);
        tvsalecount.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//设置字体样式
        tr.addView(tvsalecount,lp);
        TextView tvsales = new TextView(this);
        tvsales.setText(sales);
        tvsales.setSingleLine(false);
        tvsales.setTextColor(Color.parseColor("#ffffff"));
        tvsales.setGravity(Gravity.CENTER);
        tvsales.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//设置字体样式
        tr.addView(tvsales,lp);
        TextView tvsubtotal = new TextView(this);
        tvsubtotal.setText(subtotal);
        tvsubtotal.setSingleLine(false);
        tvsubtotal.setTextColor(Color.parseColor("#ffffff"));
        tvsubtotal.setGravity(Gravity.CENTER);
        tvsubtotal.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//设置字体样式
        tr.addView(tvsubtotal,lp);
        headList.addView(tr);
    }

    /**
     * Posts sDate, eDate and token as a UTF-8 JSON body and fills both tables from the reply. The
     * callbacks touch views and pd directly.
     */
    public void asyncHttpClientPost() {
        // The endpoint path is concatenated without a separator, so the app_url resource has to
        // end with a slash.
        String baseUrl =this.getResources().getString(R.string.app_url);
        //发送网络请求
        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl + "api/Lss/RewardStatDetail";

        // If a put fails the exception is only printed, and whatever keys were already added are
        // still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sDate", sDate);
            jsonObject.put("eDate", eDate);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // UTF-8 is a standard charset in every Java runtime, so getBytes does not take the catch
        // branch in practice and entity is non-null when posted.
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //发送请求
        client.post(SaleRewardActivity.this, url, entity, "application/json", new JsonHttpResponseHandler() {
            // Runs for a 2xx reply whose body parsed as a JSON object; every exit path below
            // cancels the progress dialog.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Log.d("result", response.toString());
                    // message is read before result is checked, so a reply with no "message" key
                    // goes to the JSON-error branch even when result is "OK".
                    String message = response.getString("message");

                    String result = response.getString("result");
                    if (result.equals("OK")) {
                        // value arrives as a JSON-encoded string and is parsed a second time into
                        // an object.
                        String value = response.getString("value");

                        JSONObject jsonValue = new JSONObject(value);
                        // getString returns an array's text form as well, and JSONArray re-parses
                        // it below, so both nested arrays and string-encoded arrays are accepted.
                        String salesRewardList = jsonValue.getString("salesRewardList");
                        String saleStand = jsonValue.getString("saleStand");

                        // Stays empty when salesRewardList has no entries, which leaves tvdate
                        // blank.
                        String rk_short_date = "";

                        JSONArray arrStore = new JSONArray(salesRewardList);
                        // Running totals for the footer; rows with barCount "3"/salesReward "60"
                        // and "2"/"40" give allCount 5 and allReward 100, shown as "5条" and
                        // "¥100.00".
                        Integer allCount = 0;
                        Integer allReward = 0;
                        for (int i = 0; i < arrStore.length(); i++) {

                            JSONObject jsonStore = arrStore.getJSONObject(i);
                            String size = jsonStore.getString("size");
                            String barCount = jsonStore.getString("barCount");
                            String reward = jsonStore.getString("reward");
                            String salesReward = jsonStore.getString("salesReward");
                            rk_short_date = jsonStore.getString("rk_short_date");

                            // barCount and salesReward must be whole-number strings for
                            // Integer.parseInt; reward is only displayed and never summed.
                            allCount = allCount + Integer.parseInt(barCount);
                            allReward = allReward + Integer.parseInt(salesReward);
                            bindSalerewardList(size, barCount, reward, salesReward);
                        }
                        // Each row overwrites rk_short_date, so the label shows the value from the
                        // final row.
                        tvdate.setText(rk_short_date);

                        // The totals row is added even for an empty list, showing "0条" and
                        // "¥0.00"; the per-bar reward column has no total, hence "--".
                        bindFoot("合计", allCount.toString() + "条", "--", "¥" + allReward + ".00");


                        // The standard list uses capitalised keys "Size" and "Amount", unlike the
                        // lowercase keys of the reward list.
                        JSONArray arrStand = new JSONArray(saleStand);
                        for (int i = 0; i < arrStand.length(); i++) {

                            JSONObject jsonStand = arrStand.getJSONObject(i);
                            String Size = jsonStand.getString("Size");
                            String Amount = jsonStand.getString("Amount");

                            bindStandList(Size, Amount);

                        }

                        // Cancelled only after both lists are built, so the dialog covers the
                        // whole parse.
                        pd.cancel();
                    } else {


                        // Any result other than "OK" shows the server's message text as a toast,
                        // and no rows are added.
                        Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();

                        pd.cancel();

                    }
                } catch (JSONException e) {
                    // Rows added before the failing entry stay on screen; only the dialog is
                    // dismissed and a generic error toast shown.
                    Toast.makeText(getApplication(), "出现错误", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    pd.cancel();
                }
            }

            // Handles network errors and non-2xx replies with a JSON object body (errorResponse
            // may be null) by showing a network toast and cancelling the dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Toast.makeText(getApplication(), "请求失败，请检查网络", Toast.LENGTH_LONG).show();

                pd.cancel();
            }
            // A failure whose body is plain text is forwarded to the JSONObject overload; the cast
            // on null picks that overload over the JSONArray one, so both failure kinds show the
            // same toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });


    }


}

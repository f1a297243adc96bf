/*
 * Shows a signed-reward breakdown for the date range passed in by the launching Intent. onCreate
 * reads the token from the Data application object, draws the fixed header, opens a progress
 * dialog and posts sDate, eDate and token as JSON. The asynchronous handler then fills three
 * areas: per-size reward rows with a totals footer, the user's signed and contract levels, and a
 * grid of per-level, per-size rates. Each data row is built in code as its own table and appended
 * to a container, and every success or failure path closes the progress dialog. The bottom tab bar
 * opens other screens.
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

public class SignedRewardActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * headList, footList and standhead each receive one TableRow built in code; salerewardList and
     * standlist receive one single-row TableLayout per data entry.
     */
    private TableLayout headList, footList, standhead;
    private LinearLayout salerewardList, standlist;
    /**
     * Read from the launching Intent extras "sDate" and "eDate" and sent unchanged in the request
     * body; either is null if that extra was not supplied.
     */
    private String sDate, eDate;
    private TextView tabStock, tabRebate, tabMine, tabLipei, tabCustomer, tvdate, tvmysignedLevel, tvmycontractLevel;
    private String token;
    /**
     * Shown in onCreate and cancelled at the end of every response path, including JSON errors and
     * network failures.
     */
    private ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signed_reward);

        headList = (TableLayout) findViewById(R.id.headList);
        footList = (TableLayout) findViewById(R.id.footList);
        standhead = (TableLayout) findViewById(R.id.standhead);
        standlist = (LinearLayout) findViewById(R.id.standlist);
        salerewardList = (LinearLayout) findViewById(R.id.salerewardList);
        tvdate = (TextView) findViewById(R.id.tvdate);
        tvmysignedLevel = (TextView) findViewById(R.id.tvmysignedLevel);
        tvmycontractLevel = (TextView) findViewById(R.id.tvmycontractLevel);

        Data data = ((Data)getApplication());
        token = data.getToken();

        sDate = getIntent().getStringExtra("sDate");
        eDate = getIntent().getStringExtra("eDate");

        // The reward header is static, so it is drawn before the request; the footer and level
        // grid depend on response data and are drawn in the callback.
        bindHead(new String[]{"尺寸", "销量", "单条奖金", "小计"});
        pd = ProgressDialog.show(this, "正在查询...", "请等待...", true, false);
        pd.setCancelable(true);
        pd.show();
        // The post only starts the request and the handler runs later, so bindView below has
        // finished and the tab fields are set before any response is handled.
        asyncHttpClientPost();
        bindView();
        // Must follow bindView, which is where tabRebate is assigned; calling it earlier would
        // dereference null.
        tabRebate.setSelected(true);
    }

    /**
     * Builds a JSON body from sDate, eDate and token, posts it to the signed-reward endpoint and,
     * on success, turns the nested value into table rows through the bind methods. A
     * server-reported error shows the server's message; parse errors and network failures show
     * fixed toasts.
     */
    public void asyncHttpClientPost(){
        String baseUrl = SignedRewardActivity.this.getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        // The path is appended directly, so the app_url resource must end with a slash.
        String url = baseUrl + "api/Lss/GetSignedRewardDetail";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sDate",sDate);
            jsonObject.put("eDate",eDate);
            jsonObject.put("token",token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ByteArrayEntity entity = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below does not run
            // in practice and entity is set.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        client.post(SignedRewardActivity.this, url, entity, "application/json",new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("result",response.toString());
                    String message = response.getString("message");
                    String result = response.getString("result");
                    // Any result other than "OK" shows the server's message instead of data;
                    // message is read first so it is available for that branch.
                    if (result.equals("OK")){
                        String value = response.getString("value");
                        // value is itself a JSON string, so it is parsed a second time to reach
                        // ListSalesReward, listSignedStandList and the two level fields, and the
                        // two lists are JSON strings parsed again below.
                        JSONObject jsonValue = new JSONObject(value);
                        String listSalesReward = jsonValue.getString("ListSalesReward");
                        String listSignedStandList = jsonValue.getString("listSignedStandList");
                        String mysignedLevel = jsonValue.getString("SignedLevel");
                        String mycontractLevel = jsonValue.getString("ContractLevel");
                        // Overwritten by each reward row, so the date shown comes from the last
                        // row; with no rows the date label is set to an empty string.
                        String rk_short_date = "";
                        tvmysignedLevel.setText("签约等级：" + mysignedLevel + "条/月");
                        tvmycontractLevel.setText("合同等级：" + mycontractLevel + "条/月");

                        JSONArray arrSigned = new JSONArray(listSalesReward);
                        // Running totals for the footer, summed from the string fields; for rows
                        // with barCount 10 and 5 and salesReward 300 and 100 the footer shows
                        // "15条" and "¥400".
                        Integer allCount = 0;
                        Integer allReward = 0;
                        for (int i = 0; i < arrSigned.length(); i++){
                            JSONObject jsonStore = arrSigned.getJSONObject(i);
                            String size = jsonStore.getString("size");
                            String barCount = jsonStore.getString("barCount");
                            String reward = jsonStore.getString("reward");
                            String salesReward = jsonStore.getString("salesReward");
                            rk_short_date = jsonStore.getString("rk_short_date");
                            allCount += Integer.parseInt(barCount);
                            allReward += Integer.parseInt(salesReward);
                            // Each iteration appends one row to salerewardList, so rows appear in
                            // response order.
                            bindSignedList(size,barCount,reward,salesReward);
                        }
                        tvdate.setText(rk_short_date);
                        // The third cell is a fixed placeholder; only the count and the subtotal
                        // are summed.
                        bindFoot(new String[]{"合计",allCount.toString() + "条","--","¥" + allReward});

                        JSONArray arrStand = new JSONArray(listSignedStandList);
                        // Column headings for the rate grid, collected only from the first level
                        // (i == 0); every later level's amounts are placed by position under these
                        // sizes.
                        String strHead ="";
                        for (int i = 0; i < arrStand.length(); i++) {
                            JSONObject jsonStand = arrStand.getJSONObject(i);
                            String singLevel = jsonStand.getString("singLevel");
                            String contractLevel = jsonStand.getString("ContractLevel");
                            String listStand = jsonStand.getString("listStand");
                            JSONArray arrStandlist = new JSONArray(listStand);
                            String strAmount = "";
                            for (int j = 0; j < arrStandlist.length(); j++) {
                                JSONObject jsonStandlist = arrStandlist.getJSONObject(j);
                                if (i == 0)
                                {
                                    // Commas go between items but not after the last, so the
                                    // joined string splits back into exactly the item count; sizes
                                    // 32, 40 and 50 become "32,40,50" and then {"32","40","50"}.
                                    if (j < arrStandlist.length()-1)
                                        strHead += String.valueOf(jsonStandlist.get("Size")) + ",";
                                    else
                                        strHead += String.valueOf(jsonStandlist.get("Size"));
                                }
                                // Amounts are joined the same way for each level and split again
                                // for bindStandList, giving one cell per size.
                                if (j < arrStandlist.length()-1)
                                    strAmount += String.valueOf(jsonStandlist.get("Amount")) + ",";
                                else
                                    strAmount += String.valueOf(jsonStandlist.get("Amount"));
                            }
                            // One grid row per level, appended to standlist in response order.
                            bindStandList(singLevel,contractLevel,strAmount.split(","));
                        }
                        // Drawn after all levels are read because the heading text exists only
                        // once the first level has been parsed; if the list is empty strHead stays
                        // "" and split yields one empty element, giving a single heading that
                        // reads just "寸".
                        bindStandHead(strHead.split(","));
                        pd.cancel();
                    }else{
                        Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }
                } catch (JSONException e) {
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

    /**
     * Looks up the five bottom tabs and makes this activity their click listener; onCreate needs
     * this done before marking the rebate tab selected.
     */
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
     * Builds one bold white header row with a cell per string, all of equal weight so the columns
     * share the width evenly.
     */
    private void bindHead(String[] head) {
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.height = 60;
        lp.weight = 1;
        TableRow tr = new TableRow(this);
        for (int i = 0; i < head.length; i++) {

            TextView tvhead = new TextView(this);
            tvhead.setText(head[i]);
            tvhead.setSingleLine(false);
            tvhead.setTextColor(Color.parseColor("#ffffff"));
            tvhead.setGravity(Gravity.CENTER);
            tvhead.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tr.addView(tvhead, lp);
        }
        headList.addView(tr);
    }

    /**
     * Adds one white row for a reward entry: size in 寸, count in 条, and the unit reward and
     * subtotal as yuan with ".00" appended, so "30" shows as "¥30.00". Each row is its own
     * TableLayout, with a 1-pixel margin on every side.
     */
    private void bindSignedList(String size, String salecount, String sales, String subtotal){
        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams();
        tlp.setMargins(1,1,1,1);
        TableLayout tl = new TableLayout(this);
        tl.setBackgroundColor(Color.parseColor("#ffffff"));
        tl.setMinimumHeight(80);
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.height = 80;
        lp.weight = 1;
        TableRow tr = new TableRow(this);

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
        salerewardList.addView(tl,tlp);

    }

    /**
     * Same layout as the header row plus 5-pixel margins around each cell; footStr supplies the
     * totals cells.
     */
    private void bindFoot(String[] footStr){
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.height = 60;
        lp.weight = 1;
        lp.setMargins(5,5,5,5);
        TableRow tr = new TableRow(this);
        for (int i = 0; i < footStr.length; i++) {

            TextView tvfoot = new TextView(this);
            tvfoot.setText(footStr[i]);
            tvfoot.setSingleLine(false);
            tvfoot.setTextColor(Color.parseColor("#ffffff"));
            tvfoot.setGravity(Gravity.CENTER);
            tvfoot.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tr.addView(tvfoot, lp);
        }
        footList.addView(tr);
    }

    /**
     * Builds the rate-grid header: two fixed level columns followed by one column per size, each
     * suffixed with 寸.
     */
    private void bindStandHead(String[] standHead){
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.height = 60;
        lp.weight = 1;
        TableRow tr = new TableRow(SignedRewardActivity.this);

            TextView tvsignLevel = new TextView(SignedRewardActivity.this);
            tvsignLevel.setText("签约等级");
            tvsignLevel.setSingleLine(false);
            tvsignLevel.setTextColor(Color.parseColor("#ffffff"));
            tvsignLevel.setGravity(Gravity.CENTER);
            tvsignLevel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tr.addView(tvsignLevel, lp);

        TextView tvcontractLevel = new TextView(SignedRewardActivity.this);
        tvcontractLevel.setText("合同等级");
        tvcontractLevel.setSingleLine(false);
        tvcontractLevel.setTextColor(Color.parseColor("#ffffff"));
        tvcontractLevel.setGravity(Gravity.CENTER);
        tvcontractLevel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tr.addView(tvcontractLevel, lp);
        for (int i = 0; i < standHead.length; i++) {

            TextView tvhead = new TextView(SignedRewardActivity.this);
            tvhead.setText(standHead[i] + "寸");
            tvhead.setSingleLine(false);
            tvhead.setTextColor(Color.parseColor("#ffffff"));
            tvhead.setGravity(Gravity.CENTER);
            tvhead.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tr.addView(tvhead, lp);
        }

        standhead.addView(tr);
    }

    /**
     * Builds one grid row: the level pair in 条/月, then one 元/条 cell per amount; the cells line up
     * with bindStandHead only when arrAmount has as many entries as the header has sizes.
     */
    private void bindStandList(String signLevel, String contractLevel, String[] arrAmount){
        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams();
        tlp.setMargins(1,1,1,1);
        TableLayout tl = new TableLayout(this);
        tl.setBackgroundColor(Color.parseColor("#ffffff"));
        tl.setMinimumHeight(80);
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.height = 80;
        lp.weight = 1;
        TableRow tr = new TableRow(this);

        TextView tvsignLevel = new TextView(this);
        tvsignLevel.setText(signLevel + "条/月");
        tvsignLevel.setSingleLine(false);
        tvsignLevel.setHeight(80);
        tvsignLevel.setGravity(Gravity.CENTER);
        tvsignLevel.setBackgroundColor(Color.parseColor("#ffffff"));
        tr.addView(tvsignLevel, lp);

        TextView tvcontractLevel = new TextView(this);
        tvcontractLevel.setText(contractLevel + "条/月");
        tvcontractLevel.setSingleLine(false);
        tvcontractLevel.setBackgroundColor(Color.parseColor("#ffffff"));
        tvcontractLevel.setHeight(80);
        tvcontractLevel.setGravity(Gravity.CENTER);
        tr.addView(tvcontractLevel, lp);
        for (int i = 0; i < arrAmount.length; i++) {
            TextView tvamount = new TextView(this);
            tvamount.setText(arrAmount[i] +"元/条");
            tvamount.setSingleLine(false);
            tvamount.setBackgroundColor(Color.parseColor("#ffffff"));
            tvamount.setHeight(80);
            tvamount.setGravity(Gravity.CENTER);
            tr.addView(tvamount,lp);
        }

        tl.addView(tr);
        standlist.addView(tl,tlp);
    }

}

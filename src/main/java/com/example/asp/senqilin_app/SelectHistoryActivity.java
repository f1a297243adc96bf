/*
 * Shows a table of historical stock rows for the date range given in the starting intent's sDate
 * and eDate extras. onCreate reads the session token from the Data application object, opens a
 * progress dialog, posts one JSON query for page 1, and wires five bottom tabs that each open
 * another screen. When the reply's result is OK, the response handler parses the nested value
 * string, shows the total count and calls bindList once per storeList entry to append a row. Every
 * reply path, including parse errors and network failures, cancels the dialog.
 */
package com.example.asp.senqilin_app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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

/**
 * Acts as its own click listener for the tab bar, so onClick dispatches on the id of the tapped
 * view.
 */
public class SelectHistoryActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Copied once from the Data application in onCreate and sent in the request body.
     */
    private String token;
    private TextView tvCount;
    private TableLayout tbList;
    private ProgressDialog pd;
    /**
     * Range bounds taken as-is from the intent extras and forwarded unchanged to the server.
     */
    private String sDate,eDate;
    /**
     * The five tab views are assigned in bindView, so they stay null until it has run.
     */
    private TextView tabStock; //库存查询
    private TextView tabRebate; //返利查询
    private TextView tabMine; //我的盟友
    private TextView tabLipei; //理赔登记
    private TextView tabCustomer; //我的客户
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_history);

        // The token must already be stored in the Data application, since it is read only here.
        Data data = (Data)getApplication();
        token = data.getToken();
        sDate = getIntent().getStringExtra("sDate");
        eDate = getIntent().getStringExtra("eDate");
        tvCount = (TextView) findViewById(R.id.tvAllcount);
        tbList =(TableLayout) findViewById(R.id.tbList);

        // show() builds the dialog as indeterminate and not cancelable; the next line then lets
        // the back key dismiss it while the query runs.
        pd = ProgressDialog.show(SelectHistoryActivity.this,"正在查询...", "请等待...",true,false);
        pd.setCancelable(true);
        pd.show();

        // The request goes out before the tabs are bound; table rows are only added later, from
        // the response callback.
        asyncHttpClientPost();
        bindView();
        // Highlights the stock tab on open; onClick never clears the other tabs, so a tapped tab
        // also stays selected.
        tabStock.setSelected(true);

    }

    /**
     * Looks up the five tabs and registers this activity as their listener; it must run before
     * onCreate touches tabStock.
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
        // Each tab case marks its own view selected and starts the target activity without
        // finishing this one, so Back returns here.
        switch (v.getId()) {
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(SelectHistoryActivity.this, MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(SelectHistoryActivity.this, RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(SelectHistoryActivity.this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(SelectHistoryActivity.this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;

            case R.id.txt_customers:
                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(SelectHistoryActivity.this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;


            default:
                break;
        }
    }

    //手动添加表格内容 
    private void bindList(String month,String sPec,String pattern,String barcount,String monSales) {

        //动态生成一个新的表格行
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        // One params object is shared by every cell in the row: a 2px margin on each side and
        // equal weight.
        lp.setMargins(2, 2, 2, 2);
        lp.weight = 1.0f;
        TableRow tr = new TableRow(SelectHistoryActivity.this);

            TextView tvmonth = new TextView(SelectHistoryActivity.this);
            tvmonth.setText(month);
            // Sizes are in pixels; setSingleLine(false) lets long text wrap inside the 180px-high
            // cell.
            tvmonth.setHeight(180);
            tvmonth.setWidth(95);
            tvmonth.setSingleLine(false);
            tvmonth.setBackgroundColor(Color.parseColor("#ffffff"));
            tvmonth.setPadding(10,10,10,10);
            tr.addView(tvmonth, lp);

            TextView tvPec = new TextView(SelectHistoryActivity.this);
            tvPec.setText(sPec);
            tvPec.setHeight(180);
            tvPec.setWidth(95);
            tvPec.setSingleLine(false);
            tvPec.setBackgroundColor(Color.parseColor("#ffffff"));
            tvPec.setPadding(10,10,10,10);
            tr.addView(tvPec, lp);

            TextView tvpattern = new TextView(SelectHistoryActivity.this);
            tvpattern.setText(pattern);
            tvpattern.setHeight(180);
            tvpattern.setWidth(40);
            tvpattern.setSingleLine(false);
            tvpattern.setBackgroundColor(Color.parseColor("#ffffff"));
            tvpattern.setPadding(10,10,10,10);
            tr.addView(tvpattern, lp);

            TextView tvRuku = new TextView(SelectHistoryActivity.this);
            tvRuku.setText(barcount);
            tvRuku.setHeight(180);
            tvRuku.setWidth(40);
            tvRuku.setSingleLine(false);
            tvRuku.setBackgroundColor(Color.parseColor("#ffffff"));
        tvRuku.setPadding(10,10,10,10);
            tr.addView(tvRuku, lp);

            TextView tvChuku = new TextView(SelectHistoryActivity.this);
            tvChuku.setText(monSales);
            tvChuku.setHeight(180);
            tvChuku.setWidth(40);
            tvChuku.setSingleLine(false);
            tvChuku.setBackgroundColor(Color.parseColor("#ffffff"));
        tvChuku.setPadding(10,10,10,10);
            tr.addView(tvChuku, lp);

        // Balance is count minus sales, and both strings must hold integers; for example, barcount
        // "120" and monSales "30" give 90.
        Integer balance =Integer.parseInt(barcount)-Integer.parseInt(monSales);
        TextView tvbalance = new TextView(SelectHistoryActivity.this);
        tvbalance.setText(balance.toString());
        tvbalance.setHeight(180);
        tvbalance.setWidth(55);
        tvbalance.setSingleLine(false);
        tvbalance.setBackgroundColor(Color.parseColor("#ffffff"));
        tvbalance.setPadding(10,10,10,10);
        tr.addView(tvbalance, lp);

        // The sales-to-count ratio is computed locally in floating point, so "30" over "120" shows
        // "0.25". A zero barcount gives Infinity, or NaN when sales are also zero, rather than an
        // exception.
        Double stockRatio =Double.parseDouble(monSales)/Double.parseDouble(barcount);
        TextView tvstockRatio = new TextView(SelectHistoryActivity.this);
        tvstockRatio.setText(stockRatio.toString());
        tvstockRatio.setHeight(180);
        tvstockRatio.setWidth(55);
        tvstockRatio.setSingleLine(false);
        tvstockRatio.setBackgroundColor(Color.parseColor("#ffffff"));
        tvstockRatio.setPadding(10,10,10,10);
        tr.addView(tvstockRatio, lp);

        //添加到表格布局中
        tbList.addView(tr);
    }

    /**
     * Builds the page-1 query from sDate, eDate and the token, posts it as UTF-8 JSON to
     * HistoryStore under the app_url base, and fills the table from the reply.
     */
    public void asyncHttpClientPost(){

        String baseUrl = getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl+"api/Lss/HistoryStore";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sDate",sDate);
            jsonObject.put("eDate",eDate);
            // Only the first page is requested.
            jsonObject.put("uPage","1");
            jsonObject.put("token",token);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ByteArrayEntity entity = null;
        try {
            // Explicit UTF-8 bytes keep Chinese text intact; the JSON content type is declared
            // both on the entity and in the post call.
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // JsonHttpResponseHandler parses the body into a JSONObject before onSuccess runs.
        // Failures whose body is not JSON arrive through the String overload of onFailure.
        client.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {

                    Log.d("result",response.toString());
                    String message = response.getString("message");
                    String result = response.getString("result");
                    // Any result other than OK shows the server's message. Both keys must exist,
                    // or the JSONException branch runs instead.
                    if (result.equals("OK")){
                        String value = response.getString("value");
                        // The value field arrives as a string holding JSON, so it is parsed a
                        // second time into an object.
                        JSONObject jsonValue = new JSONObject(value);
                        String allcount = jsonValue.getString("allcount");
                        String allsales = jsonValue.getString("allsales");

                        // storeList and storeCKList are also JSON strings; allsales and
                        // storeCKList are read but not shown, yet a missing one still aborts the
                        // whole parse.
                        String storeList = jsonValue.getString("storeList");
                        String storeCKList = jsonValue.getString("storeCKList");

                        tvCount.setText("共"+allcount+"条");
                        JSONArray arrStore = new JSONArray(storeList);
                        for (int i=0;i<arrStore.length();i++){
                            JSONObject jsonStore = arrStore.getJSONObject(i);
                            String month = jsonStore.getString("short_date");
                            String sPec = jsonStore.getString("sPec");
                            String pattern = jsonStore.getString("pattern");
                            String barcount = jsonStore.getString("barcount");
                            String monSales = jsonStore.getString("monSales");
                            // stockRatio and date are fetched but bindList recomputes the ratio. A
                            // missing key in any row stops the loop there, leaving earlier rows
                            // already in the table.
                            String stockRatio = jsonStore.getString("stockRatio");
                            String date = jsonStore.getString("date");

                            bindList(month,sPec,pattern,barcount,monSales);
                        }


                        // The dialog is cancelled on each branch, including the catch below, so it
                        // does not stay up once a reply arrives.
                        pd.cancel();
                    }else{
                        Toast.makeText(getApplication(),message, Toast.LENGTH_LONG).show();
                        pd.cancel();
                    }
                } catch (JSONException e) {

                    Toast.makeText(getApplication(),"出现错误", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    pd.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(getApplication(),"请求失败，请检查网络", Toast.LENGTH_LONG).show();
                pd.cancel();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Forwards to the JSONObject overload with a null body, so both failure kinds show
                // the same network toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }
}

/*
 * Shows stock rows for one date, spec and pattern, taken from the starting intent's date, type and
 * pattern extras. onCreate reads the token from the Data application object, binds the five-tab
 * bar, opens a progress dialog and posts a page-1 query. On an OK reply the handler writes the
 * total and the requested date into the header and appends one table row per storeList entry
 * through bindList, which computes a sales-to-count ratio for each row. Tab taps open other
 * screens, and the class also holds helpers to clear all tab highlights and show a confirmation
 * dialog.
 */
package com.example.asp.senqilin_app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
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
 * Registers itself as the click listener for the tab bar, so onClick dispatches on the tapped
 * view's id.
 */
public class SelectStoreActivity extends AppCompatActivity implements View.OnClickListener{
    private String token;
    /**
     * The queried date from the intent; it is also written into tvDate once the reply arrives.
     */
    private String date;
    /**
     * Holds the intent's type extra, which is sent to the server under the key uSpec.
     */
    private String type;
    private String pattern;
    private TextView tvCount,tvDate;
    private TableLayout tbList;
    private ProgressDialog pd;

    private TextView tabStock; //库存查询
    private TextView tabRebate; //返利查询
    private TextView tabMine; //我的盟友
    private TextView tabLipei; //理赔登记
    private TextView tabCustomer; //我的客户
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_store);

        date = getIntent().getStringExtra("date");
        type = getIntent().getStringExtra("type");
        pattern = getIntent().getStringExtra("pattern");
        Data data = (Data)getApplication();
        token = data.getToken();
        tbList = (TableLayout) findViewById(R.id.tbList);
        tvDate = (TextView)findViewById(R.id.tvDate);
        tvCount = (TextView) findViewById(R.id.tvAllcount);

        bindView();
        // The stock tab is highlighted before the query starts, and bindView must have run first
        // or tabStock is still null.
        tabStock.setSelected(true);

        // show() creates the dialog as indeterminate and not cancelable; setCancelable(true) then
        // lets the back key dismiss it during the query.
        pd = ProgressDialog.show(SelectStoreActivity.this,"正在查询...", "请等待...",true,false);
        pd.setCancelable(true);
        pd.show();

        // Passes the type extra as the spec argument; the page is fixed at "1".
        asyncHttpClientPost(date,type,pattern,"1");
    }


    //手动添加表格内容
    private void bindList(String sPec,String pattern,String barcount,String monSales,String date) {

        //动态生成一个新的表格行
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.setMargins(2, 2, 2, 2);

        // A fixed 130px row height with vertical centring, matching the 130px height set on each
        // cell below; the same params object is shared by all six cells.
        lp.height=130;
        lp.weight = 1.0f;
        lp.gravity= Gravity.CENTER_VERTICAL;

        TableRow tr = new TableRow(SelectStoreActivity.this);

        TextView tvShortDate = new TextView(SelectStoreActivity.this);
        tvShortDate.setText(date);
        tvShortDate.setHeight(130);
        tvShortDate.setWidth(78);
        tvShortDate.setBackgroundColor(Color.parseColor("#ffffff"));
        tvShortDate.setPadding(10, 10, 10, 10);
        tvShortDate.setSingleLine(false);
        tr.addView(tvShortDate, lp);

        TextView tvPec = new TextView(SelectStoreActivity.this);
        tvPec.setText(sPec);
        tvPec.setHeight(130);
        tvPec.setWidth(78);
        tvPec.setSingleLine(false);
        tvPec.setBackgroundColor(Color.parseColor("#ffffff"));
        tvPec.setPadding(10, 10, 10, 10);
        tr.addView(tvPec, lp);

        TextView tvpattern = new TextView(SelectStoreActivity.this);
        tvpattern.setText(pattern);
        tvpattern.setHeight(130);
        tvpattern.setSingleLine(false);
        tvpattern.setWidth(50);
        tvpattern.setBackgroundColor(Color.parseColor("#ffffff"));
        tvpattern.setPadding(10, 10, 10, 10);
        tr.addView(tvpattern, lp);

        TextView tvbarcount = new TextView(SelectStoreActivity.this);
        tvbarcount.setText(barcount);
        tvbarcount.setHeight(130);
        tvbarcount.setSingleLine(false);
        tvbarcount.setWidth(50);
        tvbarcount.setBackgroundColor(Color.parseColor("#ffffff"));
        tvbarcount.setPadding(10, 10, 10, 10);
        tr.addView(tvbarcount, lp);

        TextView tvmonSales = new TextView(SelectStoreActivity.this);
        tvmonSales.setText(monSales);
        tvmonSales.setHeight(130);
        tvmonSales.setSingleLine(false);
        tvmonSales.setWidth(80);
        tvmonSales.setBackgroundColor(Color.parseColor("#ffffff"));
        tvmonSales.setPadding(10, 10, 10, 10);
        tr.addView(tvmonSales, lp);

        // The ratio is recomputed as monSales divided by barcount, so "45" over "60" shows "0.75".
        // A zero barcount gives Infinity, or NaN for 0/0, and non-numeric text throws
        // NumberFormatException.
        Double stockRatio =Double.parseDouble(monSales)/Double.parseDouble(barcount);
        TextView tvstockRatio = new TextView(SelectStoreActivity.this);
        tvstockRatio.setText(stockRatio.toString());
        tvstockRatio.setHeight(130);
        tvstockRatio.setSingleLine(false);
        tvstockRatio.setWidth(80);
        tvstockRatio.setBackgroundColor(Color.parseColor("#ffffff"));
        tvstockRatio.setPadding(10, 10, 10, 10);
        tr.addView(tvstockRatio, lp);

        tbList.addView(tr);
    }

    /**
     * Posts the filter values, the page and the token as a UTF-8 JSON body to SelectStore under
     * the app_url base, then fills the header and table from the reply.
     */
    public void asyncHttpClientPost(String uDate, String uSpec,String uPattern,String uPage){

        String baseUrl = getResources().getString(R.string.app_url);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = baseUrl+"api/Lss/SelectStore";

        JSONObject jsonObject = new JSONObject();
        try {
            // A null argument removes that key from the body, since the org.json put method drops
            // a mapping whose value is null.
            jsonObject.put("uDate",uDate);
            jsonObject.put("uSpec",uSpec);
            jsonObject.put("uPattern",uPattern);
            jsonObject.put("uPage",uPage);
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

        // The response handler parses the reply as JSON before onSuccess runs. Non-JSON failures
        // reach the String overload of onFailure, which delegates to the JSONObject one.
        client.post(this, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Log.d("result",response.toString());
                    String message = response.getString("message");
                    String result = response.getString("result");
                    // Any result other than OK shows the server's message instead; message and
                    // result must both be present or the JSONException branch runs.
                    if (result.equals("OK")){
                        String value = response.getString("value");
                        // The value field is itself a JSON string and is parsed again here;
                        // storeList is parsed once more below.
                        JSONObject jsonValue = new JSONObject(value);
                        String allcount = jsonValue.getString("allcount");
                        String allsales = jsonValue.getString("allsales");

                        String storeList = jsonValue.getString("storeList");
                        String storeCKList = jsonValue.getString("storeCKList");

                        tvCount.setText("共"+allcount+"条");
                        // Inside this callback, date still names the field set from the intent,
                        // because the loop's local date is declared later in an inner scope.
                        tvDate.setText(date);

                        JSONArray arrStore = new JSONArray(storeList);
                        for (int i=0;i<arrStore.length();i++){
                            JSONObject jsonStore = arrStore.getJSONObject(i);
                            String sPec = jsonStore.getString("sPec");
                            String pattern = jsonStore.getString("pattern");
                            String barcount = jsonStore.getString("barcount");
                            String monSales = jsonStore.getString("monSales");
                            // stockRatio and date are read but not passed on. Each key must still
                            // exist, or a JSONException ends the loop and keeps the rows already
                            // added.
                            String stockRatio = jsonStore.getString("stockRatio");
                            String date = jsonStore.getString("date");
                            String short_date = jsonStore.getString("short_date");

                            bindList(sPec,pattern,barcount,monSales,short_date);

                        }

                        // The dialog is cancelled on every reply path, including the catch and
                        // failure handlers.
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
                // Reuses the JSONObject overload with a null body, so plain-text failures show the
                // same network toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });


    }
    /**
     * Finds the five tab views and sets this activity as their click listener; the tab fields are
     * null until this runs.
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
    /**
     * Clears the selected state on all five tabs, leaving none highlighted.
     */
    public void selected() {
        tabStock.setSelected(false);
        tabRebate.setSelected(false);
        tabMine.setSelected(false);
        tabLipei.setSelected(false);
        tabCustomer.setSelected(false);
    }
    /**
     * Shows a dialog titled 确认 with the given text; the 是 button has no listener, so pressing it
     * only closes the dialog.
     */
    private void showMsg(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认");
        builder.setMessage(msg);
        builder.setPositiveButton("是", null);

        builder.show();
    }
    @Override
    public void onClick(View v) {
        // Each tab case marks its view selected and starts the matching activity without finishing
        // this one, so Back returns to these results.
        switch (v.getId()) {
            case R.id.txt_stockt:
                tabStock.setSelected(true);
                Intent intentStock = new Intent();
                intentStock.setClass(SelectStoreActivity.this, MenuActivity.class);
                startActivity(intentStock);
                break;
            case R.id.txt_rebate:
                tabRebate.setSelected(true);
                Intent intentReward = new Intent();
                intentReward.setClass(SelectStoreActivity.this, RewardActivity.class);
                startActivity(intentReward);
                break;
            case R.id.txt_mine:
                tabMine.setSelected(true);
                Intent intentMine = new Intent();
                intentMine.setClass(SelectStoreActivity.this, ContactsActivity.class);
                startActivity(intentMine);
                break;
            case R.id.txt_lipei:
                tabLipei.setSelected(true);
                Intent intentClaim = new Intent();
                intentClaim.setClass(SelectStoreActivity.this, ClaimListActivity.class);
                startActivity(intentClaim);
                break;

            case R.id.txt_customers:

                tabCustomer.setSelected(true);
                Intent intentCustom = new Intent();
                intentCustom.setClass(SelectStoreActivity.this, MyStoreActivity.class);
                startActivity(intentCustom);
                break;


            default:
                break;
        }
    }
}
